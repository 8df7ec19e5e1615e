/*
 * Drives two search adapters under Robolectric over a three-row SECTEUR table. The refining
 * adapter filters the loaded rows in memory and colours the match; the highlighting adapter's
 * query listener reloads the dataset through SelectionDataSource. Text is typed with
 * SearchView.setQuery, and the main looper is idled so filtering and layout finish before each
 * check.
 */
package app.binding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.util.DataBaseHelper;
import fr.ralrevex.android.hm1.R;
import ob.SelectionDataSource;

@RunWith(RobolectricTestRunner.class)
public class SearchAdaptersTest {

    @After
    public void release() {
        // Runs after each test, whether it passed or failed, to release the database helper.
        DataBaseHelper.release();
    }

    /** Start of the first non-empty coloured span of the row's label, -1 when none. */
    private static int highlightStart(ListView list, int row) {
        Spanned text = (Spanned) ((TextView) list.getChildAt(row).findViewWithTag("SECLIBELLE")).getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Spans of zero length are skipped, so only a coloured stretch of text counts.
            if (text.getSpanEnd(span) > text.getSpanStart(span)) {
                return text.getSpanStart(span);
            }
        }
        return -1;
    }

    @Test
    public void filterHighlightAndCountAsTheUserTypes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataBaseHelper.getDatabase(activity).execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECACTIF) VALUES"
                + " ('S1', 'Grande serre', 1), ('S2', 'Serre sud', 1), ('S3', 'Tunnel', 1)");
        HashMap<String, RefinableSearchAdapter.MatchMode> fields = new HashMap<>();
        fields.put("SECLIBELLE", RefinableSearchAdapter.MatchMode.CONTAIN);
        SelectionDataSource sectors = new SelectionDataSource(activity, "SECTEUR", fields);
        // No filter and no query: all three rows, ordered by SECCODE.
        sectors.load(null, null, "SECCODE");

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        SearchView refineSearch = new SearchView(activity);
        SearchView search = new SearchView(activity);
        TextView count = new TextView(activity);
        ListView refined = new ListView(activity);
        ListView listed = new ListView(activity);
        screen.addView(refineSearch);
        screen.addView(search);
        screen.addView(count);
        screen.addView(refined, new LinearLayout.LayoutParams(-1, 300));
        screen.addView(listed, new LinearLayout.LayoutParams(-1, 300));
        activity.setContentView(screen);

        // In-memory refinement: only matching rows stay, the match is coloured
        RefinableSearchAdapter refining = new RefinableSearchAdapter(activity, R.layout.rowlv_dialog_select_secteur,
                sectors.dataSet, null, refineSearch, fields) { };
        refined.setAdapter(refining);
        refineSearch.setQuery("serre", false);
        shadowOf(Looper.getMainLooper()).idle();
        // serre matches S1 and S2 whatever the case, so two rows remain, in code order.
        assertEquals(2, refining.getCount());
        // In "Grande serre" the match starts after the seven characters of "Grande ", and in
        // "Serre sud" at 0, which also shows that case is ignored.
        assertEquals(7, highlightStart(refined, 0));
        assertEquals(0, highlightStart(refined, 1));
        // Spaces alone keep every row; a query that does not extend an empty result is filtered
        refineSearch.setQuery(" ", false);
        shadowOf(Looper.getMainLooper()).idle();
        // All three rows come back.
        assertEquals(3, refining.getCount());
        refineSearch.setQuery("zz", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, refining.getCount());
        refineSearch.setQuery("tunnel", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only Tunnel contains tunnel.
        assertEquals(1, refining.getCount());

        // Highlighting adapter: counts the rows and colours the typed term
        SelectionDataSource tunnels = new SelectionDataSource(activity, "SECTEUR", fields);
        // A separate source gives this adapter its own dataset, untouched by the refinement above.
        tunnels.load(null, null, "SECCODE");
        SearchAdapter highlighting = new SearchAdapter(activity, R.layout.rowlv_dialog_select_secteur,
                tunnels.dataSet, null, search) { };
        // Each query reloads through SQL, so here the rows are filtered in the database with LIKE
        // on SECLIBELLE.
        highlighting.setQueryListener(query -> tunnels.load(null, query, "SECCODE"));
        highlighting.setResultCountView(count);
        // The count is written as soon as its view is set, from the three loaded rows, before the
        // list is attached.
        assertEquals("3 résultat(s)", count.getText().toString());
        listed.setAdapter(highlighting);
        search.setQuery("nel", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, highlighting.getCount());
        // nel starts at index 3 of Tunnel.
        assertEquals(3, highlightStart(listed, 0));
    }
}
