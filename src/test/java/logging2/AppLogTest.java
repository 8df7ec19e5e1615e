/*
 * Drives AppLog's static helpers against an SLF4J SubstituteLogger that has no delegate, so every
 * call is queued as an event. The queue is then polled in call order to check each helper's level,
 * message and argument array.
 */
package logging2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

import java.util.ArrayDeque;
import java.util.Queue;

public class AppLogTest {

    @Test
    public void dispatchesEachCallToItsLevel() {
        Queue<SubstituteLoggingEvent> events = new ArrayDeque<>();
        // with no delegate, a substitute logger records what it receives
        SubstituteLogger logger = new SubstituteLogger("hm1", events, false);

        AppLog.debug(logger, "start");
        AppLog.errorWithArg(logger, "failed {}", "ftp");
        // Both arguments must arrive as one array in their given order, {1, 2}; the formatted
        // message is not checked here.
        AppLog.traceWithArgs(logger, "{} of {}", 1, 2);

        // Events come out in the order the calls were made, so the debug, error, trace order of
        // the calls above must match the order of these checks.
        SubstituteLoggingEvent debug = events.poll();
        assertEquals(Level.DEBUG, debug.getLevel());
        assertEquals("start", debug.getMessage());
        SubstituteLoggingEvent error = events.poll();
        assertEquals(Level.ERROR, error.getLevel());
        assertArrayEquals(new Object[]{"ftp"}, error.getArgumentArray());
        SubstituteLoggingEvent trace = events.poll();
        assertEquals(Level.TRACE, trace.getLevel());
        assertArrayEquals(new Object[]{1, 2}, trace.getArgumentArray());
    }
}
