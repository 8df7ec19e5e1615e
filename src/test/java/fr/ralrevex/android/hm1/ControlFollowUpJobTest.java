/*
 * Drives the control follow-up screen (Act_SuiviControle, or Act_SuiviControle_Mobile on a phone)
 * from the home button. It does this with Robolectric on a database built by JobStartT3 and
 * extended with a pending event 700 on culture 100, a lot, and a picture linked to that event.
 * Both tests share lotsCommentAndImages for the lots and images tabs, then type a quantity,
 * validate through the action bar, and read the saved values back with SQL. The @After step clears
 * the static configuration and the database helper so each test gets its own data.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * From the start: the control follow-up button and a row of the culture search open
 * the control follow-up screen on a pending event with a picture; the lots tab lists the lot, its
 * comment dialog edits the lot's comment, the images tab shows the event's picture, the survey
 * dialog gives the plants per unit, and the validated event records the counted quantity
 * (per unit x units).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFollowUpJobTest {

    @Before
    public void data() {
        // Event 700 is a 'V' line on culture 100 with 1 per unit and 100 units. These are the
        // starting values the two tests change.
        SQLiteDatabase db = JobStartT3.twoCulturesAndAUser();
        db.execSQL("INSERT INTO LIGEVENEMENT (LEVIDLIGEVENEMENT, LEVCULCODE, LEVTYPE, LEVVALIDITY, LEVQUANTITE, LEVQTEPARUNITE, LEVNBRUNIT)"
                + " VALUES (700, 100, 'V', 3, 100, 1, 100)");
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (499, 10, 100, 30, 0)");
        db.execSQL("UPDATE CULTURE SET CULDESIGNATION2 = '', CULDESIGNATION3 = ''");
        db.execSQL("INSERT INTO IMAGE (IMANOIMAGE, IMADESIGNATION, IMAPATH) VALUES (1, 'Rosier', 'rosier.jpg')");
        // This link row ties image 1 to event 700, which is why the images tab lists exactly one
        // entry.
        db.execSQL("INSERT INTO LIGEVTILINK (LILNOLIGEVTILINK, LILNOIMAGE, LILIDLIGEVENEMENT) VALUES (1, 1, 700)");
    }

    /** The lots tab's row (its comment opens the comment dialog), then the images tab. */
    private static void lotsCommentAndImages(Act_SuiviControle screen) {
        // The screenshot name follows the device class that the test's qualifiers give, so both
        // tests can share this helper.
        String size = app.util.OrientationLock.isTablet(screen) ? "tablet" : "phone";
        ScreenCheck.shows(screen, "control-lots-" + size);
        View root = screen.getWindow().getDecorView();
        assertTrue(((TextView) root.findViewWithTag("DESIGNATION")).getText().toString().startsWith("Rosier"));
        root.findViewWithTag("STOCOMMENT").performClick();
        // The tap asks for managed dialog 1; Robolectric's showDialog calls only the one-argument
        // onCreateDialog, so the dialog is built here as the platform's showDialog(id) would.
        assertEquals(Integer.valueOf(1), shadowOf(screen).getLastShownDialogId());
        // The dialog is created here, after the shadow has recorded which id was asked for, and
        // the edits below go to this instance.
        Dialog comment = screen.onCreateDialog(1, null);
        JobStartT3.settle();
        EditText text = comment.findViewById(R.id.Et_Comment);
        text.requestFocus();
        text.setText("Taillé");
        comment.findViewById(R.id.Dialog_Btn_Close).performClick();
        JobStartT3.settle();
        // Closing the dialog writes the typed comment into the screen's in-memory stock table. The
        // tests check the database only after validation.
        assertEquals("Taillé", screen.dataBase.stockTable.getField("STOCOMMENT").asString());

        ((ViewPager) screen.findViewById(R.id.ViewPager_Suivi)).setCurrentItem(1);
        JobStartT3.settle();
        // After settling, the main looper gets one more second so that work posted with a delay by
        // the page change has run before the adapter is counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ScreenCheck.shows(screen, "control-images-" + size);
        assertEquals(1, ((AdapterView<?>) screen.currentFragment.getView().findViewById(R.id.lv_Img_event)).getAdapter().getCount());
        ((ViewPager) screen.findViewById(R.id.ViewPager_Suivi)).setCurrentItem(0);
        JobStartT3.settle();
    }

    @After
    public void release() {
        // BaseConfig.instance is static, so it is reset here. Otherwise the next test would start
        // with this test's configuration.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * These qualifiers give a landscape 1280x800 dp screen. The home button then routes to
     * Act_SuiviControle and not to the mobile class.
     */
    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void aTabletRecordsTheSurveyedQuantityOfTheCulture() {
        Intent intent = JobStartT3.openCultureFromHome(R.id.Btn_Home_SuiviControle);
        assertEquals(Act_SuiviControle.class.getName(), intent.getComponent().getClassName());
        Act_SuiviControle screen = Robolectric.buildActivity(Act_SuiviControle.class, intent).setup().get();
        JobStartT3.settle();
        // Two cultures come from the search, and this screen opened on the first of them.
        assertTrue(screen.getTitle().toString().endsWith("1 / 2"));
        lotsCommentAndImages(screen);

        screen.findViewById(R.id.btn_sondage).performClick();
        Dialog survey = ShadowDialog.getLatestDialog();
        GridView values = survey.findViewById(R.id.Gv_Sondage_Valeurs);
        // Grid positions 9 and 11 are readings 10 and 12, just as positions 3 and 5 are readings 4
        // and 6 in the cultural test. Their average, 11, becomes the quantity per unit.
        values.performItemClick(null, 9, 9);
        values.performItemClick(null, 11, 11);
        ScreenCheck.shows(survey.getWindow().getDecorView(), "control-survey-tablet");
        survey.findViewById(R.id.Dialog_Btn_Valider).performClick();
        EditText perUnit = screen.findViewById(R.id.Et_QutParUnite);
        assertEquals("11", perUnit.getText().toString());
        // The per-unit value is committed when its field loses focus, so this focus change is
        // called by hand before validating.
        perUnit.getOnFocusChangeListener().onFocusChange(perUnit, false);

        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();

        assertEquals(screen.getString(R.string.Counting_toast_validateData), ShadowToast.getTextOfLatestToast());
        // The saved quantity is 11 per unit times the event's 100 units, which gives 1100.
        assertEquals(1100, DatabaseUtils.longForQuery(DataBaseHelper.getDatabase(screen),
                "SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'V' AND LEVQTEPARUNITE = 11", null));
        // The comment typed in the lots tab ends up on lot 500, not on lot 499, which this test
        // inserts.
        assertEquals("Taillé", DatabaseUtils.stringForQuery(DataBaseHelper.getDatabase(screen),
                "SELECT STOCOMMENT FROM LOTSTOCK WHERE STOIDLOTSTOCK = 500", null));
    }

    @Test
    public void aPhoneShowsTheLotsAndImagesValidatesAndSwipes() {
        // The TAI operation type must exist before the screen opens, so that the picker can offer
        // it.
        DataBaseHelper.getDatabase(RuntimeEnvironment.getApplication()).execSQL("INSERT INTO TYPEOPERATIONCULTURE (PARCODEPARAM, PARDESIGNATION) VALUES ('TAI', 'Taille')");
        Intent intent = JobStartT3.openCultureFromHome(R.id.Btn_Home_SuiviControle);
        // With default qualifiers the home button starts the mobile subclass, which is then built
        // as the screen.
        assertEquals(Act_SuiviControle_Mobile.class.getName(), intent.getComponent().getClassName());
        Act_SuiviControle screen = Robolectric.buildActivity(Act_SuiviControle_Mobile.class, intent).setup().get();
        JobStartT3.settle();
        assertTrue(screen.getTitle().toString().endsWith("1 / 2"));
        lotsCommentAndImages(screen);

        // The follow-up type, picked on the phone's own selection screen.
        screen.getWindow().getDecorView().findViewWithTag("BtnSearchTypeSuivi").performClick();
        ShadowActivity.IntentForResult forPicker = shadowOf(screen).getNextStartedActivityForResult();
        Act_FragContainer picker = Robolectric.buildActivity(Act_FragContainer.class, forPicker.intent).setup().get();
        JobStartT3.settle();
        MovementJobTest.pickCode(picker, "TAI");
        // The picker's own result code and intent are handed back to the follow-up screen, as the
        // platform would after the picker finishes.
        shadowOf(screen).receiveResult(forPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JobStartT3.settle();

        EditText units = screen.getWindow().getDecorView().findViewWithTag("NbreUnite");
        units.setText("80");
        // The unit count, like the per-unit value, is taken only when the field loses focus.
        units.getOnFocusChangeListener().onFocusChange(units, false);
        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        assertEquals(screen.getString(R.string.Counting_toast_validateData), ShadowToast.getTextOfLatestToast());
        // With 1 per unit left from setup and 80 units, the quantity is 80. The event keeps id 700
        // and now carries the chosen TAI type.
        assertEquals(80, DatabaseUtils.longForQuery(DataBaseHelper.getDatabase(screen),
                "SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVIDLIGEVENEMENT = 700 AND LEVTYPEOPCULTURECODE = 'TAI'", null));

        // A left swipe moves to the second culture of the search, as the title's "2 / 2" shows.
        MovementJobTest.swipeLeft(screen);
        assertTrue(screen.getTitle().toString().endsWith("2 / 2"));
    }
}
