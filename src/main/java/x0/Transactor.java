package x0;

import kd.Flow;
import qc.Continuation;
import yc.Transform;

/**
 * Runs a transform as a transaction and exposes a flow.
 */
public interface Transactor {
   Object runTransaction(Transform transform, Continuation continuation);

   Flow getFlow();
}
