/*
 * Storage backend with suspend-style update and edit calls that take function objects, two read
 * calls, and a Flow of data.
 */
package x0;

import kotlinx.coroutines.flow.Flow;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface StoreBackend {
   Object update(Function1 mutation, Continuation continuation);

   Object edit(Function2 transform, Continuation continuation);

   Object readCurrent(Continuation continuation);

   Object readData(Continuation continuation);

   Flow getDataFlow();
}
