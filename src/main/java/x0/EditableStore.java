/*
 * A closeable store that exposes its StoreBackend and two suspend-style editing calls, each taking
 * a Kotlin function object.
 */
package x0;

import androidx.datastore.core.Closeable;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public interface EditableStore extends Closeable {
   StoreBackend getStorage();

   Object edit(Function2 transform, Continuation continuation);

   Object transformData(Function3 transform, Continuation continuation);
}
