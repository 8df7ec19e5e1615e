/*
 * Opens the database through DataBaseHelper and checks what the first open builds: the tables, the
 * seeded rows of ARTDESIGNATION and STODESIGNCRITERIA, the databaseVersion preference and the
 * HM1_Log.csv file. A second test empties a seeded table, deletes the database and checks that the
 * next open seeds it again. The helper is released after each test so the next open goes through
 * it anew.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @After
    public void closeDatabase() {
        DataBaseHelper.release();
    }

    @Test
    public void firstOpenRunsTheCreateScriptAndSeedsTheEmptyTables() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);

        for (String table : new String[]{"CULTURE", "LOTSTOCK", "LIGEVENEMENT", "MVTSTOCK", "SECUREID", "LOG"}) {
            assertEquals(table, 1, DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{table}));
        }
        assertEquals(9, DatabaseUtils.queryNumEntries(db, "ARTDESIGNATION"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "STODESIGNCRITERIA"));
        // stringForQuery returns the stored text, so the GEN row holds an empty designation rather
        // than NULL.
        assertEquals("", DatabaseUtils.stringForQuery(db,
                "SELECT PARDESIGNATION FROM ARTDESIGNATION WHERE PARCODEPARAM=?", new String[]{"GEN"}));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("databaseVersion", 0));
        File log = new File(context.getExternalFilesDir(null), "HM1_Log.csv");
        assertTrue(log.exists());
    }

    @Test
    public void deletingTheDatabaseRebuildsItOnTheNextOpen() {
        Context context = RuntimeEnvironment.getApplication();
        DataBaseHelper.getDatabase(context).execSQL("DELETE FROM ARTDESIGNATION");

        // deleteDatabase reports true. The following getDatabase runs the first-open path again
        // and puts the 9 seeded rows back.
        assertTrue(DataBaseHelper.deleteDatabase(context));

        assertEquals(9, DatabaseUtils.queryNumEntries(DataBaseHelper.getDatabase(context), "ARTDESIGNATION"));
    }
}
