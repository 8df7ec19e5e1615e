/*
 * Drives the movement screen end to end under Robolectric, on tablet and phone configurations, and
 * checks the CULTURE, LOTSTOCK and LIGEVENEMENT rows each move writes. Each test opens the screen
 * through JobStartT3's home path. It then uses the helpers here to pick a sector, type a quantity,
 * validate and swipe; every helper ends with JobStartT3.settle before the next assertion. data
 * adds an empty lot to the shared two-culture fixture. release resets the config singleton and the
 * database between tests.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.progress.FilterableSelectionDialog;
import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * From the start: the login, the movement button and a row of the culture search
 * open the movement screen on the first of the two cultures; part or all of a culture is moved to
 * the sector picked in the sector picker, and a swipe shows the next culture.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementJobTest {

    @Before
    public void data() {
        // A second, empty lot in culture 100, listed after lot 500.
        JobStartT3.twoCulturesAndAUser().execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (499, 10, 100, 0, 0)");
    }

    @After
    public void release() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    static void swipeLeft(android.app.Activity activity) {
        long t = SystemClock.uptimeMillis();
        // Down at x=800 and up at x=200 on the same row, 50 ms apart, make a 600-pixel leftward
        // fling. The tests expect it to bring the next culture.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        JobStartT3.settle();
    }

    private static Act_Movement open(Intent intent, Class<? extends Act_Movement> screen) {
        // Checks that the home path chose the expected class, tablet or phone variant, before
        // building that class from the same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Act_Movement movement = Robolectric.buildActivity(screen, intent).setup().get();
        JobStartT3.settle();
        // Every test starts on the first of the two cultures.
        assertTrue(movement.getTitle().toString().endsWith("1 / 2"));
        return movement;
    }

    /** The lot row's moved quantity, typed and confirmed with the keyboard's Done, then Validate. */
    private static void moveAndValidate(Activity screen, String quantity) {
        typeQuantity(screen, quantity);
        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
    }

    private static void typeQuantity(Activity screen, String quantity) {
        View root = screen.getWindow().getDecorView();
        // Measures and lays out the whole window at 800 by 1280, so the lot row's quantity field
        // exists and can be found by its tag.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1280);
        EditText qty = root.findViewWithTag("NewQty");
        qty.requestFocus();
        qty.setText(quantity);
        // Fires IME Done the way the keyboard would, so the screen's editor-action handling runs
        // before Validate.
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        JobStartT3.settle();
    }

    /** Picks the row of the code in the selection list (the tablet's dialog, the phone's own screen). */
    public static void pickCode(FragmentActivity host, String code) {
        FilterableSelectionDialog picker = null;
        // Keeps the last FilterableSelectionDialog among the host's fragments. The host is the
        // movement screen on a tablet and the picker screen on a phone.
        for (Fragment f : host.getSupportFragmentManager().getFragments())
            if (f instanceof FilterableSelectionDialog) picker = (FilterableSelectionDialog) f;
        ((SearchView) picker.getView().findViewById(R.id.searchView)).setQuery(code, false);
        JobStartT3.settle();
        ListView list = picker.getView().findViewById(R.id.selectionList);
        // Gives the list a size so its first row view exists for the click.
        list.layout(0, 0, 800, 800);
        list.getChildAt(0).performClick();
        JobStartT3.settle();
    }

    private static long query(String sql) {
        return DatabaseUtils.longForQuery(DataBaseHelper.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()), sql, null);
    }

    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void aTabletMovesPartOfACultureThenAllOfTheNext() {
        Act_Movement movement = open(JobStartT3.openCultureFromHome(R.id.Btn_Home_Movement), Act_Movement.class);
        ScreenCheck.shows(movement, "movement-tablet");
        movement.getWindow().getDecorView().findViewWithTag("BtnSearchSector").performClick();
        JobStartT3.settle();
        pickCode(movement, "S02");
        moveAndValidate(movement, "30");
        // Part: a new culture of 30 in S02 with a new lot of 30; the source keeps 70.
        assertEquals(70, query("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
        assertEquals(30, query("SELECT CULQTE FROM CULTURE WHERE CULSECCODE = 'S02' AND CULCODE <> 100"));
        assertEquals(70, query("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        assertEquals(30, query("SELECT L.STOSTOCKPHYSIQUE FROM LOTSTOCK L JOIN CULTURE C ON C.CULCODE = L.STOCULCODE WHERE C.CULSECCODE = 'S02'"));
        // A single displacement line of type D records origin culture 100, quantity 30 and target
        // sector S02.
        assertEquals(1, query("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVTYPE = 'D' AND LEVCULORIGINE = 100 AND LEVQUANTITE = 30 AND LEVSECCODE = 'S02'"));

        swipeLeft(movement);
        assertTrue(movement.getTitle().toString().endsWith("2 / 2"));
        // The screen's culture table now holds culture 200, the second one.
        assertEquals(200, movement.countingData.cultureTable.getField("CULCODE").getInt());
        // All: the validated sector is kept for the next culture, which moves to it whole.
        assertEquals("S02", ((EditText) movement.findViewById(R.id.Et_Sector)).getText().toString());
        // 50 is the whole of culture 200, so the culture itself moves to S02 instead of splitting,
        // and its event line keeps S01 as origin sector.
        moveAndValidate(movement, "50");
        assertEquals(1, query("SELECT COUNT(*) FROM CULTURE WHERE CULCODE = 200 AND CULSECCODE = 'S02' AND CULQTE = 50"));
        assertEquals(1, query("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVTYPE = 'D' AND LEVCULCODE = 200 AND LEVSECORIGIN = 'S01'"));
    }

    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void cancellingTheExitDialogKeepsThePlaceForTheNextSwipe() {
        Act_Movement movement = open(JobStartT3.openCultureFromHome(R.id.Btn_Home_Movement), Act_Movement.class);
        typeQuantity(movement, "30");

        // Back with the quantity unsaved, then Cancel: the next swipe goes to the second culture
        movement.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        // On this exit dialog the positive button is the Cancel named in the comment above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        swipeLeft(movement);
        // The quantity is still unsaved, so the swipe raises another dialog. Its neutral button
        // lets the screen go on to culture 200.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        JobStartT3.settle();

        assertTrue(movement.getTitle().toString().endsWith("2 / 2"));
        assertEquals(200, movement.countingData.cultureTable.getField("CULCODE").getInt());
    }

    @Test
    public void aPhonePicksTheSectorOnItsOwnScreenMovesAllAndSwipes() {
        Act_Movement movement = open(JobStartT3.openCultureFromHome(R.id.Btn_Home_Movement), Act_Movement_Mobile.class);
        ScreenCheck.shows(movement, "movement-phone");
        movement.getWindow().getDecorView().findViewWithTag("BtnSearchSector").performClick();
        // On a phone the sector button starts a picker screen for a result instead of showing a
        // dialog; the test builds that screen from the captured intent.
        ShadowActivity.IntentForResult forPicker = shadowOf(movement).getNextStartedActivityForResult();
        Act_FragContainer picker = Robolectric.buildActivity(Act_FragContainer.class, forPicker.intent).setup().get();
        JobStartT3.settle();
        pickCode(picker, "S02");
        // Returns the picker's result code and intent to the movement screen, as the system would
        // when the picker finishes.
        shadowOf(movement).receiveResult(forPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JobStartT3.settle();
        // 100 is the whole of culture 100, so the culture itself moves to S02 rather than
        // splitting.
        moveAndValidate(movement, "100");
        assertEquals(1, query("SELECT COUNT(*) FROM CULTURE WHERE CULCODE = 100 AND CULSECCODE = 'S02' AND CULQTE = 100"));

        swipeLeft(movement);
        assertTrue(movement.getTitle().toString().endsWith("2 / 2"));
    }
}
