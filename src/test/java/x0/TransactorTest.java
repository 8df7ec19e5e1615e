/*
 * Builds an AndroidX DataStore over a file in a temporary folder and feeds it the x0 Serializer
 * through an adapter. It exposes the store through a Transactor whose transaction and flow only
 * forward to the store. Suspend calls are made from Java by passing lambdas that take the
 * Continuation to BuildersKt.runBlocking. The test reads the default value, applies an increment
 * transaction and reads the stored value back.
 */
package x0;

import static org.junit.Assert.assertEquals;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.DataStore;
import androidx.datastore.core.DataStoreFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

/**
 * A store made of the x0 contracts: an x0 Serializer for an int, and the Transactor view of the
 * DataStore that runs on it.
 */
public class TransactorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stores the counter as a 4-byte big-endian int through DataInputStream and DataOutputStream.
     * A short or empty input makes readInt throw, and that IOException is turned into a
     * CorruptionException.
     */
    private final Serializer counter = new Serializer() {
        @Override
        public Object readFrom(InputStream input, Continuation continuation) throws CorruptionException {
            try {
                return new DataInputStream(input).readInt();
            } catch (IOException e) {
                throw new CorruptionException("unreadable counter", e);
            }
        }

        @Override
        public Object writeTo(Object value, OutputStream output, Continuation continuation) throws IOException {
            new DataOutputStream(output).writeInt((Integer) value);
            // Returning Unit ends the suspend call at once; the continuation is never used.
            return Unit.INSTANCE;
        }

        @Override
        public Object getDefaultValue() {
            // 41 is what the store yields before any write; the increment transaction then makes
            // it 42.
            return 41;
        }
    };

    @Test
    public void readsDefaultUpdatesThroughTransactionAndReadsBack() throws Exception {
        File file = new File(folder.getRoot(), "counter.pb");
        // The androidx Serializer only delegates to the x0 one. Its methods declare no checked
        // exceptions, so the checked ones from the x0 methods are rethrown unchanged but
        // unchecked.
        DataStore<Object> dataStore = DataStoreFactory.INSTANCE.create(new androidx.datastore.core.Serializer<Object>() {
            @Override
            public Object getDefaultValue() {
                return counter.getDefaultValue();
            }

            @Override
            public Object readFrom(InputStream input, Continuation<? super Object> continuation) {
                try {
                    return counter.readFrom(input, continuation);
                } catch (CorruptionException e) {
                    // rethrow throws e itself; the throw in front of the call is there only for
                    // the compiler, since the call never returns.
                    throw TransactorTest.<RuntimeException>rethrow(e);
                }
            }

            @Override
            public Object writeTo(Object value, OutputStream output, Continuation<? super Unit> continuation) {
                try {
                    return counter.writeTo(value, output, continuation);
                } catch (IOException e) {
                    throw TransactorTest.<RuntimeException>rethrow(e);
                }
            }
        }, () -> file);
        // A transaction is updateData with the same transform, and the flow is the store's data
        // flow.
        Transactor store = new Transactor() {
            @Override
            public Object runTransaction(Function2 transform, Continuation continuation) {
                return dataStore.updateData(transform, continuation);
            }

            @Override
            public Flow getFlow() {
                return dataStore.getData();
            }
        };

        assertEquals(41, current(store));
        // The transform receives the current value, 41, and returns 42. updateData writes that
        // value through writeTo and also returns it.
        Function2<Object, Continuation<?>, Object> increment = (value, continuation) -> (Integer) value + 1;
        Object updated = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> store.runTransaction(increment, continuation));
        assertEquals(42, updated);
        assertEquals(42, current(store));
    }

    /**
     * Takes the first value of the store's flow, blocking the test thread until it has been read.
     */
    private static Object current(Transactor store) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(store.getFlow(), (Continuation) continuation));
    }

    /**
     * The unchecked cast to T, inferred as RuntimeException at the call sites, lets a checked
     * exception leave a method that does not declare it. Because of erasure, no cast runs at
     * runtime.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
