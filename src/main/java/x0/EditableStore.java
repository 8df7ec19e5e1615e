package x0;

import qc.Continuation;
import yc.DataTransform;
import yc.Transform;

/**
 * A store that exposes its backend and accepts edits and transforms.
 */
public interface EditableStore extends Store2 {
   StoreBackend getStorage();

   Object edit(Transform transform, Continuation continuation);

   Object transformData(DataTransform transform, Continuation continuation);
}
