/*
 * Works against the database the app ships with. One test writes two SQL history entries and reads
 * them back, expecting the newest first. The other starts from an empty state in which the
 * tablet-device check and the pending-event checks are false, inserts the matching rows and
 * expects them to become true. Every test clears the shared configuration and releases the
 * database at the end, so the next one opens a fresh copy.
 */
package app.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;
import fr.ralrevex.android.hm1.R;

/** The SQL history, the device check and the pending-event check on the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class ChecksAndHistoryTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getDatabase(context);
    }

    @After
    public void closeDatabase() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void theHistoryKeepsTheQueriesNewestFirst() {
        QueryHistoryStore history = new QueryHistoryStore(context);
        // The second entry carries the later date, so it must come back first.
        String[][] queries = {{"2024-03-01T10:00:00", "DELETE FROM LOG"}, {"2024-03-02T10:00:00", "UPDATE CULTURE SET CULQTE = 0"}};
        for (String[] query : queries) {
            // Each entry needs append, its fields set, then post, and post returns false if the
            // row is refused.
            history.historyTable.append();
            history.historyTable.getField("QUEDATE").setString(query[0]);
            history.historyTable.getField("QUETEXT").setString(query[1]);
            history.historyTable.getField("QUERESULTMESSAGE").setString("OK");
            history.historyTable.getField("QUERESULTERROR").setInt(0);
            assertTrue(history.historyTable.post());
        }

        // Reloads from the database, so the order checked below is the stored order and not the
        // order of insertion.
        history.loadHistory();
        assertEquals(2, history.historyTable.getRowCount());
        // Row 0 is the later UPDATE, which shows newest-first ordering.
        assertEquals("UPDATE CULTURE SET CULQTE = 0", history.historyTable.getRow(0).getField("QUETEXT").getValue());
    }

    @Test
    public void theChecksAnswerFromTheData() {
        DeviceStatus device = new DeviceStatus(context);
        ValidEventChecker events = new ValidEventChecker(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_Tablet_Key), "TAB07").commit();
        AppConfig.getInstance(context).deviceId = "DEV-7";
        // Both are false before any DEVICEMOBIL or LIGEVENEMENT row exists.
        assertFalse(device.isTabletDevice());
        assertFalse(events.hasValidEvents());

        // Links tablet TAB07 to device DEV-7, which is the pair set up above.
        db.execSQL("INSERT INTO DEVICEMOBIL (TMOIDTAB, TMOIDDEVICE) VALUES ('TAB07', 'DEV-7')");
        // A single event line with LEVVALIDITY 1 is enough for both checkers to report valid
        // events.
        db.execSQL("INSERT INTO LIGEVENEMENT (LEVIDLIGEVENEMENT, LEVCULCODE, LEVTYPE, LEVVALIDITY) VALUES (-9999998, 100, 'C', 1)");

        assertTrue(device.isTabletDevice());
        assertTrue(device.hasValidEvents());
        assertTrue(events.hasValidEvents());
    }
}
