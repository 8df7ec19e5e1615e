package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpHelperTest {

    private FtpServer server;
    private File home;
    private Context context;

    @Before
    public void startServerAndSaveSettings() throws Exception {
        home = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tablette");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();

        // The keys and the meaning of each value as the parameters screen saves them.
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_ftp_name", "TAB01")
                .putString("pref_ftp_host", "127.0.0.1")
                .putString("pref_ftp_user", "tablette")
                .putString("pref_ftp_password", "secret")
                .putString("pref_ftp_port", String.valueOf(factory.getListener("default").getPort()))
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readsTheSettingsChecksTheConnectionAndUploadsTheTestFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(FtpHelper.FtpCheckResult.SENDFTP_OK, FtpHelper.checkFtpStatus(context));

        String local = context.getExternalFilesDir("test").getAbsolutePath() + "/";
        assertTrue(FtpHelper.sendFile(context, local, "TestFtp.txt", FtpHelper.readParams(context, true)));

        // The test file is sent into the tablet's folder, then removed as the upload ends.
        assertTrue(new File(home, "send/hm1/TAB01").isDirectory());
        assertFalse(new File(home, "send/hm1/TAB01/TestFtp.txt").exists());
    }

    @Test
    public void aWrongPasswordFailsAndSaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_ftp_password", "faux").commit();
        try {
            FtpHelper.sendFile(context, context.getFilesDir() + "/", "TestFtp.txt", FtpHelper.readParams(context, true));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Paramètres FTP incorrects"));
        }
    }

    @Test
    public void missingSettingsAreReported() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_ftp_name").commit();
        assertEquals(FtpHelper.FtpCheckResult.SENDFTP_FtpParamsError, FtpHelper.checkFtpStatus(context));
    }
}
