/*
 * Runs ExportEventsTask against a local FTP server with one pending counting and one lot picture,
 * then opens what arrived. It expects a timestamped events zip whose windows-1252 CSV carries the
 * event, the count and the picture name, and an images zip holding the picture. It then checks
 * that the task moved the sent rows' flags on.
 */
package app.export;

import app.ftp.FtpTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ExportEventsTaskTest {

    private FtpTestServer ftp;

    /**
     * Stops the server and drops the configuration singleton and the database, so each test starts
     * afresh.
     */
    @After
    public void tearDown() {
        ftp.stop();
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void sendsThePendingEventsAndTheirPicturesThenClearsTheirFlags() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ftp = new FtpTestServer(context);
        // The picture lives in the app's image directory. Its bytes are not a real JPEG, since
        // only its name is checked.
        File picture = new File(AppConfig.getInstance(context).getImageDir(context), "lot.jpg");
        Files.write(picture.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        // A counting of 12 on a new lot of culture 10, with a picture of the lot.
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULDESIGNATION1) VALUES (10, 'Rosier')");
        db.execSQL("INSERT INTO EVENEMENT (EVEIDEVENEMENT, EVETYPE, EVEAUTEUR) VALUES (-1, 'C', 'jean')");
        // LEVVALIDITY starts at 1, and the checks at the end expect it to read 2 after the send.
        db.execSQL("INSERT INTO LIGEVENEMENT (LEVIDLIGEVENEMENT, LEVIDEVENEMENT, LEVCULCODE, LEVTYPE, LEVDATE, LEVVALIDITY, LEVCONSOARECALCULER)"
                + " VALUES (-1, -1, 10, 'C', '2025-02-01 10:00:00', 1, 1)");
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STOCULCODE, STOTEMPNEWLOT) VALUES (-5, 10, 1)");
        db.execSQL("INSERT INTO MVTSTOCK (MVSIDMVTSTOCK, MVSLOTSTOCK, MVSIDLIGEVENEMENT, MVSCOUNTQUANTITY) VALUES (-7, -5, -1, 12)");
        db.execSQL("INSERT INTO IMAGE (IMANOIMAGE, IMADESIGNATION, IMAPATH) VALUES (-3, 'lot', ?)", new Object[]{picture.getAbsolutePath()});
        // The link joins image -3 to lot -5. Its SILISEXPORTED flag starts at 1 and must read 0
        // afterwards.
        db.execSQL("INSERT INTO LOTSTOCKILINK (SILNOLOTSTOCKILINK, SILNOIMAGE, SILIDLOTSTOCK, SILISEXPORTED) VALUES (-4, -3, -5, 1)");

        // The task returns an empty string on success.
        assertEquals("", FtpTestServer.run(new ExportEventsTask(context)));

        // Both zips are on the server under their final names, and the marker is gone.
        String[] events = ftp.file("send/hm1/TAB01/Events").list();
        assertEquals(1, events.length);
        // The expected name is Events_, eight digits, an underscore, six digits and .zip, for
        // example Events_20250201_100000.zip.
        assertTrue(events[0], events[0].matches("Events_\\d{8}_\\d{6}\\.zip"));
        ZipFile eventsZip = new ZipFile(new File(ftp.file("send/hm1/TAB01/Events"), events[0]));
        File csv = Files.createTempDirectory("csv").toFile();
        eventsZip.extractAll(csv.getAbsolutePath());
        // The extracted CSV is decoded as windows-1252.
        String content = new String(Files.readAllBytes(csv.listFiles()[0].toPath()), "windows-1252");
        assertTrue(content, content.contains("LEVTYPE") && content.contains("MVSCOUNTQUANTITY") && content.contains("lot.jpg"));
        String[] images = ftp.file("send/hm1/TAB01/Images").list();
        assertEquals(1, images.length);
        assertEquals("lot.jpg", new ZipFile(new File(ftp.file("send/hm1/TAB01/Images"), images[0])).getFileHeaders().get(0).getFileName());
        // The sorted listing of the tablet folder is compared as text.
        assertEquals("[Events, Images, info.txt]", java.util.Arrays.toString(java.util.Arrays.stream(ftp.file("send/hm1/TAB01").list()).sorted().toArray()));

        db = DataBaseHelper.getDatabase(context);
        // After the send, the line's validity moves from 1 to 2, the temporary new-lot flag from 1
        // to 2 and the picture link's export flag from 1 to 0.
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT LEVVALIDITY FROM LIGEVENEMENT", null));
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT STOTEMPNEWLOT FROM LOTSTOCK", null));
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT SILISEXPORTED FROM LOTSTOCKILINK", null));
    }
}
