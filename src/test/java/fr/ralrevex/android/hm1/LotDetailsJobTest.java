/*
 * Drives the counting and loss screens from the login through the culture search into a lot's
 * details, then reads the saved LOTSTOCK row back with SQL. Every step is a click or a typed value
 * on a view found by its tag, followed by JobStartT3.settle() so that background results reach the
 * screen before the next step. Each edit is saved only by the screen's Validate menu item, so
 * every test ends with that click and then queries lot 500, the first lot row of culture 100.
 * Tests with the w1280dp-h800dp-land qualifier get the tablet layouts (dialogs for picking); the
 * others get the phone layouts (separate screens started for a result). Pickers started for a
 * result are never launched by Robolectric, so the tests either build them or answer them with
 * receiveResult.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * The lot details of the counting and loss screens (criteria, priority, date, comment),
 * Act_DetailsLot from the phone lot row, and the lot comment dialog of the loss screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LotDetailsJobTest {

    /**
     * The fixture's handle, read by text() after the screens have saved.
     */
    private SQLiteDatabase db;

    @Before
    public void data() {
        // The fixture must come first: the extra lot row below refers to article 10 and culture
        // 100, which it inserts.
        db = JobStartT3.twoCulturesAndAUser();
        // A second, empty lot in culture 100, listed after lot 500.
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (499, 10, 100, 0, 0)");
    }

    @After
    public void release() {
        // BaseConfig.instance is a static, so it is cleared here to stop one test's configuration
        // from leaking into the next; the helper's database is then released.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    private static Activity open(int homeButton) {
        // The intent is null if the culture row started nothing, which the assert reports.
        Intent intent = JobStartT3.openCultureFromHome(homeButton);
        assertNotNull(intent);
        // The class comes from the intent, so the same helper opens whichever screen variant the
        // search chose for the current layout.
        Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        JobStartT3.settle();
        return screen;
    }

    private static Class<? extends Activity> classOf(Intent i) {
        try {
            // asSubclass throws if the named class is not an Activity, and a missing class becomes
            // an AssertionError, so either one fails the test.
            return Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View laidOut(Activity screen) {
        // Portrait size, 800 by 1280. Without a layout pass, findViewWithTag can still find views,
        // but list rows would not exist yet.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1280);
        return root;
    }

    /** Act_Start, the login as PAUL (password 1234), then a home button: the screen it opens. */
    private static Act_Base loginAndOpen(int homeButton) {
        // Same walk as JobStartT3.openCultureFromHome, but it stops on the search screen without
        // clicking a row, so the search itself can be driven.
        Activity start = Robolectric.buildActivity(Act_Start.class).setup().get();
        Act_Base base = Robolectric.buildActivity(Act_Base.class, shadowOf(start).getNextStartedActivity()).setup().get();
        JobStartT3.settle();
        ((EditText) base.findViewById(R.id.EtPwd)).setText("1234");
        base.findViewById(R.id.AHome_BtnConnect).performClick();
        JobStartT3.settle();
        base.findViewById(homeButton).performClick();
        JobStartT3.settle();
        return base;
    }

    /** The view of tag "tag" whose text is "text", under root. */
    private static android.widget.TextView tagged(View root, String tag, String text) {
        // contentEquals compares the CharSequence text with the expected string without needing a
        // String, so spanned text also matches.
        if (root instanceof android.widget.TextView && tag.equals(root.getTag()) && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            // Depth-first in child order: the first match wins, and null comes back when no view
            // has both the tag and the text.
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = tagged(((android.view.ViewGroup) root).getChildAt(i), tag, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Landscape size, 1280 by 800, for the tablet tests: Java picks this overload for a View
     * argument and the other one for an Activity.
     */
    private static View laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        return root;
    }

    private String text(String sql) {
        // Returns the first column of the first row; a query with no row throws instead of
        // returning null.
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    /** No error dialog (Dialogs.showDialog) has been shown, beside the login's note on the FTP profile. */
    private static void noErrorShown() {
        // Progress and date picker dialogs are skipped because they are AlertDialog subclasses
        // that the flow shows on purpose.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && !(d instanceof android.app.ProgressDialog) && !(d instanceof android.app.DatePickerDialog)) {
                String m = String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage());
                // Any other alert fails the test, with its message as the failure text.
                org.junit.Assert.assertTrue(m, m.startsWith("Le nom du profil FTP"));
            }
        }
    }

    /** Job 3: the loss screen's lot comment dialog writes the comment into the lot (its field had no STOCOMMENT tag), saved with the loss. */
    @Test
    public void theLossScreensLotCommentDialogSavesTheComment() {
        Activity loss = open(R.id.Btn_Home_Loss);
        // The first STOCOMMENT view in the tree belongs to the first lot row, lot 500.
        laidOut(loss).findViewWithTag("STOCOMMENT").performClick();
        // The click asks showDialog(1); Robolectric's showDialog calls the one-argument
        // onCreateDialog, where Android calls onCreateDialog(id, args): that is called here.
        android.app.Dialog comment = ((Act_Out) loss).onCreateDialog(1, null);
        JobStartT3.settle();
        // The dialog is checked only after settle(), so anything it posted during creation has
        // already run.
        assertNotNull(comment);
        EditText et = comment.findViewById(R.id.Et_Comment);
        et.setText("Abîmé");
        // Closing the dialog is what puts the typed text into the lot; the database only sees it
        // after Validate.
        comment.findViewById(R.id.Dialog_Btn_Close).performClick();
        JobStartT3.settle();
        EditText qty = laidOut(loss).findViewWithTag("NewQty");
        qty.requestFocus();
        qty.setText("30");
        // The Done action commits the quantity 30 to the row, and the loss needs a quantity before
        // Validate saves anything, comment included.
        qty.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        JobStartT3.settle();
        noErrorShown();
        shadowOf(loss).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        assertEquals("Abîmé", text("SELECT STOCOMMENT FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
    }

    /** Job 12: on a phone the lot row opens Act_DetailsLot; its priority, date and comment come back into the lot and are saved. */
    @Test
    public void thePhoneLotRowOpensActDetailsLotAndItsEditsAreSaved() {
        Activity counting = open(R.id.Btn_Home_Counting);
        // On a phone the row tagged ROW_CLICK starts Act_DetailsLot for a result with request code
        // 1000, and the test builds that screen itself from the same intent.
        laidOut(counting).findViewWithTag("ROW_CLICK").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(counting).getNextStartedActivityForResult();
        assertEquals(Act_DetailsLot.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1000, started.requestCode);
        Act_DetailsLot details = Robolectric.buildActivity(Act_DetailsLot.class, started.intent).setup().get();
        ((EditText) details.findViewById(R.id.AEditLot_TvPrority)).setText("3");
        ((EditText) details.findViewById(R.id.AEditLot_TvComment)).setText("Fragile");
        details.findViewById(R.id.AEditLot_TvDate).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2027, 2, 10) is 10 March 2027; the lot stores it
        // as 2027-03-10T00:00:00.
        picker.getDatePicker().updateDate(2027, 2, 10);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The date set by the positive button is only shown after the main looper has run.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ScreenCheck.shows(details, "details-lot-phone");
        java.util.ArrayList<View> validate = new java.util.ArrayList<>();
        // Collects every view whose text contains Valider, and the first one found is taken as the
        // screen's validate button.
        details.getWindow().getDecorView().findViewsWithText(validate, "Valider", View.FIND_VIEWS_WITH_TEXT);
        validate.get(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // The result is handed to the counting screen by hand, with the original intent, because
        // Robolectric does not route it back on its own.
        shadowOf(counting).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        JobStartT3.settle();
        // The edits live only in the counting screen's lot until this Validate writes them to
        // LOTSTOCK.
        shadowOf(counting).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        noErrorShown();
        assertEquals("3", text("SELECT STOPRIORITY FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals("Fragile", text("SELECT STOCOMMENT FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals("2027-03-10T00:00:00", text("SELECT STOBEGINDATEAVAILABLE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
    }

    /** Job 1: the date of a lot row, picked in its week picker, is saved with the counting. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    public void theLotRowsDateIsSavedWithTheCounting() {
        Activity counting = open(R.id.Btn_Home_Counting);
        // The cast selects the landscape overload of laidOut, which matches the tablet qualifier;
        // the first AvailableDateWithWeek view is lot 500's.
        laidOut((View) counting.getWindow().getDecorView()).findViewWithTag("AvailableDateWithWeek").performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Same zero-based month: the picked date is 10 March 2027.
        picker.getDatePicker().updateDate(2027, 2, 10);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        shadowOf(counting).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        noErrorShown();
        assertEquals("2027-03-10T00:00:00", text("SELECT STOBEGINDATEAVAILABLE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
    }

    /** Job 1, the search on a tablet: the sector and the site picked in their dialogs filter the list, a column click sorts it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    public void theCountingSearchFiltersBySectorAndSorts() {
        // Culture 200 is moved to sector S02 and site SUD, so each filter below keeps exactly one
        // of the two cultures.
        db.execSQL("UPDATE CULTURE SET CULSECCODE = 'S02', CULSITE = 'SUD' WHERE CULCODE = 200");
        // The DEPOT rows are the sites the site picker lists; NORD is the one picked below.
        db.execSQL("INSERT INTO DEPOT (PARCODEPARAM, PARDESIGNATION) VALUES ('NORD', 'Site nord'), ('SUD', 'Site sud')");
        Act_Base base = loginAndOpen(R.id.Btn_Home_Counting);
        android.widget.TextView results = base.findViewById(R.id.Tv_NbrResults);
        // With no criteria both cultures match: 2 results.
        assertEquals("2 résultat(s)", results.getText().toString());
        base.findViewById(R.id.BtnSearchSector).performClick();
        JobStartT3.settle();
        android.app.Dialog sectors = ShadowDialog.getLatestDialog();
        ((View) tagged(laidOut(sectors.getWindow().getDecorView()), "SECCODE", "S02").getParent()).performClick();
        JobStartT3.settle();
        assertEquals("S02", ((EditText) base.findViewById(R.id.Et_Sector)).getText().toString());
        base.findViewById(R.id.BtnSerachCriterias).performClick();
        JobStartT3.settle();
        // Filtering by S02 leaves only culture 200, which the CULCODE lookup then confirms.
        assertEquals("1 résultat(s)", results.getText().toString());
        assertNotNull(tagged(laidOut(base.getWindow().getDecorView()), "CULCODE", "200"));
        // The fields are cleared so the site filter is not combined with the sector filter.
        base.findViewById(R.id.BtnClearFields).performClick();
        // The site, picked in its dialog among the imported sites
        base.findViewById(R.id.BtnSearchSite).performClick();
        JobStartT3.settle();
        MovementJobTest.pickCode(base, "NORD");
        assertEquals("NORD", ((EditText) base.findViewById(R.id.Et_Site)).getText().toString());
        base.findViewById(R.id.BtnSerachCriterias).performClick();
        JobStartT3.settle();
        // Site NORD now matches only culture 100.
        assertEquals("1 résultat(s)", results.getText().toString());
        assertNotNull(tagged(laidOut(base.getWindow().getDecorView()), "CULCODE", "100"));
        base.findViewById(R.id.BtnClearFields).performClick();
        // Cleared again and searched, so both cultures are back for the sort.
        base.findViewById(R.id.BtnSerachCriterias).performClick();
        JobStartT3.settle();
        // The quantity column: a first click sorts descending (100 before 50), a second ascending.
        android.widget.ListView list = base.findViewById(R.id.lv_Culture_CustomSearch);
        base.findViewById(R.id.Tv_Culture_QteRestante).performClick();
        JobStartT3.settle();
        // findViewWithTag returns the first row: culture 100, quantity 100, after the first click;
        // culture 200, quantity 50, after the second.
        assertEquals("100", ((android.widget.TextView) laidOut(list).findViewWithTag("CULCODE")).getText().toString());
        base.findViewById(R.id.Tv_Culture_QteRestante).performClick();
        JobStartT3.settle();
        assertEquals("200", ((android.widget.TextView) laidOut(list).findViewWithTag("CULCODE")).getText().toString());
    }

    /** Job 1, the lot details on a phone: a criterion from its picker, the priority (its field had no width), the date from the week picker (stored as ISO). */
    @Test
    public void theLotDetailsEditCriteriaPriorityAndDate() {
        // GR is the only criterion of its list.
        db.execSQL("INSERT INTO STOCRITERIA1 (PARCODEPARAM, PARDESIGNATION) VALUES ('GR', 'Gros')");
        Activity counting = open(R.id.Btn_Home_Counting);
        // The first CLICK_DESIGNATION view opens lot 500's details as a LotDetailsFragment inside
        // the counting screen.
        laidOut(counting).findViewWithTag("CLICK_DESIGNATION").performClick();
        JobStartT3.settle();
        androidx.fragment.app.Fragment details = ((androidx.appcompat.app.AppCompatActivity) counting).getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(app.culture.search.LotDetailsFragment.class.hashCode()));
        View form = details.getView();
        ScreenCheck.shows(counting, "lot-details-phone");
        form.findViewWithTag("BtnSearchCriteria1").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(counting).getNextStartedActivityForResult();
        // On a phone the criterion picker is a screen started for a result with request code 1501;
        // the test answers it directly with GR under Extra_SelectValue, without building it.
        assertEquals(1501, picker.requestCode);
        shadowOf(counting).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(counting.getString(R.string.Extra_SelectValue), "GR"));
        EditText priority = form.findViewWithTag("STOPRIORITY");
        priority.requestFocus();
        priority.setText("2");
        // The Done action commits the priority, since setText alone only changes the field.
        priority.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        form.findViewWithTag("CLICK_DATE").performClick();
        android.app.DatePickerDialog week = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        week.getDatePicker().updateDate(2027, 2, 10);
        week.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        // Order matters: the fragment's own validate first puts its edits into the lot, then the
        // screen's Validate writes the lot to the database.
        shadowOf(counting).clickMenuItem(R.id.EditLot_Validate);
        JobStartT3.settle();
        shadowOf(counting).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        noErrorShown();
        assertEquals("GR", text("SELECT STOCRITERIA1 FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals("2", text("SELECT STOPRIORITY FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals("2027-03-10T00:00:00", text("SELECT STOBEGINDATEAVAILABLE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
    }

    /** Job 1, the lot details on a tablet: the criterion comes from its selection dialog. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    public void theLotDetailsOnATabletPickTheCriterionInADialog() {
        // Same criterion row as the phone test, so the tablet dialog lists GR alone.
        db.execSQL("INSERT INTO STOCRITERIA1 (PARCODEPARAM, PARDESIGNATION) VALUES ('GR', 'Gros')");
        Activity counting = open(R.id.Btn_Home_Counting);
        laidOut(counting.getWindow().getDecorView()).findViewWithTag("CLICK_DESIGNATION").performClick();
        JobStartT3.settle();
        androidx.fragment.app.Fragment details = ((androidx.appcompat.app.AppCompatActivity) counting).getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(app.culture.search.LotDetailsFragment.class.hashCode()));
        ScreenCheck.shows(counting, "lot-details-tablet");
        details.getView().findViewWithTag("BtnSearchCriteria1").performClick();
        JobStartT3.settle();
        android.app.Dialog criteria = ShadowDialog.getLatestDialog();
        ((View) tagged(laidOut(criteria.getWindow().getDecorView()), "PARCODEPARAM", "GR").getParent()).performClick();
        JobStartT3.settle();
        shadowOf(counting).clickMenuItem(R.id.EditLot_Validate);
        JobStartT3.settle();
        shadowOf(counting).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        noErrorShown();
        assertEquals("GR", text("SELECT STOCRITERIA1 FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
    }
}
