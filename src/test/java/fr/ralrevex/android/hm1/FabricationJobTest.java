/*
 * Drives the fabrication flow from start to finish. The home screen's fabrication button opens
 * Act_Fabrication, whose fragment container moves from the first page through the phase types and
 * the lot list to the event page, and the tests check both the screens and the rows written to the
 * database. Setup seeds a sector, two phase types, one phase with three lots, an origin lot linked
 * to lot 2 through culture 100, and an article attached to the phase. Background AsyncTasks are
 * captured in a list and run by idle together with the main looper, so every step is followed by
 * idle before its result is read. A third test records a fabrication directly through
 * FabricationRecords and reopens it from the pending events list.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.culture.search.DefaultFragment;
import app.culture.search.EventFragment;
import app.culture.search.FabricationLotListFragment;
import app.culture.search.FabricationPhaseFragment;
import app.culture.search.LotListFragment;
import app.progress.FilterableSelectionDialog;
import app.stock.FabricationRecords;
import app.stock.LotStockList;
import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * Fabrication from the launcher: the home button, a new fabrication with its sector,
 * the phase type, the lot list and its filters, the event with its seed lot, the solder screens;
 * and a fabrication opened again from the pending events.
 */
@RunWith(RobolectricTestRunner.class)
public class FabricationJobTest {

