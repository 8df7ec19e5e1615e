/*
 * Exercises the two sector pickers against real rows in the app database. The filterable dialog
 * lists the active sectors, narrows them with a search query and hands back the clicked row as a
 * map. The plain picker hands nothing back when it is cancelled. Both dialogs share one list of
 * picked rows, so the second half checks that cancelling adds nothing to it.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.binding.RefinableSearchAdapter.MatchMode;
import app.util.DataBaseHelper;
import fr.ralrevex.android.hm1.R;

@RunWith(RobolectricTestRunner.class)
public class SelectionDialogsTest {
    private AppCompatActivity activity;

    @Before
    public void sectors() {
        // A fully started activity is needed, because both dialogs are shown through its fragment
        // manager.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Four sectors, where S4 is inactive but its label also contains "sud", so the SECACTIF
        // filter can be told apart from the text filter.
        DataBaseHelper.getDatabase(activity).execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES"
                + " ('S1', 'Serre nord', 'A', 1), ('S2', 'Serre sud', 'A', 1), ('S3', 'Tunnel', 'B', 1), ('S4', 'Serre sud ancienne', 'B', 0)");
    }

    @After
    public void release() {
        // Releases the database so the next test starts from a freshly opened one.
        DataBaseHelper.release();
    }

    /**
     * Both the code and the label are searched with CONTAIN, so "sud" can match inside "Serre
     * sud".
     */
    private static HashMap<String, MatchMode> sectorFields() {
        HashMap<String, MatchMode> fields = new HashMap<>();
        fields.put("SECCODE", MatchMode.CONTAIN);
        fields.put("SECLIBELLE", MatchMode.CONTAIN);
        return fields;
    }

    @Test
    public void listsFiltersAndHandsBackTheChosenRowOrNothingOnCancel() {
        List<Map> picked = new ArrayList<>();
        FilterableSelectionDialog dialog = FilterableSelectionDialog.createFull(activity, true, "SECTEUR", sectorFields(),
                R.layout.rowlv_dialog_select_secteur, "Secteur", "SECACTIF = 1", true);
        dialog.setSelectListener(picked::add);
        dialog.showInActivity(activity);
        // Drains the main looper so the fragment is attached and its list is filled before
        // anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = dialog.getView().findViewById(R.id.selectionList);
        // Only S1, S2 and S3 pass "SECACTIF = 1".
        assertEquals(3, list.getAdapter().getCount());
        ((SearchView) dialog.getView().findViewById(R.id.searchView)).setQuery("sud", false);
        shadowOf(Looper.getMainLooper()).idle();
        // "sud" appears in S2 and S4, but S4 was already excluded by the active filter, which
        // leaves one row.
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the only visible row should pass its map to the listener and close the dialog.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picked.size());
        assertEquals("S2", picked.get(0).get("SECCODE"));
        assertEquals("Serre sud", picked.get(0).get("SECLIBELLE"));
        // isAdded is false once the dialog has dismissed itself after the selection.
        assertFalse(dialog.isAdded());

        // The tablet sector picker of the preferences: cancel hands nothing back
        SelectionDialog sectors = SelectionDialog.create(activity, true, "SECTEUR", sectorFields(),
                R.layout.rowlv_dialog_select_secteur, "Secteur", "SECACTIF = 1", true);
        sectors.setSelectListener(picked::add);
        sectors.showInActivity(activity);
        shadowOf(Looper.getMainLooper()).idle();
        View cancel = sectors.getView().findViewById(R.id.cancelButton);
        // performClick returns true only when the cancel view has a click listener.
        assertTrue(cancel.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry, the S2 row from the first dialog, so cancelling delivered nothing.
        assertEquals(1, picked.size());
        assertFalse(sectors.isAdded());
    }
}
