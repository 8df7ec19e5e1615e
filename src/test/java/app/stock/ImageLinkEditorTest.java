/*
 * Links pictures through ImageLinkEditor. It posts a picture for a lot and checks the image row
 * and its exported link, then edits the criterion and checks that an unknown code is refused while
 * a known one is kept. Deleting the picture must remove both the image and its link. A second
 * editor then links a picture to an event line through its own link table. The single
 * picture-criteria row inserted in setup is the only valid criterion code.
 */
package app.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;
import user.User;

/** Pictures linked to a lot and to an event line, as the picture screen writes them. */
@RunWith(RobolectricTestRunner.class)
public class ImageLinkEditorTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getDatabase(context);
        AppConfig.getInstance(context).setCurrentUser(new User("PAUL", "", true));
        // 'FL' is the only criterion code that exists, so any other value can be checked for
        // refusal.
        db.execSQL("INSERT INTO IMAGECRITERIA01 (PARCODEPARAM, PARDESIGNATION) VALUES ('FL', 'Floraison')");
    }

    @After
    public void closeDatabase() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * Returns the single number a query yields, such as a COUNT.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void aPictureIsLinkedToALotReplacedAndUnlinked() {
        ImageLinkEditor lotPictures = new ImageLinkEditor(context, 500, true, null, "LOT");
        lotPictures.imageTable.append();
        // A single post stores the image and its LOTSTOCKILINK row for lot 500, flagged as
        // exported.
        assertTrue(lotPictures.imageTable.post());
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE INNER JOIN LOTSTOCKILINK ON IMANOIMAGE = SILNOIMAGE WHERE SILIDLOTSTOCK = 500 AND SILISEXPORTED = 1"));
        // A path ending in .jpg is given to the picture even though no path was set.
        assertTrue(lotPictures.imageTable.getField("IMAPATH").getValue().endsWith(".jpg"));

        lotPictures.imageTable.edit();
        lotPictures.imageTable.getField("IMACRITERIA01").setValue("XX");
        // 'XX' is not in IMAGECRITERIA01, so post returns false.
        assertFalse(lotPictures.imageTable.post());
        lotPictures.imageTable.getField("IMACRITERIA01").setValue("FL");
        assertTrue(lotPictures.imageTable.post());
        // Only the accepted value is stored, not the refused 'XX'.
        assertEquals("FL", DatabaseUtils.stringForQuery(db, "SELECT IMACRITERIA01 FROM IMAGE", null));

        // Deletes the picture together with its lot link, leaving both tables empty.
        lotPictures.imageTable.delete();
        assertEquals(0, count("SELECT COUNT(*) FROM IMAGE"));
        assertEquals(0, count("SELECT COUNT(*) FROM LOTSTOCKILINK"));

        // With false and "EVT", the link goes to LIGEVTILINK for event line -9999998 instead of to
        // a lot.
        ImageLinkEditor eventPictures = new ImageLinkEditor(context, -9999998, false, null, "EVT");
        eventPictures.imageTable.append();
        assertTrue(eventPictures.imageTable.post());
        assertEquals(1, count("SELECT COUNT(*) FROM IMAGE INNER JOIN LIGEVTILINK ON IMANOIMAGE = LILNOIMAGE WHERE LILIDLIGEVENEMENT = -9999998"));
    }
}
