/*
 * Drives the picture screens under Robolectric from the control follow-up and checks IMAGE rows,
 * link rows and the files on disk. The camera helper writes a real JPEG to the output URI. data
 * seeds the shared two-culture fixture, marks storage as mounted and adds the FLO criterion;
 * release clears the config singleton and the database. openLotPictures keeps the control screen,
 * its intent to the picture screen and the picture controller in fields. Later steps use them to
 * return results to the control screen or to recreate the picture screen. Tablet tests pick the
 * criterion in a dialog; the phone test picks it on a separate screen that returns a result.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.progress.InfoDialog;
import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * From the start through the control follow-up: pictures of the event line and of a
 * lot (the lot row's picture in the lots tab) are taken (the camera writes through the URI it was
 * given) and saved with their links, given a criterion (a dialog on tablets, the choice screen on
 * phones), replaced, deleted; an exported lot picture is shown as such.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureJobTest {

    private SQLiteDatabase db;
    private Act_SuiviControle control;
    /**
     * Kept so the picture screen's result can go back to control with the intent that started it.
     */
    private Intent toPicture;
    /**
     * The controller is kept, not just the activity, so the exported-picture test can recreate the
     * screen.
     */
    private ActivityController<Act_Picture> pictures;

    @Before
    public void data() {
        db = JobStartT3.twoCulturesAndAUser();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db.execSQL("INSERT INTO IMAGECRITERIA01 (PARCODEPARAM, PARDESIGNATION) VALUES ('FLO', 'Floraison')");
    }

    @After
    public void release() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    private long count(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    /** The camera app writes a JPEG where the intent asks and answers OK. */
    private static void camera(Activity picture) throws Exception {
        // Reads the capture intent the picture screen started; its EXTRA_OUTPUT URI is where the
        // screen expects the JPEG.
        Intent capture = shadowOf(picture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 48 bitmap compressed at quality 90 gives a small but valid JPEG for the screen
        // to load.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (OutputStream out = picture.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with a null data intent, as with EXTRA_OUTPUT, so the screen has to read
        // the picture from the URI it gave.
        shadowOf(picture).receiveResult(capture, Activity.RESULT_OK, null);
        JobStartT3.settle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog was ever shown or the latest one is already closed.
        assertTrue("no error dialog", error == null || !error.isShowing());
    }

    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void anEventPictureIsTakenReplacedAndDeleted() throws Exception {
        Intent intent = JobStartT3.openCultureFromHome(R.id.Btn_Home_SuiviControle);
        Act_SuiviControle control = Robolectric.buildActivity(Act_SuiviControle.class, intent).setup().get();
        JobStartT3.settle();
        shadowOf(control).clickMenuItem(R.id.ActionBar_ID_Add_Img);
        JobStartT3.settle();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the dialog that follows Add Image must be pressed before the
        // picture screen is started.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        Intent toPicture = shadowOf(control).getNextStartedActivity();
        assertEquals(Act_Picture.class.getName(), toPicture.getComponent().getClassName());

        Act_Picture picture = Robolectric.buildActivity(Act_Picture.class, toPicture).setup().get();
        JobStartT3.settle();
        camera(picture);
        // Exactly one IMAGE row is linked through LIGEVTILINK to an event line of culture 100, and
        // that link has LILISEXPORTED set to 1.
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE i JOIN LIGEVTILINK l ON l.LILNOIMAGE = i.IMANOIMAGE"
                + " JOIN LIGEVENEMENT e ON e.LEVIDLIGEVENEMENT = l.LILIDLIGEVENEMENT WHERE e.LEVCULCODE = 100 AND l.LILISEXPORTED = 1"));
        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Replace);
        JobStartT3.settle();
        camera(picture);
        // Replacing keeps a single IMAGE row, and its path points to a file that exists.
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE"));
        assertTrue(new File(DatabaseUtils.stringForQuery(db, "SELECT IMAPATH FROM IMAGE", null)).isFile());

        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        // After confirmation, the delete removes both the IMAGE row and its link. The screen then
        // finishes with Extra_Picture_IsModify set to true.
        assertEquals(0, count("SELECT COUNT(*) FROM IMAGE"));
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVTILINK"));
        assertTrue(picture.isFinishing());
        assertTrue(shadowOf(picture).getResultIntent().getBooleanExtra(picture.getString(R.string.Extra_Picture_IsModify), false));
    }

    /** The lot row's picture in the lots tab of the control follow-up opens the lot's pictures. */
    private Act_Picture openLotPictures() throws Exception {
        Intent intent = JobStartT3.openCultureFromHome(R.id.Btn_Home_SuiviControle);
        // Builds whichever control class the intent names, so a default configuration gets
        // Act_SuiviControle_Mobile.
        control = (Act_SuiviControle) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Act_SuiviControle.class), intent).setup().get();
        JobStartT3.settle();
        RecyclerView lots = control.findViewById(R.id.lv_data);
        // Lays out the lots list at 1200 by 700 so its first row exists; that row's IMAPATH view
        // is the picture to tap.
        lots.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        lots.layout(0, 0, 1200, 700);
        lots.getChildAt(0).findViewWithTag("IMAPATH").performClick();
        JobStartT3.settle();
        // The tap raises a dialog, and its positive button leads on to the picture screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        toPicture = shadowOf(control).getNextStartedActivity();
        assertEquals(Act_Picture.class.getName(), toPicture.getComponent().getClassName());
        // The intent carries lot 500 as the origin id, so the pictures opened are that lot's.
        assertEquals(500, toPicture.getIntExtra(control.getString(R.string.Extra_Picture_IdOrigine), 0));
        pictures = Robolectric.buildActivity(Act_Picture.class, toPicture).setup();
        JobStartT3.settle();
        return pictures.get();
    }

    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void lotPicturesAreAddedGivenACriterionReplacedAndDeleted() throws Exception {
        Act_Picture picture = openLotPictures();
        camera(picture);
        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Add);
        JobStartT3.settle();
        camera(picture);
        // Two captures, one on opening and one after Add, give two IMAGE rows linked to lot 500
        // with SILISEXPORTED 1.
        assertEquals(2, count("SELECT COUNT(*) FROM IMAGE i JOIN LOTSTOCKILINK l ON l.SILNOIMAGE = i.IMANOIMAGE WHERE l.SILIDLOTSTOCK = 500 AND l.SILISEXPORTED = 1"));
        ScreenCheck.shows(picture, "picture-tablet");

        picture.findViewById(R.id.ll_LotStockPic).findViewWithTag("BtnSearchCriteria").performClick();
        JobStartT3.settle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.selectionList);
        ScreenCheck.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "criteria-tablet");
        // A measure spec of 0 is UNSPECIFIED with size 0 in both directions. The layout call then
        // gives the list the size it needs for its rows to exist.
        choices.measure(0, 0);
        choices.layout(0, 0, 600, 600);
        choices.getChildAt(0).findViewWithTag("ROW_CLICK").performClick();
        JobStartT3.settle();
        // The picked criterion shows as FLO on screen before Validate writes it to IMAGE.
        assertEquals("FLO", ((TextView) picture.findViewById(R.id.ll_TopGallery).findViewWithTag("IMACRITERIA01")).getText().toString());
        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE WHERE IMACRITERIA01 = 'FLO'"));

        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Replace);
        JobStartT3.settle();
        camera(picture);
        // Replacing the FLO picture still leaves two IMAGE rows. Its new path is kept so the test
        // can check the file is gone after the delete.
        assertEquals(2, count("SELECT COUNT(*) FROM IMAGE"));
        String replaced = DatabaseUtils.stringForQuery(db, "SELECT IMAPATH FROM IMAGE WHERE IMACRITERIA01 = 'FLO'", null);
        assertTrue(new File(replaced).isFile());
        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        // The delete removes one link and the replaced file, while the other picture's file stays
        // on disk.
        assertEquals(1, count("SELECT COUNT(*) FROM LOTSTOCKILINK"));
        assertTrue(new File(DatabaseUtils.stringForQuery(db, "SELECT IMAPATH FROM IMAGE", null)).isFile());
        assertFalse(new File(replaced).exists());

        shadowOf(picture).clickMenuItem(android.R.id.home);
        JobStartT3.settle();
        assertTrue(picture.isFinishing());
        // Delivers the picture screen's result to the control screen with its starting intent;
        // culture 100's event line must then have LEVCONSOARECALCULER set to 1.
        shadowOf(control).receiveResult(toPicture,
                shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        JobStartT3.settle();
        assertEquals(1, count("SELECT LEVCONSOARECALCULER FROM LIGEVENEMENT WHERE LEVCULCODE = 100"));
    }

    /** On a phone the criterion comes from the choice screen (Act_FragContainer) as a result. */
    @Test
    public void aPhoneGivesTheLotPictureItsCriterionThroughTheChoiceScreen() throws Exception {
        Act_Picture picture = openLotPictures();
        // With no qualifiers, the default configuration gives the phone class of the control
        // screen.
        assertEquals(Act_SuiviControle_Mobile.class, control.getClass());
        camera(picture);
        assertEquals(1, count("SELECT COUNT(*) FROM LOTSTOCKILINK WHERE SILIDLOTSTOCK = 500"));
        ScreenCheck.shows(picture, "picture-phone");
        picture.findViewById(R.id.ll_LotStockPic).findViewWithTag("BtnSearchCriteria").performClick();
        // On a phone the criteria button starts the choice screen instead of opening a dialog.
        Intent toChoice = shadowOf(picture).getNextStartedActivity();
        Activity choice = Robolectric.buildActivity(Act_FragContainer.class, toChoice).setup().get();
        JobStartT3.settle();
        ScreenCheck.shows(choice, "criteria-phone");
        ListView choices = choice.findViewById(R.id.selectionList);
        choices.measure(0, 0);
        choices.layout(0, 0, 600, 600);
        choices.getChildAt(0).findViewWithTag("ROW_CLICK").performClick();
        JobStartT3.settle();
        // The choice screen's result is handed back to the picture screen, after which the
        // criterion label reads FLO.
        shadowOf(picture).receiveResult(toChoice, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        assertEquals("FLO", ((TextView) picture.findViewById(R.id.ll_TopGallery).findViewWithTag("IMACRITERIA01")).getText().toString());
        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE WHERE IMACRITERIA01 = 'FLO'"));
    }

    @Test
    public void anExportedLotPictureIsShownAsExportedAndCannotBeReplaced() throws Exception {
        // The picture file lives in the app's external Images folder and carries GPS tags. It is
        // linked to lot 500 with SILISEXPORTED 0 before the screen opens.
        File sent = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Images"), "SENT.jpg");
        sent.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(sent)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(sent.getPath());
        // Degrees, minutes and seconds as rationals: 45°30' N and 4°51' E. These become 45.5
        // (30/60) and 4.85 (51/60) in decimal degrees, positive for north and east.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "45/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "4/1,51/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        db.execSQL("INSERT INTO IMAGE (IMANOIMAGE, IMADESIGNATION, IMAPATH, IMACRITERIA01) VALUES (7, 'SENT', ?, 'FLO')", new Object[]{sent.getPath()});
        db.execSQL("INSERT INTO LOTSTOCKILINK (SILNOLOTSTOCKILINK, SILNOIMAGE, SILIDLOTSTOCK, SILISEXPORTED) VALUES (1, 7, 500, 0)");
        Act_Picture picture = openLotPictures();
        // The name field reads Rosier Rosa, not SENT, the IMADESIGNATION stored for this picture.
        assertEquals("Rosier Rosa", ((TextView) picture.findViewById(R.id.Tv_ImageName)).getText().toString());
        TextView exported = picture.findViewById(R.id.Tv_ExportedImg);
        assertEquals(picture.getString(R.string.LotStockPic_ExportedImg), exported.getText().toString());
        assertTrue(exported.isShown());
        // For this picture Replace is hidden while Add stays visible.
        assertFalse(shadowOf(picture).getOptionsMenu().findItem(R.id.ActionBar_ID_Replace).isVisible());
        assertTrue(shadowOf(picture).getOptionsMenu().findItem(R.id.ActionBar_ID_Add).isVisible());

        // The info icon shows where the picture was taken: north and east are positive
        picture.findViewById(R.id.ImgActionInfo).performClick();
        JobStartT3.settle();
        InfoDialog info = null;
        // Keeps the last InfoDialog fragment; if none was added, info stays null and the next
        // assertion fails.
        for (Fragment f : picture.getSupportFragmentManager().getFragments())
            if (f instanceof InfoDialog) info = (InfoDialog) f;
        assertEquals("45.5 , 4.85", ((TextView) info.getView().findViewById(R.id.coordinates)).getText().toString());
        ScreenCheck.shows(info.getDialog().getWindow().getDecorView(), "picture-info-phone");
        // Recreated by the system, the dialog has no picture and closes
        pictures.recreate();
        JobStartT3.settle();
        for (Fragment f : pictures.get().getSupportFragmentManager().getFragments())
            assertFalse(f instanceof InfoDialog);
    }
}
