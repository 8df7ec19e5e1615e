package x0;

import kd.Flow;
import qc.Continuation;
import yc.Mutation;
import yc.Transform;

/**
 * Backend for updates, edits, reads and a stream of data.
 */
public interface StoreBackend {
   Object update(Mutation mutation, Continuation continuation);

   Object edit(Transform transform, Continuation continuation);

   Object readCurrent(Continuation continuation);

   Object readData(Continuation continuation);

   Flow getDataFlow();
}
