/*
 * Extends SuspendProducer with a suspend-style update that takes a value.
 */
package x0;

import kotlin.coroutines.Continuation;

public interface SuspendUpdater extends SuspendProducer {
   Object update(Object value, Continuation continuation);
}
