/*
 * Checks that the FTP helper can read the saved FTP settings, validate them against a live local
 * server and upload a file. It also checks that a wrong password or a missing setting is reported.
 * Each test gets a fresh server and freshly written settings from FtpTestServer, and the server is
 * stopped after every test, so later tests can safely overwrite or remove preferences.
 */
package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FtpHelperTest {

    private FtpTestServer server;
    private File home;
    private Context context;

    @Before
    public void startServerAndSaveSettings() throws Exception {
        // The server saves the app's FTP settings as the parameters screen does.
        context = RuntimeEnvironment.getApplication();
        // Constructing the server also starts it and writes the tablet name, host, user, password
        // and port into the default shared preferences, so every FtpHelper call below reads values
        // that match this server.
        server = new FtpTestServer(context);
        // Kept so assertions can look at what the upload left on the server's disk.
        home = server.home;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readsTheSettingsChecksTheConnectionAndUploadsTheTestFile() throws Exception {
        // The shadow storage state is set to mounted before the check, so the external files
        // directory used below counts as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(FtpHelper.FtpCheckResult.SENDFTP_OK, FtpHelper.checkFtpStatus(context));

        // The trailing slash matters because the file name is passed separately to sendFile.
        String local = context.getExternalFilesDir("test").getAbsolutePath() + "/";
        assertTrue(FtpHelper.sendFile(context, local, "TestFtp.txt", FtpHelper.readParams(context, true)));

        // The test file is sent into the tablet's folder, then removed as the upload ends.
        assertTrue(new File(home, "send/hm1/TAB01").isDirectory());
        // The folder must exist while the file must not, so the upload reached the tablet's folder
        // and the file was removed afterwards.
        assertFalse(new File(home, "send/hm1/TAB01/TestFtp.txt").exists());
    }

    @Test
    public void aWrongPasswordFailsAndSaysSo() throws Exception {
        // The server only knows the password "secret", so the login is refused.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_ftp_password", "faux").commit();
        try {
            FtpHelper.sendFile(context, context.getFilesDir() + "/", "TestFtp.txt", FtpHelper.readParams(context, true));
            // Reached only if sendFile returns instead of throwing, which makes the test fail.
            fail();
        } catch (Exception e) {
            // The message is passed as the assertion text so that a different error is shown when
            // the prefix does not match.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Paramètres FTP incorrects"));
        }
    }

    @Test
    public void missingSettingsAreReported() {
        // Only the tablet name is removed, while host, user, password and port stay valid, so the
        // parameters error comes from that one missing key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_ftp_name").commit();
        assertEquals(FtpHelper.FtpCheckResult.SENDFTP_FtpParamsError, FtpHelper.checkFtpStatus(context));
    }
}
