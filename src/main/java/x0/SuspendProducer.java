/*
 * A closeable source whose produce call uses the suspend style.
 */
package x0;

import androidx.datastore.core.Closeable;
import kotlin.coroutines.Continuation;

public interface SuspendProducer extends Closeable {
   Object produce(Continuation continuation);
}
