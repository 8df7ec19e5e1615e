package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * Issue 8 job 8, from the start through the control follow-up: a picture of the event line is
 * taken (the camera writes through the URI it was given) and saved with its link,
 * replaced, and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureJobTest {

    private SQLiteDatabase db;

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
        Intent capture = shadowOf(picture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = picture.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picture).receiveResult(capture, Activity.RESULT_OK, null);
        JobStartT3.settle();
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
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        Intent toPicture = shadowOf(control).getNextStartedActivity();
        assertEquals(Act_Picture.class.getName(), toPicture.getComponent().getClassName());

        Act_Picture picture = Robolectric.buildActivity(Act_Picture.class, toPicture).setup().get();
        JobStartT3.settle();
        camera(picture);
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE i JOIN LIGEVTILINK l ON l.LILNOIMAGE = i.IMANOIMAGE"
                + " JOIN LIGEVENEMENT e ON e.LEVIDLIGEVENEMENT = l.LILIDLIGEVENEMENT WHERE e.LEVCULCODE = 100"));
        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Replace);
        JobStartT3.settle();
        camera(picture);
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE"));
        assertTrue(new File(DatabaseUtils.stringForQuery(db, "SELECT IMAPATH FROM IMAGE", null)).isFile());

        shadowOf(picture).clickMenuItem(R.id.ActionBar_ID_Delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        assertEquals(0, count("SELECT COUNT(*) FROM IMAGE"));
        assertEquals(0, count("SELECT COUNT(*) FROM LIGEVTILINK"));
        assertTrue(picture.isFinishing());
        assertTrue(shadowOf(picture).getResultIntent().getBooleanExtra(picture.getString(R.string.Extra_Picture_IsModify), false));
    }
}
