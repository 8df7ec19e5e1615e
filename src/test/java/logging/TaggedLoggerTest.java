/*
 * Checks that the logger writes to Android's log under its tag, prefixes messages with its extra
 * names joined by commas in brackets, and formats printf-style arguments. It also checks that it
 * obeys each tag's loggable level as Robolectric's ShadowLog reports it.
 */
package logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {

    @Test
    public void logsWithPrefixFromTheLowestLoggableLevel() {
        // By default only INFO and above are loggable: debug is dropped, error always goes out
        new TaggedLogger("HM1Sync", "ftp", "import").debug("skipped %d", 1);
        new TaggedLogger("HM1Sync", "ftp", "import").error("failed %d", 2);
        // Set before that logger is built and used, so its debug call counts as loggable.
        ShadowLog.setLoggable("HM1Debug", Log.DEBUG);
        new TaggedLogger("HM1Debug").debug("kept %s", "x");

        List<ShadowLog.LogItem> sync = ShadowLog.getLogsForTag("HM1Sync");
        assertEquals(1, sync.size());
        assertEquals(Log.ERROR, sync.get(0).type);
        // Two extra names give the prefix "[ftp,import] ". A logger built with only a tag writes
        // the bare message, as the last check shows.
        assertEquals("[ftp,import] failed 2", sync.get(0).msg);
        assertEquals("kept x", ShadowLog.getLogsForTag("HM1Debug").get(0).msg);
    }
}
