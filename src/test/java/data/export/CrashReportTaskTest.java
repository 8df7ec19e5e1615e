/*
 * Runs CrashReportTask end to end against a local GreenMail SMTP server. Preferences point the
 * task at that server, and a Logs.zip placed in the log folder becomes the attachment. After
 * execute, get and a main-looper idle, the listener has an empty result and one message has
 * arrived with the zip as its second part. EMAILHISTORY also records the crash report as SENT, and
 * the zip is gone. tearDown stops the server and resets the singleton and the database.
 */
package data.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTaskTest {

    private GreenMail smtp;

    @After
    public void tearDown() {
        smtp.stop();
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void mailsTheCrashZipAndRecordsItAsSent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server choose a free port, which is read back below for the port
        // preference.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The account matches the sender and password preferences so the task's login succeeds.
        smtp.setUser("hm1@pepiniere.fr", "hm1@pepiniere.fr", "secret");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_sender_email", "hm1@pepiniere.fr")
                .putString("pref_smtp_password", "secret")
                .putString("pref_smtp_host", "127.0.0.1")
                .putString("pref_smtp_port", String.valueOf(smtp.getSmtp().getPort()))
                .putString("pref_smtp_security", "none")
                .commit();
        // The log zip the log export leaves for the report.
        String logDir = AppConfig.getInstance(context).getLogDir(context);
        File zip = new File(logDir, "Logs.zip");
        // Only the bytes "PK" are written; the test checks they arrive unchanged, not that they
        // form a real archive.
        Files.write(zip.toPath(), "PK".getBytes(StandardCharsets.UTF_8));

        CrashReportTask task = new CrashReportTask(context);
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
        // get waits up to 60 seconds for the background work; the result is delivered on the main
        // thread, so the looper is idled afterwards.
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // The test expects an empty string from a successful send.
        assertEquals("", result.get());
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        // The recipient and subject come from the task itself, not from the preferences.
        assertEquals("support-hm1@example.com", received[0].getAllRecipients()[0].toString());
        assertEquals("Erreur application HM1", received[0].getSubject());
        MimeMultipart parts = (MimeMultipart) received[0].getContent();
        assertEquals("Logs.zip", parts.getBodyPart(1).getFileName());
        assertEquals("PK", GreenMailUtil.getBody(parts.getBodyPart(1)));
        assertEquals("SENT", DatabaseUtils.stringForQuery(DataBaseHelper.getDatabase(context),
                "SELECT EMHSTATE FROM EMAILHISTORY WHERE EMHMESSAGETYPE = 'RAPPORT_CRASH'", null));
        // The zip is deleted once it has been sent.
        assertFalse(zip.exists());
    }
}
