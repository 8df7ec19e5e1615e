package x0;

import qc.Continuation;
import yc.Transform;

/**
 * Runs one transform through a continuation.
 */
public interface StoreTransaction {
   Object run(Transform transform, Continuation continuation);
}
