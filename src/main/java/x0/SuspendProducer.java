package x0;

import qc.Continuation;

/**
 * Produces a value through a continuation rather than a direct return.
 */
public interface SuspendProducer extends Store2 {
   Object produce(Continuation continuation);
}
