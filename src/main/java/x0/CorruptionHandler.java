/*
 * Callback for a DataStore CorruptionException, written in the Kotlin suspend-function style.
 */
package x0;

import androidx.datastore.core.CorruptionException;
import kotlin.coroutines.Continuation;

public interface CorruptionHandler {
   Object handle(CorruptionException exception, Continuation continuation);
}
