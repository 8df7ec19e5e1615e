/*
 * Runs a two-argument function object as a suspend-style transaction.
 */
package x0;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface StoreTransaction {
   Object run(Function2 transform, Continuation continuation);
}
