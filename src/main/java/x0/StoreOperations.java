/*
 * Suspend-style calls to write, read and update untyped values.
 */
package x0;

import kotlin.coroutines.Continuation;

public interface StoreOperations {
   Object writeValue(Object value, Continuation continuation);

   Object readValue(Continuation continuation);

   Object updateValue(Object value, Continuation continuation);
}
