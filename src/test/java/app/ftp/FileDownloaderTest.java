/*
 * Drives FileDownloader against a local FTP server. It connects, uploads under a temporary name
 * and renames, checks existence and modification time, downloads a copy and has openFolder remove
 * the file. A wrong password must fail to connect.
 */
package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private FtpTestServer server;
    private File home;
    private String port;

    @Before
    public void startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new FtpTestServer(context);
        home = server.home;
        // The port is read from the default shared preferences under pref_ftp_port.
        port = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_ftp_port", "");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private FileDownloader connect(String password) throws Exception {
        // The request holds the host, the port, the user and the password in this order.
        DownloadRequest request = new DownloadRequest("test", "127.0.0.1", "tablette", password,
                port, false, false, "", "", "", "", "");
        request.setFollowRedirects(true);
        FileDownloader client = new FileDownloader();
        client.configure(request, RuntimeEnvironment.getApplication());
        return client;
    }

    @Test
    public void uploadsListsDownloadsAndDeletesAFile() throws Exception {
        File local = Files.createTempFile("events", ".zip").toFile();
        Files.write(local.toPath(), "EVENEMENT".getBytes(StandardCharsets.UTF_8));
        FileDownloader client = connect("secret");
        assertTrue(client.isConnected());

        FileUtils.loadOrFail(RuntimeEnvironment.getApplication(), client, "/export");
        // The file goes up as events.tmp and is then renamed to events.zip, which the server home
        // then shows under export.
        client.uploadFile(local.getAbsolutePath(), "events.tmp", "/export");
        client.renameFile("events.tmp", "events.zip", "");
        assertEquals("EVENEMENT", new String(Files.readAllBytes(new File(home, "export/events.zip").toPath()), StandardCharsets.UTF_8));
        assertTrue(client.exists("events.zip", "/export"));
        // After the rename, no events.tmp remains.
        assertFalse(client.exists("events.tmp", ""));
        assertFalse(client.getModifiedTime("events.zip").isEmpty());

        File dest = Files.createTempDirectory("dl").toFile();
        client.downloadFile("events.zip", dest.getAbsolutePath(), "copy.zip");
        assertEquals("EVENEMENT", new String(Files.readAllBytes(new File(dest, "copy.zip").toPath()), StandardCharsets.UTF_8));

        // After openFolder with this name and folder, no events.zip is left in the server home.
        client.openFolder("events.zip", "/export");
        assertFalse(new File(home, "export/events.zip").exists());
    }

    @Test(expected = Exception.class)
    public void aWrongPasswordIsRefused() throws Exception {
        // Any exception raised while connecting with the password faux passes the test.
        connect("faux");
    }
}
