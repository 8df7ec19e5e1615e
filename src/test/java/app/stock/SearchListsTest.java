/*
 * Fills the shipped database with enough rows to go past one page, then checks the page sizes
 * returned by the culture search, the lot list and the article search. A first search or reload
 * returns up to 50 or 80 rows, and each further page call returns how many rows it added, which is
 * 0 once the results are used up. A new search replaces the earlier results. Every test releases
 * the database and clears the configuration so the next one starts fresh.
 */
package app.stock;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.util.DataBaseHelper;
import base.BaseConfig;

/** The paged searches of the culture, lot and article lists on rows of the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class SearchListsTest {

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
    public void theCultureSearchPagesTheMatchingCultures() {
        // 60 cultures match "rosier", which is more than one page of 50.
        for (int i = 1; i <= 60; i++) {
            db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULDESIGNATION2, CULDESIGNATION3, CULQTE) VALUES (?, 0, 'NORD', 'S01', 'Rosier', 'rouge', '', 10)", new Object[]{i});
        }
        // A single culture that matches only "lavande".
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULDESIGNATION2, CULDESIGNATION3, CULQTE) VALUES (99, 0, 'NORD', 'S01', 'Lavande', '', '', 10)");
        CultureSearch search = new CultureSearch(context);

        search.search("rosier", null);
        // The first page holds 50 of the 60 matches.
        assertEquals(50, search.table.size());
        // The next page adds the remaining 10, and the call after that adds none.
        assertEquals(10, search.loadMore("rosier", null));
        assertEquals(0, search.loadMore("rosier", null));
        // A new search replaces the earlier rows instead of adding to them.
        search.search("lavande", null);
        assertEquals(1, search.table.size());
        assertEquals("99", search.table.getRow(0).getField("CULCODE").getValue());

        // With no designation shown, the cultures still load, found by their code
        android.content.SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Turns off all five culture designation settings, so the designation columns are not
        // shown.
        for (int des : new int[]{fr.ralrevex.android.hm1.R.string.pref_dialog_designationCulture_Des1, fr.ralrevex.android.hm1.R.string.pref_dialog_designationCulture_Des2,
                fr.ralrevex.android.hm1.R.string.pref_dialog_designationCulture_Des3, fr.ralrevex.android.hm1.R.string.pref_dialog_designationCulture_Des4,
                fr.ralrevex.android.hm1.R.string.pref_dialog_designationCulture_Des5}) {
            prefs.putBoolean(context.getString(des), false);
        }
        prefs.commit();
        // A fresh search is built after the commit, then searched by code instead of by
        // designation.
        search = new CultureSearch(context);
        search.search("99", null);
        // With no designation shown, the search still finds culture 99 by its code.
        assertEquals(1, search.table.size());
    }

    @Test
    public void theLotListPagesTheLotsOfThePhases() {
        // 85 lots in PH1, plus one in PH2 that the PH1 list leaves out.
        for (int i = 1; i <= 85; i++) {
            db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTQTEPREVUEINIT, LOTQTEREALISEE) VALUES (?, ?, 'PH1', 100, 0)", new Object[]{i, "SER" + i});
        }
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTQTEPREVUEINIT, LOTQTEREALISEE) VALUES (200, 'SER200', 'PH2', 100, 0)");
        LotStockList lots = new LotStockList(context, Collections.singletonList("PH1"));

        lots.reload("SER");
        // A lot page holds 80 rows, so 80 of the 85 lots come back.
        assertEquals(80, lots.lotTable.size());
        // The next page adds the last 5.
        assertEquals(5, lots.appendPage("SER"));
        // "SER85" matches one serial out of the 85.
        lots.reload("SER85");
        assertEquals(1, lots.lotTable.size());
    }

    @Test
    public void theArticleSearchPagesTheStockedArticles() {
        for (int i = 1; i <= 55; i++) {
            // 55 stocked articles that match both words.
            db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSPECIES, ARTSTOCKMODE) VALUES (?, 'Rosier', 'Rosa', 1)", new Object[]{i});
        }
        // Article 100 has stock mode 0 and no species, so it never shows up in the results.
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSTOCKMODE) VALUES (100, 'Rosier', 0)");
        ArticleSearchList articles = new ArticleSearchList(context);

        articles.reload("rosier rosa", null);
        // First page of 50, then 5 more, then nothing.
        assertEquals(50, articles.articleTable.size());
        assertEquals(5, articles.appendPage("rosier rosa", null));
        assertEquals(0, articles.appendPage("rosier rosa", null));
    }
}
