/*
 * Starts an in-process Apache FtpServer on the loopback address, with one writable user whose home
 * is a new temporary directory. It then stores the connection settings in the app's default
 * preferences, so that code under test connects to this server. The constructor must finish before
 * any FTP call, and stop must be called to release the port. The static run helper executes a
 * BackgroundTask, waits for it and drains the main looper, then returns the last value the task's
 * listener received.
 */
package app.ftp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import data.export.BackgroundTask;

/**
 * An FTP server on 127.0.0.1 for the tablet "TAB01", with the app's FTP settings pointing at it,
 * and the run of a task as its screen runs it.
 */
public class FtpTestServer {

    /**
     * Root of the user's FTP tree, so any path the client writes resolves under this directory.
     */
    public final File home;
    private final FtpServer server;

    public FtpTestServer(Context context) throws Exception {
        // A new temporary directory for each instance, so files from one test never show up in
        // another.
        home = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, and the real port is read back when the
        // preferences are written.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tablette");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission, uploads and folder creation by the client would be refused.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Created after start, and only the get branch is prepared, while the send folder is left
        // for the client to create.
        new File(home, "get/hm1/TAB01").mkdirs();

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_ftp_name", "TAB01")
                .putString("pref_ftp_host", "127.0.0.1")
                .putString("pref_ftp_user", "tablette")
                .putString("pref_ftp_password", "secret")
                .putString("pref_ftp_port", String.valueOf(factory.getListener("default").getPort()))
                .commit();
    }

    /**
     * Resolves a path relative to the FTP home, for example file("send/hm1/TAB01").
     */
    public File file(String path) {
        return new File(home, path);
    }

    public void stop() {
        server.stop();
    }

    /** Executes the task and returns the result its listener receives. */
    public static String run(BackgroundTask task) throws Exception {
        // The listener is an anonymous class, so the result is kept in a final holder it can set.
        AtomicReference<String> result = new AtomicReference<>();
        task.setListener(new BackgroundTask.ProgressListener() {
            public void onTaskStarted() {
            }

            public void onProgress(String... values) {
            }

            public void onResult(String value) {
                result.set(value);
            }
        });
        task.execute();
        // Blocks for up to 60 seconds, and a slower task throws instead of hanging the test.
        task.get(60, TimeUnit.SECONDS);
        // Runs everything queued on the main looper, so a listener callback posted there fires
        // before the result is read, and returns null if onResult never ran.
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }
}
