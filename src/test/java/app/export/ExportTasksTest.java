/*
 * Runs ExportTask and then DefaultLogExportTask against a local FTP server. It checks the database
 * zip and the logs zip they leave in the tablet folder.
 */
package app.export;

import app.ftp.FtpTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.ftp.FtpHelper;
import app.util.DataBaseHelper;
import app.util.LogWriter;
import base.BaseConfig;

@RunWith(RobolectricTestRunner.class)
public class ExportTasksTest {

    private FtpTestServer ftp;

    @After
    public void tearDown() {
        ftp.stop();
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void sendsTheDatabaseAndTheLogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ftp = new FtpTestServer(context);
        // One error row is logged to the database so that the log export has something to send.
        LogWriter.logToDatabase(context, "Test", "ERROR", "une erreur", "jean");

        // Both tasks take the FTP parameters read by FtpHelper.readParams, and an empty result
        // means success.
        assertEquals("", FtpTestServer.run(new ExportTask(context, FtpHelper.readParams(context, true))));
        assertEquals("", FtpTestServer.run(new DefaultLogExportTask(context, FtpHelper.readParams(context, true))));

        ZipFile database = new ZipFile(ftp.file("send/hm1/TAB01/SqliteDataBase.zip"));
        // The database zip must hold the SQLite file and info.txt.
        assertTrue(database.getFileHeader("SqliteDataBase") != null);
        assertTrue(database.getFileHeader("info.txt") != null);
        ZipFile logs = new ZipFile(ftp.file("send/hm1/TAB01/Logs.zip"));
        // The first entry of the logs zip must start with LOG_.
        assertTrue(logs.getFileHeaders().get(0).getFileName().startsWith("LOG_"));
        // The markers are removed as each upload ends.
        assertFalse(ftp.file("send/hm1/TAB01/File_InProgress_Export.txt").exists());
        assertFalse(ftp.file("send/hm1/TAB01/File_InProgress_Logs.txt").exists());
    }
}
