package x0;

import qc.Continuation;

/**
 * Write, read and update of one stored value.
 */
public interface StoreOperations {
   Object writeValue(Object value, Continuation continuation);

   Object readValue(Continuation continuation);

   Object updateValue(Object value, Continuation continuation);
}
