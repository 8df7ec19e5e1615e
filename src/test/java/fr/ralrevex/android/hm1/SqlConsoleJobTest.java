/*
 * Drives the SQL console opened from the home screen's debug menu. run() types a statement,
 * presses execute and returns the message shown at once. cell() reads the result grid, whose rows
 * are LinearLayouts of TextViews with the header in row 0. The @Config shadows replace
 * Robolectric's TabHost ones, so the console's tabs are built by the framework. release() clears
 * the static config and database helper after the test.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import app.util.DataBaseHelper;
import base.BaseConfig;

/** The SQL console of the home screen's debug menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SqlConsoleJobTest.FrameworkTabHost.class, SqlConsoleJobTest.FrameworkTabSpec.class})
public class SqlConsoleJobTest {

    /** Robolectric's own TabHost shadow adds no tab to the TabWidget: these let the framework's code run. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    // With no methods shadowed, every TabSpec call runs the framework's own code.
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @After
    public void release() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    private static String run(Act_ExecuteQueries console, String sql) {
        ((EditText) console.findViewById(R.id.act_execute_query_query_text)).setText(sql);
        console.findViewById(R.id.act_execute_query_button_execute).performClick();
        return ((TextView) console.findViewById(R.id.act_execute_query_query_result_message)).getText().toString();
    }

    private static String cell(LinearLayout grid, int row, int col) {
        // Row 0 is the column header, so data rows start at 1; a cell that is not a TextView fails
        // with a cast error.
        return ((TextView) ((LinearLayout) grid.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    @Test
    public void aSelectShowsItsRowsAChangeReportsItsCountAndTheHistoryListsTheChanges() {
        JobStartT3.twoCulturesAndAUser();
        Act_Base base = StartJobsTest.startLoggedIn();
        Menu menu = shadowOf(base).getOptionsMenu();
        base.onOptionsItemSelected(menu.findItem(R.id.OptionMenu_debug_execute_queries));
        Act_ExecuteQueries console = Robolectric.buildActivity(Act_ExecuteQueries.class,
                shadowOf(base).getNextStartedActivity()).setup().get();

        assertEquals("1 ligne(s) insérée(s)", run(console, "INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S03', 'Abri', 'SUD', 1)"));
        // The seed holds two NORD sectors, so the update reports 2 rows.
        assertEquals("2 ligne(s) modifiée(s)", run(console, "update SECTEUR set SECSITE = 'EST' where SECSITE = 'NORD'"));
        assertEquals("1 ligne(s) supprimée(s)", run(console, "DELETE FROM SECTEUR WHERE SECCODE = 'S01'"));
        // NOTABLE does not exist; the failure is still meant to reach the history, as checked at
        // the end.
        run(console, "delete from NOTABLE");

        run(console, "SELECT SECCODE, SECSITE FROM SECTEUR ORDER BY SECCODE");
        LinearLayout grid = console.findViewById(R.id.container_view_resultat);
        // After the insert of S03 and the delete of S01, S02 and S03 remain: one header row plus
        // two, so 3.
        assertEquals(3, grid.getChildCount());
        assertEquals("SECCODE", cell(grid, 0, 0));
        assertEquals("S02", cell(grid, 1, 0));
        assertEquals("EST", cell(grid, 1, 1));
        assertEquals("S03", cell(grid, 2, 0));
        assertEquals("SUD", cell(grid, 2, 1));
        ScreenCheck.shows(console, "console-phone");

        // The history lists the four changes with their results (the failed one too), not the SELECT
        ListView history = console.findViewById(R.id.recycler_view_historique);
        // Four changes are recorded (insert, update, delete and the failed delete); the SELECT
        // adds none.
        assertEquals(4, history.getAdapter().getCount());
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Rows are built through the adapter with no convertView, so they exist without any
            // layout pass. Keying them by statement text makes the check independent of history
            // order.
            View row = history.getAdapter().getView(i, null, history);
            shown.put(((TextView) row.findViewWithTag("QUETEXT")).getText().toString(),
                    ((TextView) row.findViewWithTag("QUERESULTMESSAGE")).getText().toString());
        }
        assertEquals("1 ligne(s) insérée(s)", shown.get("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S03', 'Abri', 'SUD', 1)"));
        assertEquals("2 ligne(s) modifiée(s)", shown.get("update SECTEUR set SECSITE = 'EST' where SECSITE = 'NORD'"));
        assertTrue(shown.get("delete from NOTABLE").contains("no such table"));
    }
}
