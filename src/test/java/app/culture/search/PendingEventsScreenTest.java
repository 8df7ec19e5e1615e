/*
 * Drives the pending-events screen from start to finish. The setup gives culture 100 a lot of 100
 * plants and a sector S02. recordTheEvents then saves a loss of 30 and a move of 20, and the move
 * creates a second culture on site SUD. Each test logs in, opens the list from the home button and
 * works through it, using waitFor to let background work finish and eventRow to find a child row
 * by its type label. The phone test filters, opens, deletes and sends over a local FTP server, and
 * the tablet test checks the wide-screen routes.
 */
package app.culture.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import app.ftp.FtpTestServer;
import app.movement.MovementType;
import app.stock.LotStockBase;
import app.stock.SectorMovement;
import app.stock.StockAdjustment;
import app.util.DataBaseHelper;
import base.BaseConfig;
import dataset.ClientDataSet;
import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.R;
import fr.ralrevex.android.hm1.JobStartT3;
import fr.ralrevex.android.hm1.StartJobsTest;

/**
 * The pending events, opened from the home menu: the list and its type filter, an
 * event opened for edit, a movement's details, the deletion of an event, and the sending of the
 * rest to a local FTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingEventsScreenTest {

    private Context context;
    private SQLiteDatabase db;
    /**
     * Only the phone test starts a server, so this stays null in the tablet test, and release
     * checks for that.
     */
    private FtpTestServer ftp;

    @Before
    public void aLossAndAMoveOnOneCulture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // The shared start-up fixture supplies the users and culture 100, and the rows below build
        // on them.
        new StartJobsTest().usersAndOneCulture();
        db = DataBaseHelper.getDatabase(context);
        // Lot 1 is attached to culture 100 by the next statement and gives it its production lot.
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTNBPARUNITE) VALUES (1, 'S1', 'PH1', 1)");
        db.execSQL("UPDATE CULTURE SET CULIDLOTPROD = 1 WHERE CULCODE = 100");
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSPECIES) VALUES (10, 'Rosier', 'Rosa')");
        // Lot stock 500 holds 100 plants of article 10 on culture 100, and both the loss and the
        // move draw from it.
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (500, 10, 100, 100, 0)");
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S02', 'Tunnel', 'NORD', 1)");
    }

    /**
     * Runs after each test so that the next one starts with no open dialog, no server, no
     * configuration and no open database.
     */
    @After
    public void release() {
        // The task dialogs are closed, which frees their process-wide task slots
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) shown.dismiss();
        if (ftp != null) ftp.stop();
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * Types a new quantity into the first lot row of a model and posts it. The stock table must
     * already hold rows, which is why it is called after refreshEvent, and only the first lot is
     * ever changed.
     */
    private static void enterLotQuantity(LotStockBase model, int quantity) {
        ClientDataSet lots = model.stockTable;
        lots.first();
        lots.edit();
        lots.getField("IsQtyModified").setInt(1);
        lots.getField("NewQty").setInputText(String.valueOf(quantity));
        lots.post();
    }

    /** The loss stays on culture 100 (site NORD); the moved part is a culture of site SUD. Both sites are imported. */
    private void recordTheEvents() {
        StockAdjustment loss = new StockAdjustment(context, MovementType.PERTE);
        loss.setRowIndex(-1);
        loss.loadCulture("CULCODE = ?", new String[]{"100"});
        // The culture is loaded before refreshEvent, and the quantity is typed only after it.
        loss.refreshEvent();
        enterLotQuantity(loss, 30);
        loss.eventTable.post();

        SectorMovement move = new SectorMovement(context);
        move.setRowIndex(-1);
        move.loadCulture("CULCODE = ?", new String[]{"100"});
        move.refreshEvent();
        enterLotQuantity(move, 20);
        // The event is refreshed a second time once the quantity is in, and only then is the
        // destination sector set on the culture row.
        move.refreshEvent();
        move.cultureTable.getField("TAG_CODE_SECTEUR").setValue("S02");
        move.eventTable.post();
        // The moved part is the only other culture, so this puts it on SUD while culture 100 stays
        // on NORD.
        db.execSQL("UPDATE CULTURE SET CULSITE = 'SUD' WHERE CULCODE <> 100");
        db.execSQL("INSERT INTO DEPOT (PARCODEPARAM, PARDESIGNATION) VALUES ('NORD', 'Site nord'), ('SUD', 'Site sud')");
    }

    /**
     * Lets the background jobs settle once, then checks the condition a single time. It does not
     * poll, so the condition must already hold when settle returns.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        JobStartT3.settle();
        assertTrue(condition.getAsBoolean());
    }

    /** The first row of the list that shows an event of this type label, or null. */
    private static View eventRow(ExpandableListView list, String typeLabel) {
        // Each group is expanded and the main looper idled so that its children can be built. Each
        // child row is built fresh by the adapter with no recycled view, and every group searched
        // is left expanded.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(g); i++) {
                View row = list.getExpandableListAdapter().getChildView(g, i, false, null, list);
                if (typeLabel.equals(((TextView) row.findViewWithTag("LEVTYPE")).getText().toString())) return row;
            }
        }
        // Null when no group holds an event of that type, and the site-filter check relies on
        // this.
        return null;
    }

    /**
     * Reads the first column of the first row, so it serves both for COUNT(*) and for a single
     * value such as CULQTE.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void theListFiltersOpensShowsDeletesAndSendsThePendingEvents() throws Exception {
        recordTheEvents();
        Act_Base base = StartJobsTest.startLoggedIn();
        // The FTP settings come after the login, whose synchronisation would send the events
        ftp = new FtpTestServer(context);
        base.findViewById(R.id.Btn_Home_Events).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = base.findViewById(R.id.Lv_Events);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        int cultures = list.getExpandableListAdapter().getGroupCount();
        assertEquals(2, cultures);
        for (int g = 0; g < cultures; g++) list.expandGroup(g);
        fr.ralrevex.android.hm1.ScreenCheck.shows(base, "events-phone");
        shadowOf(base).clickMenuItem(R.id.FEncours_Search);
        shadowOf(Looper.getMainLooper()).idle();
        fr.ralrevex.android.hm1.ScreenCheck.shows(base, "events-search-phone");

        // The site filter, picked on its own screen: the list reloads with the moved part only
        base.findViewById(R.id.BtnSearchSite).performClick();
        // On a phone the site picker is its own activity. The test builds it from the started
        // intent, picks SUD and passes its result back to the list screen as if it had returned.
        Intent forPicker = shadowOf(base).getNextStartedActivity();
        Act_FragContainer picker = Robolectric.buildActivity(Act_FragContainer.class, forPicker).setup().get();
        fr.ralrevex.android.hm1.MovementJobTest.pickCode(picker, "SUD");
        shadowOf(base).receiveResult(forPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(null, eventRow(list, context.getString(R.string.lab_Filter_Loss)));
        base.findViewById(R.id.BtnClearEvent).performClick();

        // The type filter: losses only
        ((Spinner) base.findViewById(R.id.Spinner_EventsType)).setSelection(3);
        base.findViewById(R.id.BtnSearchEvent).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);

        // The loss opens in its editor
        eventRow(list, context.getString(R.string.lab_Filter_Loss)).findViewWithTag("ROW_CLICK_CHILD").performClick();
        waitFor(() -> shadowOf(base).peekNextStartedActivity() != null);
        Intent edit = shadowOf(base).getNextStartedActivity();
        assertEquals(Act_Out_Mobile.class.getName(), edit.getComponent().getClassName());
        assertEquals(MovementType.PERTE, edit.getSerializableExtra(context.getString(R.string.Extra_Out_Type)));

        // The movement shows its details
        ((Spinner) base.findViewById(R.id.Spinner_EventsType)).setSelection(2);
        base.findViewById(R.id.BtnSearchEvent).performClick();
        String moveLabel = context.getString(R.string.lab_Filter_Deplacement);
        // The list may still show the previous search, so the wait asks for a movement row and not
        // just for any group.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0 && eventRow(list, moveLabel) != null);
        eventRow(list, moveLabel).findViewWithTag("ROW_CLICK_CHILD").performClick();
        waitFor(() -> shadowOf(base).peekNextStartedActivity() != null);
        Intent details = shadowOf(base).getNextStartedActivity();
        // On a phone the details open in the fragment container activity, which is then built so
        // its screen can be checked.
        assertEquals(Act_FragContainer.class.getName(), details.getComponent().getClassName());
        fr.ralrevex.android.hm1.ScreenCheck.shows(Robolectric.buildActivity(Act_FragContainer.class, details).setup().get(), "event-details-phone");

        // The movement is deleted: its lines go and the moved plants come back
        eventRow(list, moveLabel).findViewWithTag("BtnDelete").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVTYPE = 'D'"));
        // The lot's 100 plants less the loss of 30 give 70, so the 20 moved plants are counted
        // back on culture 100.
        assertEquals(70, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));

        // Send, with the filter cleared: the loss goes to the server and is marked sent
        base.findViewById(R.id.BtnClearEvent).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1
                && eventRow(list, context.getString(R.string.lab_Filter_Loss)) != null);
        // The options menu is rebuilt so that the send item's visibility matches the list now
        // shown.
        base.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(base).getOptionsMenu().findItem(R.id.actionbar_ID_Send).isVisible());
        // The item is passed to onMenuItemSelected directly, as a tap on the action bar would pass
        // it.
        base.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(base).getOptionsMenu().findItem(R.id.actionbar_ID_Send));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.EventsEncours_ConfirmExport_MsgEventEnCours), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the fragment container in its ExportEvent mode. Building that
        // container runs the export, and its outcome appears in statusText.
        Intent send = shadowOf(base).getNextStartedActivity();
        assertEquals(Act_FragContainer.FragContainerType.ExportEvent, send.getSerializableExtra(context.getString(R.string.ExtraFragContainer)));
        Activity log = Robolectric.buildActivity(Act_FragContainer.class, send).setup().get();
        TextView status = log.findViewById(R.id.statusText);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), status.getText().toString());
        assertEquals(1, ftp.file("send/hm1/TAB01/Events").list().length);
        // No line is left with validity 1 after the send, which is what marks the loss as sent.
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVVALIDITY = 1"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheEventOpensInTheTabletEditorAndTheDetailsOverTheList() throws Exception {
        recordTheEvents();
        Act_Base base = StartJobsTest.startLoggedIn();
        base.findViewById(R.id.Btn_Home_Events).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = base.findViewById(R.id.Lv_Events);
        String lossLabel = context.getString(R.string.lab_Filter_Loss);
        String moveLabel = context.getString(R.string.lab_Filter_Deplacement);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0
                && eventRow(list, lossLabel) != null);
        fr.ralrevex.android.hm1.ScreenCheck.shows(base, "events-tablet");

        // The site filter, picked in its dialog, then searched: the loss's culture only
        base.findViewById(R.id.BtnSearchSite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On a tablet the picker is a dialog on the list screen itself. Picking a site does not
        // start a search, so the search button must be pressed.
        fr.ralrevex.android.hm1.MovementJobTest.pickCode(base, "NORD");
        base.findViewById(R.id.BtnSearchEvent).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1 && eventRow(list, lossLabel) != null);
        base.findViewById(R.id.BtnClearEvent).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);

        eventRow(list, lossLabel).findViewWithTag("ROW_CLICK_CHILD").performClick();
        waitFor(() -> shadowOf(base).peekNextStartedActivity() != null);
        assertEquals(fr.ralrevex.android.hm1.Act_Out.class.getName(), shadowOf(base).getNextStartedActivity().getComponent().getClassName());

        eventRow(list, moveLabel).findViewWithTag("ROW_CLICK_CHILD").performClick();
        String details = app.culture2.EventDetailsFragment.class.getName();
        // The details come as a dialog fragment tagged with its class name, and no activity is
        // started. The screen check therefore looks at the dialog window's view.
        waitFor(() -> base.getSupportFragmentManager().findFragmentByTag(details) != null);
        assertEquals(null, shadowOf(base).getNextStartedActivity());
        fr.ralrevex.android.hm1.ScreenCheck.shows(((androidx.fragment.app.DialogFragment) base.getSupportFragmentManager()
                .findFragmentByTag(details)).getDialog().getWindow().getDecorView(), "event-details-tablet");
    }
}
