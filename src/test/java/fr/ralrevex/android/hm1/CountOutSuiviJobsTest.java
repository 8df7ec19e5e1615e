/*
 * Runs the counting, loss, exit and cultural follow-up screens end to end under Robolectric. The
 * @Before step seeds a database with one user, two cultures and two lots on culture 100. Each test
 * logs in through Act_Start and Act_Base, taps a home button, opens a culture row in the search,
 * types quantities into the event screen, validates, and checks LOTSTOCK, LIGEVENEMENT and CULTURE
 * with SQL. Background work from the app's AsyncTasks is captured in a list rather than run at
 * once. idle() alternates between draining the main looper and running that list until both are
 * empty, and every step that starts work is followed by it.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.util.AppUtils;
import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * The counting, loss/exit and cultural follow-up jobs, each from the launcher: login, home menu,
 * culture search, the event screen, validate.
 */
@RunWith(RobolectricTestRunner.class)
public class CountOutSuiviJobsTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void shippedDatabaseWithOneCulture() {
        context = RuntimeEnvironment.getApplication();
        // Granting these permissions up front means the screens run past any permission check on
        // the way to their content.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // From here on, every AsyncTask's background runnable is appended to the background list
        // and runs only when idle() drains it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        db = DataBaseHelper.getDatabase(context);
        // The stored password is the encrypted form of "pw", which login() types in.
        db.execSQL("INSERT INTO SOFTUSER (SOFNAME, SOFPASSWORD) VALUES ('PAUL', ?)", new Object[]{AppUtils.encryptPassword("pw")});
        db.execSQL("INSERT INTO PARAMHM1 (HM1LOGIN, HM1IDTAB) VALUES ('PAUL', 'TAB01')");
        // Ties tablet TAB01 to this device's Android id, so the login accepts PAUL on this device.
        db.execSQL("INSERT INTO DEVICEMOBIL (TMOIDTAB, TMOIDDEVICE) VALUES ('TAB01', ?)", new Object[]{AppUtils.getAndroidId(context)});
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTNBPARUNITE) VALUES (1, 'S1', 'PH1', 1)");
        // Culture 100 starts with quantity 100 and 100 units. The loss and exit test reduces that
        // quantity to 50.
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULIDLOTPROD, CULQTE, CULNBPARUNITE, CULNBUNITE)"
                + " VALUES (100, 0, 'NORD', 'S01', 'Rosier', 1, 100, 1, 100), (200, 0, 'SUD', 'S02', 'Tulipe', 1, 50, 1, 50)");
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSPECIES) VALUES (10, 'Rosier', 'Rosa')");
        // Culture 100 has two lots: 500 (listed first) and 499, empty.
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (500, 10, 100, 100, 0), (499, 10, 100, 0, 0)");
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S01', 'Serre', 'NORD', 1), ('S02', 'Tunnel', 'SUD', 1)");
        // A sync delay other than 0, so that the login goes on to the home menu.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_DataServer_Syncro_key), "3650").commit();
    }

    @After
    public void release() {
        // Resets the executor override so later tests do not keep adding work to this instance's
        // list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /** Background work of the app's tasks, run once the main looper has drawn its next frames. */
    private final java.util.List<Runnable> background = new java.util.ArrayList<>();

    /**
     * Each pass runs 100 ms of the main looper, then runs the background work queued so far. The
     * list is copied and cleared first because a runnable may queue more work, and changing the
     * list while looping over it would throw. The loop ends only when a pass leaves no new work
     * and the main looper is idle.
     */
    private void idle() {
        do {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            java.util.List<Runnable> work = new java.util.ArrayList<>(background);
            background.clear();
            for (Runnable r : work) r.run();
        } while (!background.isEmpty() || !shadowOf(android.os.Looper.getMainLooper()).isIdle());
    }

    /** Act_Start, then the login with PAUL's password: the home menu. */
    private Act_Base login() {
        Activity start = Robolectric.buildActivity(Act_Start.class).setup().get();
        // Act_Start itself shows nothing here. The activity it starts is rebuilt as Act_Base,
        // which holds the login and then the home menu.
        Intent next = shadowOf(start).getNextStartedActivity();
        Act_Base base = Robolectric.buildActivity(Act_Base.class, next).setup().get();
        idle();
        ((EditText) base.findViewById(R.id.EtPwd)).setText("pw");
        base.findViewById(R.id.AHome_BtnConnect).performClick();
        idle();
        return base;
    }

    /** The home button opens the culture search; the culture's row opens the event screen. */
    private Activity openFromHome(Act_Base base, int homeButton, String culture) {
        base.findViewById(homeButton).performClick();
        idle();
        return openRow(base, culture);
    }

    /**
     * The row is located by its CULCODE text. Its click target is found under the TextView's
     * grandparent, and the started activity is built from its own class. This lets one helper open
     * Act_Counting, Act_Out or Act_SuiviCultural.
     */
    private Activity openRow(Act_Base base, String culture) {
        View row = findRowWithText(base.getWindow().getDecorView(), culture);
        assertNotNull(culture + " listed", row);
        ((View) row.getParent().getParent()).findViewWithTag("ROW_CLICK").performClick();
        idle();
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertNotNull(intent);
        Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        idle();
        return screen;
    }

    private static Class<? extends Activity> classOf(Intent i) {
        try {
            // asSubclass fails if the named class is not an Activity. A missing class becomes an
            // AssertionError so that it fails the test.
            return Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View findRowWithText(View v, String text) {
        // contentEquals compares characters, so the match holds whether getText returns a String
        // or a styled CharSequence.
        if (v instanceof android.widget.TextView && "CULCODE".equals(v.getTag()) && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        // A depth-first search that returns the first matching view in child order, or null if
        // there is none.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findRowWithText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private long count(String sql) {
        // longForQuery returns the first column of the first row. The SQL given here selects one
        // number.
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void countingFromTheStart() {
        Act_Base base = login();
        base.findViewById(R.id.Btn_Home_Counting).performClick();
        idle();
        android.widget.TextView results = base.findViewById(R.id.Tv_NbrResults);
        // Both seeded cultures match when no filter is set.
        assertEquals("2 résultat(s)", results.getText().toString());
        // The site filter, picked on a phone in the parameter picker among the imported sites, then searched.
        db.execSQL("INSERT INTO DEPOT (PARCODEPARAM, PARDESIGNATION) VALUES ('NORD', 'Site nord'), ('SUD', 'Site sud')");
        base.findViewById(R.id.BtnSearchSite).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(base).getNextStartedActivityForResult();
        // On a phone the site picker is its own screen. It is built, a code is picked in it, and
        // its result is passed back to the search.
        Act_FragContainer sites = Robolectric.buildActivity(Act_FragContainer.class, picker.intent).setup().get();
        MovementJobTest.pickCode(sites, "SUD");
        shadowOf(base).receiveResult(picker.intent, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
        base.findViewById(R.id.BtnSerachCriterias).performClick();
        idle();
        // Only culture 200 is on site SUD, so one row remains.
        assertEquals("1 résultat(s)", results.getText().toString());
        assertNotNull(findRowWithText(base.getWindow().getDecorView(), "200"));
        base.findViewById(R.id.BtnClearFields).performClick();
        // Clearing the fields and searching again brings both cultures back before the typed
        // filter is tried.
        base.findViewById(R.id.BtnSerachCriterias).performClick();
        idle();
        // The typed filter (the search of the action bar), then the sort on the quantity column.
        android.view.MenuItem searchItem = shadowOf(base).getOptionsMenu().findItem(R.id.FCountSearch_search);
        searchItem.expandActionView();
        android.widget.SearchView search = (android.widget.SearchView) searchItem.getActionView();
        search.setQuery("200", false);
        // The clock moves on two seconds before draining, so work that the query change posts with
        // a delay also runs.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        assertEquals("1 résultat(s)", results.getText().toString());
        search.setQuery("", false);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        base.findViewById(R.id.Tv_Culture_QteRestante).performClick();
        idle();
        // With the query cleared and the quantity sort applied, both cultures are listed again.
        assertEquals("2 résultat(s)", results.getText().toString());
        assertNotNull(findRowWithText(base.getWindow().getDecorView(), "100"));
        Activity screen = openRow(base, "100");
        assertTrue(screen instanceof Act_Counting);
        ScreenCheck.shows(screen, "counting-phone");
        typeLotQuantity(screen, "80");
        // The footer's total follows the counted quantity.
        assertEquals("80", ((android.widget.TextView) screen.findViewById(R.id.FooterCouting).findViewWithTag("Sum_Qty")).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        assertEquals(80, count("SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'C'"));
        // Counting replaces the lot's stock: lot 500 goes from 100 to the counted 80.
        assertEquals(80, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));

        // The lot details from the lot's designation: a comment, validated, then the counting.
        laidOut(screen).findViewWithTag("CLICK_DESIGNATION").performClick();
        idle();
        androidx.fragment.app.Fragment details = ((androidx.appcompat.app.AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(app.culture.search.LotDetailsFragment.class.hashCode()));
        assertNotNull("lot details", details);
        EditText comment = details.getView().findViewById(R.id.Et_Comment);
        comment.requestFocus();
        comment.setText("Taillé");
        shadowOf(screen).clickMenuItem(R.id.EditLot_Validate);
        idle();
        // The lot comment is saved by the counting's own validation, after the details'
        // validation, and only then read from LOTSTOCK.
        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        assertEquals("Taillé", DatabaseUtils.stringForQuery(db, "SELECT STOCOMMENT FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500", null));

        // The add-lot picker (on a phone, a screen of its own) gives an article: a new lot row.
        screen.findViewById(R.id.ACounting_BtnAddLots).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult addLot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Act_FragContainer.class.getName(), addLot.intent.getComponent().getClassName());
        ScreenCheck.shows(Robolectric.buildActivity(Act_FragContainer.class, addLot.intent).setup().get(), "add-lots-phone");
        idle();
        java.util.HashMap<Integer, String> articles = new java.util.HashMap<>();
        articles.put(10, "Rosier Rosa");
        shadowOf(screen).receiveResult(addLot.intent, Activity.RESULT_OK,
                new Intent().putExtra(context.getString(R.string.Extra_AddLot_SelectedArticles), articles));
        idle();
        // Three rows: lots 500 and 499, plus the new lot for article 10.
        assertEquals(3, ((Act_Counting) screen).lotData.getRowCount());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    public void theThreeScreensOnATablet() {
        Act_Base base = login();
        Activity counting = openFromHome(base, R.id.Btn_Home_Counting, "100");
        // assertEquals on the class, not instanceof, so a subclass chosen for the tablet would
        // fail this check.
        assertEquals(Act_Counting.class, counting.getClass());
        ScreenCheck.shows(counting, "counting-tablet");
        shadowOf(counting).clickMenuItem(R.id.ActionBar_ID_Add);
        idle();
        // On a tablet the add action opens a dialog instead of the picker screen used on a phone.
        android.app.Dialog addLots = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ScreenCheck.shows(addLots.getWindow().getDecorView(), "add-lots-tablet");
        addLots.findViewById(R.id.Dialog_Btn_Cancel).performClick();
        idle();
        typeLotQuantity(counting, "90");
        shadowOf(counting).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        // The counted 90 replaces the 100 seeded for lot 500.
        assertEquals(90, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        counting.finish();

        Activity loss = openFromHome(base, R.id.Btn_Home_Loss, "100");
        assertEquals(Act_Out.class, loss.getClass());
        ScreenCheck.shows(loss, "loss-tablet");
        typeLotQuantity(loss, "10");
        shadowOf(loss).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        // The loss of 10 is taken from the 90 just counted, which leaves 80.
        assertEquals(80, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        loss.finish();

        db.execSQL("UPDATE CULTURE SET CULDESIGNATION2 = '', CULDESIGNATION3 = ''");
        Activity suivi = openFromHome(base, R.id.Btn_Home_SuiviCultural, "100");
        assertEquals(Act_SuiviCultural.class, suivi.getClass());
        ScreenCheck.shows(suivi, "cultural-lots-tablet");
        // The cultural follow-up is only validated here. Nothing about its result is checked.
        shadowOf(suivi).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
    }

    @Test
    public void lossAndExitFromTheStart() {
        Act_Base base = login();
        Activity loss = openFromHome(base, R.id.Btn_Home_Loss, "100");
        assertTrue(loss instanceof Act_Out);
        typeLotQuantity(loss, "30");
        shadowOf(loss).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        // A loss is saved as a 'P' event whose loss quantity is the typed 30.
        assertEquals(30, count("SELECT LEVQTEPERTE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'P'"));
        // The loss is taken from the lot's stock: 100 - 30 = 70.
        assertEquals(70, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        loss.finish();

        Activity exit = openFromHome(base, R.id.Btn_Home_Sortie, "100");
        ScreenCheck.shows(exit, "exit-phone");
        typeLotQuantity(exit, "20");
        shadowOf(exit).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        // The exit of 20 takes lot 500 from 70 to 50.
        assertEquals(50, count("SELECT STOSTOCKPHYSIQUE FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500"));
        // The culture's quantity drops by both the loss and the exit: 100 - 30 - 20 = 50.
        assertEquals(50, count("SELECT CULQTE FROM CULTURE WHERE CULCODE = 100"));
    }

    @Test
    public void culturalFollowUpFromTheStart() {
        db.execSQL("INSERT INTO TYPEOPERATIONCULTURE (PARCODEPARAM, PARDESIGNATION) VALUES ('TAI', 'Taille')");
        db.execSQL("UPDATE CULTURE SET CULDESIGNATION2 = '', CULDESIGNATION3 = ''");
        Act_Base base = login();
        Activity screen = openFromHome(base, R.id.Btn_Home_SuiviCultural, "100");
        assertTrue(screen instanceof Act_SuiviCultural);
        ScreenCheck.shows(screen, "cultural-lots-phone");
        // The follow-up type: the picker's answer on a phone.
        screen.getWindow().getDecorView().findViewWithTag("BtnSearchTypeSuivi").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(picker);
        // Here the picker is not built. Its answer, code TAI, is handed straight back as a
        // RESULT_OK intent.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(context.getString(R.string.Extra_SelectValue), "TAI"));
        idle();
        // The survey: two readings (4 and 6) give the quantity per unit their average.
        screen.findViewById(R.id.btn_sondage).performClick();
        idle();
        android.app.Dialog survey = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridView readings = survey.findViewById(R.id.Gv_Sondage_Valeurs);
        readings.performItemClick(null, 3, 3);
        readings.performItemClick(null, 5, 5);
        ScreenCheck.shows(survey.getWindow().getDecorView(), "cultural-survey-phone");
        survey.findViewById(R.id.Dialog_Btn_Valider).performClick();
        assertEquals("5", ((EditText) screen.findViewById(R.id.Et_QutParUnite)).getText().toString());
        // The lots tab: the lot's comment, typed in its dialog.
        laidOut(screen).findViewWithTag("STOCOMMENT").performClick();
        // As in ControlFollowUpJobTest, the comment dialog is built by a direct call for id 1 once
        // the click has asked for it.
        android.app.Dialog comment = ((Act_SuiviCultural) screen).onCreateDialog(1, null);
        idle();
        EditText commentText = comment.findViewById(R.id.Et_Comment);
        commentText.requestFocus();
        commentText.setText("Taillé court");
        comment.findViewById(R.id.Dialog_Btn_Close).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        idle();
        // The follow-up is saved as exactly one 'U' event for culture 100 with the chosen TAI
        // type.
        assertEquals(1, count("SELECT COUNT(*) FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'U' AND LEVTYPEOPCULTURECODE = 'TAI'"));
        assertEquals("Taillé court", DatabaseUtils.stringForQuery(db, "SELECT STOCOMMENT FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500", null));
        // The images tab of the culture loaded again: its add button saves a new event line, then opens its pictures.
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.ViewPager_Suivi)).setCurrentItem(1);
        idle();
        ScreenCheck.shows(screen, "cultural-images-phone");
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        // External storage is reported as mounted before the add button is pressed.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        laidOut(screen).findViewById(R.id.Add_Img_Suivi).performClick();
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.Dialog_Msg_ValidateEventBeforeExit), shadowOf(ask).getMessage().toString());
        // Confirming saves the event line first. Only then is the picture screen started.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Act_Picture.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The lot row's quantity, typed and confirmed with the keyboard's Done. */
    private void typeLotQuantity(Activity screen, String quantity) {
        EditText qty = laidOut(screen).findViewWithTag("NewQty");
        assertNotNull("lot quantity field", qty);
        // The field gets focus before the text changes and the Done action, as when a user taps
        // into it and types.
        qty.requestFocus();
        qty.setText(quantity);
        // The Done action commits the typed quantity to the lot row. Without it, the value would
        // not reach validation.
        qty.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The screen's views laid out, so the lot list has its rows. */
    private static View laidOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // An exact 800x1280 pixel measure and layout makes the lot list create its row views, so
        // tag lookups find them. The same size is used whatever the test's qualifiers are.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1280);
        return root;
    }

}
