/*
 * Checks closeFinally's two paths when close itself throws. Given a cause, it adds the close error
 * to that cause as suppressed and throws nothing. Given a null cause, it throws the close error
 * itself.
 */
package wc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloseablesKtTest {

    @Test
    public void closeErrorIsSuppressedUnderTheCauseOrThrownAlone() {
        IOException closeError = new IOException("close");
        AtomicBoolean closed = new AtomicBoolean();
        // Records that close ran before it throws, so the test can tell that close was called even
        // though it failed.
        Closeable failing = () -> {
            closed.set(true);
            throw closeError;
        };

        RuntimeException cause = new RuntimeException("block");
        CloseablesKt.closeFinally(failing, cause);
        assertTrue(closed.get());
        assertArrayEquals(new Throwable[]{closeError}, cause.getSuppressed());

        IOException thrown = assertThrows(IOException.class, () -> CloseablesKt.closeFinally(failing, null));
        // An identity check: the very same exception must come out, not a wrapper around it.
        assertTrue(thrown == closeError);
    }
}