    private Context context;
    private SQLiteDatabase db;
    /**
     * Work the app hands to the AsyncTask executor is held here until idle runs it on the test
     * thread.
     */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void phasesAndLots() {
        context = RuntimeEnvironment.getApplication();
        new StartJobsTest().usersAndOneCulture();
        // Tasks are queued into the list instead of run on a real executor, so the test controls
        // their order relative to the looper; tear-down removes the override.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        db = DataBaseHelper.getDatabase(context);
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S02', 'Tunnel', 'SUD', 1)");
        db.execSQL("INSERT INTO TYPEPHAS (PARCODEPARAM, PARDESIGNATION) VALUES ('SEM', 'Semis'), ('REP', 'Repiquage')");
        db.execSQL("INSERT INTO PHASE (PHAIDPHASE, PHATPHCODE, PHADESIGNATION1) VALUES ('PH1', 'SEM', 'Semis rosier')");
        // Lot 101 has none of its 100 made, lot 102 has 40 of 100 and lot 103 is complete at 50 of
        // 50; the lot list shows two of them by default, one under the none-realised filter and
        // all three under the all filter.
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTQTEPREVUEINIT, LOTQTEREALISEE, LOTNBPARUNITE, LOTDATEDEBUT)"
                + " VALUES (1, 101, 'PH1', 100, 0, 10, '2026-01-03'), (2, 102, 'PH1', 100, 40, 10, '2026-01-02'), (3, 103, 'PH1', 50, 50, 10, '2026-01-01')");
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSPECIES) VALUES (10, 'Rosier', 'Rosa')");
        // Lot 9 belongs to another phase and is only the origin that LIENLOT links to lot 2 with
        // coefficient 1; pointing culture 100 at lot 9 makes that culture the source listed when
        // lot 102 is solded.
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE) VALUES (9, 9, 'PH0')");
        db.execSQL("INSERT INTO LIENLOT (LILIDLIENLOT, LILIDLOTORIGINE, LILIDLOTDESTINATION, LILCOEFREPARTITION) VALUES (1, 9, 2, 1)");
        db.execSQL("UPDATE CULTURE SET CULIDLOTPROD = 9, CULDESIGNATION2 = '', CULDESIGNATION3 = '' WHERE CULCODE = 100");
        // The phase's 100 percent share of article 10 is what the new lot stock and its stock
        // movement are checked against below.
        db.execSQL("INSERT INTO ARTCOM (ARCIDPHASE, ARCNUMEROARTICLE, ARCPOURCENTAGE) VALUES ('PH1', 10, 100)");
    }

    @After
    public void release() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /** Main looper and the app's background tasks, until both are idle. */
    private void idle() {
        // Each round advances the main looper by 100 ms and then runs a snapshot of the queued
        // tasks; a snapshot is needed because a task can queue more work while the list is being
        // walked. Rounds repeat while either side still has work, up to 30, so a task that keeps
        // queueing work cannot hang the test.
        int rounds = 0;
        do {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            List<Runnable> work = new ArrayList<>(background);
            background.clear();
            for (Runnable r : work) r.run();
        } while ((!background.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) && ++rounds < 30);
    }

    private long count(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    /**
     * The fragment currently in the activity's container, used to tell which page the flow has
     * reached.
     */
    private static Fragment current(Act_Fabrication fab) {
        return fab.getSupportFragmentManager().findFragmentById(R.id.fragment_Container);
    }

    /** The row of the list whose view tagged {@code tag} shows {@code text}. */
    private static View row(AdapterView<?> list, String tag, String text) {
        // Each row is inflated fresh through getView with no recycled view and matched on the text
        // of its view tagged tag; the returned view is the row's ROW_CLICK child, which the tests
        // click. A row without a view carrying the tag raises a NullPointerException.
        Adapter adapter = adapter(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text.equals(((TextView) row.findViewWithTag(tag)).getText().toString())) return row.findViewWithTag("ROW_CLICK");
        }
        return null;
    }

    private static int rows(AdapterView<?> list) {
        // A list with no adapter yet counts as empty.
        return adapter(list) == null ? 0 : adapter(list).getCount();
    }

    /** The list's own adapter, without the loading footer of the lot list. */
    private static Adapter adapter(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        // The lot list wraps its adapter to add a footer, so unwrapping keeps the footer out of
        // the counts and row lookups.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The launcher, the login, the home button: the fabrication screen on its first page. */
    private Act_Fabrication openFabrication() {
        // The fabrication button's intent is checked and then used to build the activity, since
        // Robolectric does not start activities by itself.
        Act_Base base = StartJobsTest.startLoggedIn();
        base.findViewById(R.id.Btn_Home_Fabrication).performClick();
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertEquals(Act_Fabrication.class.getName(), intent.getComponent().getClassName());
        Act_Fabrication fab = Robolectric.buildActivity(Act_Fabrication.class, intent).setup().get();
        idle();
        return fab;
    }

    @Test
    public void aNewFabricationFromTheStartIsSavedWithItsCultureAndLot() {
        Act_Fabrication fab = openFabrication();
        ScreenCheck.shows(fab, "fab-init-phone");
        View page = current(fab).getView();
        // A new fabrication's designation is filled in already and starts with Fabrication du.
        assertTrue(((TextView) page.findViewWithTag("FABDESIGNATION")).getText().toString().startsWith("Fabrication du "));

        // The sector, picked on a phone in the parameter picker screen
        page.findViewWithTag("BTN_SECTOR").performClick();
        // On a phone the sector picker is a separate Act_FragContainer started for result; the
        // test answers it with a map holding only SECCODE under Extra_SelectedFullValue, standing
        // for the chosen row.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(fab).getNextStartedActivityForResult();
        assertEquals(Act_FragContainer.class.getName(), picker.intent.getComponent().getClassName());
        HashMap<String, String> sector = new HashMap<>();
        sector.put("SECCODE", "S02");
        shadowOf(fab).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(context.getString(R.string.Extra_SelectedFullValue), sector));
        idle();
        assertEquals("S02", ((TextView) page.findViewWithTag("FABCODESECTEUR")).getText().toString());
        page.findViewById(R.id.fabricationBtnSuivant).performClick();
        idle();

        // The phase type
        assertTrue(current(fab) instanceof FabricationPhaseFragment);
        AdapterView<?> phases = current(fab).getView().findViewById(R.id.lv_phases);
        ScreenCheck.shows(fab, "fab-phase-phone");
        // Both phase types, SEM and REP, are listed, and choosing SEM leads to the lot list.
        assertEquals(2, rows(phases));
        row(phases, "PARCODEPARAM", "SEM").performClick();
        idle();

        // The lot list and its filters: partly realised by default, none realised, all, a typed serial
        assertTrue(current(fab) instanceof LotListFragment);
        View lots = current(fab).getView();
        AdapterView<?> lotList = lots.findViewById(R.id.lvCustomSearch);
        // lotTotal counts all three lots of the phase while the list starts with only two rows.
        assertEquals("3", ((TextView) lots.findViewById(R.id.lotTotal)).getText().toString());
        assertEquals(2, rows(lotList));
        lots.findViewById(R.id.btn_lotNonRealis).performClick();
        idle();
        assertEquals(1, rows(lotList));
        lots.findViewById(R.id.btn_lotTous).performClick();
        idle();
        ScreenCheck.shows(fab, "fab-lots-phone");
        // One filter checked at a time: the buttons share their RadioGroup.
        assertTrue(((android.widget.RadioButton) lots.findViewById(R.id.btn_lotTous)).isChecked()
                && !((android.widget.RadioButton) lots.findViewById(R.id.btn_lotNonRealis)).isChecked());
        assertEquals(3, rows(lotList));
        ((SearchView) lots.findViewById(R.id.fabrication_numSerie)).setQuery("101", false);
        // The query is set without submitting it, and the looper is advanced a full second so that
        // work posted with a delay after the change also runs before idle.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        // The list is fetched again from the current fragment rather than reused, so the assertion
        // reads the view shown after the reload.
        lotList = current(fab).getView().findViewById(R.id.lvCustomSearch);
        assertEquals(1, rows(lotList));
        // The row's text joins the serial number and the phase designation.
        row(lotList, "LOTPROD", "101 Semis rosier").performClick();
        idle();

        // The event: its sector and seed lot, validated at level 1
        assertTrue(current(fab) instanceof EventFragment);
        View event = current(fab).getView();
        ScreenCheck.shows(fab, "fab-event-phone");
        assertEquals("S02", ((TextView) event.findViewWithTag("FABCODESECTEUR")).getText().toString());
        EditText seedLot = event.findViewById(R.id.fabrication_details_semene);
        // Focus, text and the Done action together drive the field's editor-action handling, so
        // the seed lot is taken in before the event is validated.
        seedLot.requestFocus();
        seedLot.setText("SEM-42");
        seedLot.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The comment is entered in a dialog opened from the options menu and kept by the dialog's
        // validate button before the event is validated.
        shadowOf(fab).clickMenuItem(R.id.CommentaireEvenement);
        Dialog comment = ShadowDialog.getLatestDialog();
        ScreenCheck.shows(comment.getWindow().getDecorView(), "fab-comment-phone");
        ((EditText) comment.findViewById(R.id.Et_Comment)).setText("Semé en serre");
        comment.findViewById(R.id.Dialog_Btn_Valider).performClick();
        event.findViewById(R.id.fabrication_details_validate1).performClick();
        idle();

        // Level-1 validation must write one fabrication event for site SUD and a line with the
        // comment, the 100 planned for lot 101 and the seed lot. It must also write a culture of
        // 100 for lot 1 in S02, a physical stock of 100, and an entry movement of 100 on a new lot
        // stock of article 10.
        assertEquals(1, count("SELECT COUNT(*) FROM EVENEMENT WHERE EVETYPE = 'F' AND EVESITE = 'SUD'"));
        assertEquals("Semé en serre", DatabaseUtils.stringForQuery(db, "SELECT LEVCOMMENTAIRE FROM LIGEVENEMENT WHERE LEVTYPE = 'F'", null));
        assertEquals(100, count("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVTYPE = 'F' AND LEVIDLOTPROD = 1 AND LEVSECCODE = 'S02'"));
        assertEquals("SEM-42", DatabaseUtils.stringForQuery(db, "SELECT LEVLOTSEMENCE FROM LIGEVENEMENT WHERE LEVTYPE = 'F'", null));
        assertEquals(100, count("SELECT CULQTE FROM CULTURE WHERE CULIDLOTPROD = 1 AND CULSECCODE = 'S02'"));
        assertEquals(100, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK JOIN CULTURE ON CULCODE = STOCULCODE WHERE CULIDLOTPROD = 1"));
        assertEquals(100, count("SELECT MVSENTRYQTY FROM MVTSTOCK JOIN LOTSTOCK ON STOIDLOTSTOCK = MVSLOTSTOCK WHERE STONOARTICLE = 10 AND STOTEMPNEWLOT = 1"));

        // Back on the lot list, lot 102 (60 plants left to make, taken from culture 100) solded
        // with distribution at level 3: 5 plants left, the 60 taken are written off culture 100
        assertTrue(current(fab) instanceof LotListFragment);
        ((SearchView) current(fab).getView().findViewById(R.id.fabrication_numSerie)).setQuery("", false);
        // Clearing the serial filter and reloading brings lot 102 back into the list.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        lotList = current(fab).getView().findViewById(R.id.lvCustomSearch);
        row(lotList, "LOTPROD", "102 Semis rosier").performClick();
        idle();
        // Level 3 opens the solder details page instead of saving directly.
        current(fab).getView().findViewById(R.id.fabrication_details_validate3).performClick();
        idle();
        View solder = current(fab).getView();
        ScreenCheck.shows(fab, "fab-solder-details-phone");
        // The planted quantity of 60.0 matches lot 102's 100 planned minus its 40 realised.
        assertEquals("60.0", ((TextView) solder.findViewById(R.id.fabrication_QtePlant)).getText().toString());
        AdapterView<?> origins = solder.findViewById(R.id.lvSolderCulture);
        // The origin list shows culture 100, reached through lot 9 and LIENLOT, with 40.0 in its
        // remaining column.
        assertEquals("40.0", ((TextView) row(origins, "CULCODE", "100").findViewWithTag("CULRESTE")).getText().toString());
        ((EditText) solder.findViewById(R.id.fabrication_QteRestante)).setText("5");
        // Finishing with a remainder of 5 returns to the lot list, and the asserts then find a
        // withdrawal line of 60 on culture 100, that culture's quantity at 40, and a solde of 5 on
        // the culture of lot 2.
        solder.findViewById(R.id.solderCultureFinish).performClick();
        idle();
        assertTrue(current(fab) instanceof LotListFragment);
        assertEquals(60, count("SELECT LEVQTEPRELEVE FROM LIGEVENEMENT WHERE LEVTYPE = 'R' AND LEVCULCODE = 100"));
        assertEquals(40, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
        assertEquals(5, count("SELECT CULSOLDE FROM CULTURE WHERE CULIDLOTPROD = 2"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheSectorIsPickedInADialogAndTheTotalSolderChecksTheRemainder() {
        Act_Fabrication fab = openFabrication();
        // The menu's list of the lots to make, with its typed filter; Back returns to the first page
        shadowOf(fab).clickMenuItem(R.id.MenuItem_ListLot);
        idle();
        assertTrue(current(fab) instanceof FabricationLotListFragment);
        ScreenCheck.shows(fab, "fab-menu-lots-tablet");
        assertEquals(2, rows(current(fab).getView().findViewById(R.id.lvCustomSearch)));
        ((SearchView) current(fab).getView().findViewById(R.id.fabrication_numSerie)).setQuery("102", false);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        assertEquals(1, rows(current(fab).getView().findViewById(R.id.lvCustomSearch)));
        // Back from the menu list returns to the first page and must not finish the activity.
        fab.onBackPressed();
        idle();
        assertTrue(current(fab) instanceof DefaultFragment);
        assertFalse(fab.isFinishing());
        ScreenCheck.shows(fab, "fab-init-tablet");
        // No sector yet: the next page is refused
        current(fab).getView().findViewById(R.id.fabricationBtnSuivant).performClick();
        assertEquals(context.getString(R.string.Movement_msg_InvalidSectorCode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // On a tablet the sector button opens a FilterableSelectionDialog fragment inside this
        // activity instead of starting the picker screen, so the test finds it by scanning the
        // fragment manager.
        current(fab).getView().findViewWithTag("BTN_SECTOR").performClick();
        idle();
        FilterableSelectionDialog picker = null;
        for (Fragment f : fab.getSupportFragmentManager().getFragments()) {
            if (f instanceof FilterableSelectionDialog) picker = (FilterableSelectionDialog) f;
        }
        assertNotNull("sector picker dialog", picker);
        row(picker.getView().findViewById(R.id.selectionList), "SECCODE", "S02").performClick();
        idle();
        // The choice is read from the controller's input field FABCODESECTEUR rather than from a
        // view.
        assertEquals("S02", fab.getController().fabInput.getField("FABCODESECTEUR").asString());
        current(fab).getView().findViewById(R.id.fabricationBtnSuivant).performClick();
        idle();
        ScreenCheck.shows(fab, "fab-phase-tablet");
        row(current(fab).getView().findViewById(R.id.lv_phases), "PARCODEPARAM", "SEM").performClick();
        idle();
        ScreenCheck.shows(fab, "fab-lots-tablet");
        row(current(fab).getView().findViewById(R.id.lvCustomSearch), "LOTPROD", "102 Semis rosier").performClick();
        idle();
        ScreenCheck.shows(fab, "fab-event-tablet");

        // Level 2, the total solder: a remainder above the planted quantity is refused
        current(fab).getView().findViewById(R.id.fabrication_details_validate2).performClick();
        idle();
        View solder = current(fab).getView();
        ScreenCheck.shows(fab, "fab-solder-total-tablet");
        assertEquals("60.0", ((TextView) solder.findViewById(R.id.fabrication_QtePlant)).getText().toString());
        ((EditText) solder.findViewById(R.id.fabrication_QteRestante)).setText("70");
        solder.findViewById(R.id.validerCulture).performClick();
        idle();
        assertEquals(context.getString(R.string.Fabrication_Qte_Restante_erreur),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVTYPE = 'F'"));
        ((EditText) solder.findViewById(R.id.fabrication_QteRestante)).setText("10");
        solder.findViewById(R.id.validerCulture).performClick();
        idle();
        assertTrue(current(fab) instanceof LotListFragment);
        assertEquals(60, count("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVTYPE = 'F' AND LEVSECCODE = 'S02'"));
        assertEquals(10, count("SELECT CULSOLDE FROM CULTURE WHERE CULIDLOTPROD = 2"));
    }

    /** Lot 101 made into a culture of 100 plants in S01, as the level-1 validation records it. */
    private void recordAFabrication(Context ctx) {
        // append opens a new fabrication input before its fields are set; fillFromCursor then
        // takes lot 101 from the first row of the lot-stock query for phase PH1, and
        // loadCultureLines runs after that and before save.
        FabricationRecords records = new FabricationRecords(ctx);
        records.fabInput.append();
        records.fabInput.getField("FABDESIGNATION").setInputText("Semis de janvier");
        records.fabInput.getField("FABDATE").setInputText("15/12/2026");
        records.fabInput.getField("FABCODESECTEUR").setInputText("S01");
        // try-with-resources closes the cursor once its first row has been copied into the
        // records.
        try (Cursor lot = db.rawQuery(LotStockList.buildQuery(ctx, Collections.singletonList("PH1"), "101", null), null)) {
            lot.moveToFirst();
            records.fillFromCursor(lot);
        }
        records.loadCultureLines();
        records.save(false);
    }

    @Test
    public void anExistingFabricationOpensAgainFromThePendingEventsAndIsUpdated() {
        // The base activity serves as the context, so the fabrication is recorded under the
        // logged-in session before any screen shows it.
        Act_Base base = StartJobsTest.startLoggedIn();
        recordAFabrication(base);

        // The fabrication screen lists it; picked, lot 102 is added to the same event
        base.findViewById(R.id.Btn_Home_Fabrication).performClick();
        Act_Fabrication more = Robolectric.buildActivity(Act_Fabrication.class, shadowOf(base).getNextStartedActivity()).setup().get();
        idle();
        ScreenCheck.shows(more, "fab-init-list-phone");
        // Picking the pending fabrication by its designation continues it, so lot 102 joins the
        // same event instead of creating a new one.
        row(current(more).getView().findViewById(R.id.lvFabrication), "EVEFABDESIGNATION", "Semis de janvier").performClick();
        idle();
        row(current(more).getView().findViewById(R.id.lv_phases), "PARCODEPARAM", "SEM").performClick();
        idle();
        row(current(more).getView().findViewById(R.id.lvCustomSearch), "LOTPROD", "102 Semis rosier").performClick();
        idle();
        current(more).getView().findViewById(R.id.fabrication_details_validate1).performClick();
        idle();
        // The event stays single and now holds two lines, for lots 101 and 102.
        assertEquals(1, count("SELECT COUNT(*) FROM EVENEMENT WHERE EVETYPE = 'F'"));
        assertEquals(2, count("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVTYPE = 'F' AND LEVIDEVENEMENT = (SELECT EVEIDEVENEMENT FROM EVENEMENT WHERE EVETYPE = 'F')"));
        // The fabrication screen is finished so the events list is read from the base activity.
        more.finish();

        base.findViewById(R.id.Btn_Home_Events).performClick();
        idle();
        ExpandableListView events = base.findViewById(R.id.Lv_Events);
        View line = null;
        // Walks every group and child of the events list, inflating each child view, to find a
        // fabrication line whose quantity starts with 100; the outer loop stops as soon as one is
        // found.
        for (int g = 0; line == null && g < events.getExpandableListAdapter().getGroupCount(); g++) {
            for (int i = 0; i < events.getExpandableListAdapter().getChildrenCount(g); i++) {
                View child = events.getExpandableListAdapter().getChildView(g, i, false, null, events);
                if ("Fabrication".equals(((TextView) child.findViewWithTag("LEVTYPE")).getText().toString())
                        && ((TextView) child.findViewWithTag("LEVQUANTITE")).getText().toString().startsWith("100")) line = child;
            }
        }
        assertNotNull("the fabrication is pending", line);
        // Clicking the child's ROW_CLICK_CHILD view starts Act_Fabrication with the edit flag set,
        // and the test builds the activity from that intent.
        line.findViewWithTag("ROW_CLICK_CHILD").performClick();
        idle();
        Intent edit = shadowOf(base).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra(context.getString(R.string.Extra_isFabricationEdit), false));
        Act_Fabrication fab = Robolectric.buildActivity(Act_Fabrication.class, edit).setup().get();
        idle();

        // The event opens in update mode with its lot: 80 plants instead of 100
        assertTrue(current(fab) instanceof EventFragment);
        ScreenCheck.shows(fab, "fab-reopened-phone");
        View root = fab.getWindow().getDecorView();
        EditText quantity = root.findViewWithTag("NewQty");
        assertEquals("100", quantity.getText().toString());
        // The new quantity is taken in through focus and the Done action before validation, as
        // with the seed lot field.
        quantity.requestFocus();
        quantity.setText("80");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        root.findViewById(R.id.fabrication_details_validate1).performClick();
        idle();

        // The update shows a literal success toast, finishes the activity and changes lot 1's
        // line, its culture quantity and its physical stock to 80.
        assertEquals("La fabrication a été modifiée avec succès !", ShadowToast.getTextOfLatestToast());
        assertTrue(fab.isFinishing());
        assertEquals(80, count("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVTYPE = 'F' AND LEVIDLOTPROD = 1"));
        assertEquals(80, count("SELECT CULQTE FROM CULTURE WHERE CULIDLOTPROD = 1"));
        assertEquals(80, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK JOIN CULTURE ON CULCODE = STOCULCODE WHERE CULIDLOTPROD = 1"));
    }
}
