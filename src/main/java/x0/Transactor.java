/*
 * Declares a suspend-style transaction that takes a two-argument function, and exposes a Flow.
 */
package x0;

import kotlinx.coroutines.flow.Flow;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface Transactor {
   Object runTransaction(Function2 transform, Continuation continuation);

   Flow getFlow();
}
