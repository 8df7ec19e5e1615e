/*
 * An uncaught exception on any thread should start the crash screen, with the throwable as an
 * extra, and then kill the process. The test starts that screen again as a fresh process would,
 * checks that it logs the crash, runs the report and finds Logs.zip both on the FTP server and in
 * one received e-mail. The maintenance tests reach the management screen through the package's
 * launcher entries and log in with the day's password. They then press each button, following a
 * started task screen on phones or a task dialog on tablets. Each test gets mounted external
 * storage, the shared user and culture fixture and a new FTP server, and tear-down clears the
 * singletons so no state reaches the next test.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import app.ftp.FtpTestServer;
import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * An uncaught crash opens the crash screen, which records it, sends the report by
 * FTP and e-mail and returns to the start; the maintenance screen, a second launcher entry behind
 * its daily login, resets the preferences, sends the logs and the database, opens the SQL console.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAndMaintenanceJobTest {

    private Context context;
    private FtpTestServer ftp;
    /**
     * Only the crash test starts an SMTP server, so this stays null elsewhere, which is why
     * tear-down checks it before stopping.
     */
    private GreenMail smtp;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted first, before the fixture and the FTP server are
        // created, so code run later in the test finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // Reuses another test's fixture to seed the users and the single culture that the login
        // and the sends work from.
        new StartJobsTest().usersAndOneCulture();
        // The FTP server keeps uploads under paths such as send/hm1/TAB01, which the assertions
        // read back through ftp.file.
        ftp = new FtpTestServer(context);
    }

    @After
    public void tearDown() {
        // The task dialogs are closed, which frees their process-wide task slots
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) shown.dismiss();
        ftp.stop();
        if (smtp != null) smtp.stop();
        // Clearing the config singleton and releasing the database helper makes the next test
        // build both again instead of reusing this test's state.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void anUncaughtCrashIsRecordedReportedByFtpAndMailThenTheAppStartsAgain() throws Exception {
        // Port 0 lets GreenMail pick a free port; the real port is read back from
        // getSmtp().getPort() when the settings are typed.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The login and password match the sender address and SMTP password typed below, so the
        // app's authenticated send is accepted.
        smtp.setUser("hm1@pepiniere.fr", "hm1@pepiniere.fr", "secret");
        Act_Base base = StartJobsTest.startLoggedIn();
        // The login's synchronisation ends (the server has no data for the tablet) and is closed
        Dialog sync = ShadowDialog.getLatestDialog();
        // The synchronisation is run to its end before its dialog is cancelled, so none of its
        // work is still pending when the crash is raised.
        JobStartT3.settle();
        sync.cancel();
        // The e-mail settings, typed in the parameters screen
        Act_Params params = SettingsJobsTest.openFromMenu(base, R.id.FCountSearch_Settings, Act_Params.class);
        SettingsJobsTest.type(params, R.string.pref_sender_email, "hm1@pepiniere.fr");
        SettingsJobsTest.type(params, R.string.pref_smtp_host, "127.0.0.1");
        SettingsJobsTest.type(params, R.string.pref_smtp_port, String.valueOf(smtp.getSmtp().getPort()));
        SettingsJobsTest.type(params, R.string.pref_smtp_password, "secret");
        // No transport security is chosen, since the local GreenMail server listens on plain SMTP.
        SettingsJobsTest.choose(params, R.string.pref_smtp_security, context.getString(R.string.security_none));

        // The exception is thrown on a separate thread so it reaches the app's uncaught-exception
        // handler instead of failing the test; join waits until that handler has run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // The handler must have started the crash screen from the base activity, with the
        // throwable as a serializable extra keyed by intent_crash.
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertEquals(Act_Crash.class.getName(), intent.getComponent().getClassName());
        assertEquals("boom", ((Throwable) intent.getSerializableExtra(context.getString(R.string.intent_crash))).getMessage());
        // After starting the crash screen the handler kills its own process, which the shadow
        // records instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The crash screen starts in a new process
        BaseConfig.instance = null;
        // Dropping the singletons here mirrors a new process, so the crash screen must rebuild its
        // config and database from scratch.
        DataBaseHelper.release();
        Act_Crash crash = Robolectric.buildActivity(Act_Crash.class, intent).setup().get();
        // The last entry logged under this tag must carry the original throwable, which shows the
        // crash screen recorded it while starting.
        ShadowLog.LogItem recorded = ShadowLog.getLogsForTag("Crashlytics").get(ShadowLog.getLogsForTag("Crashlytics").size() - 1);
        assertEquals("boom", recorded.throwable.getMessage());

        // Accepting the crash screen's alert starts the report, and idling the looper lets the
        // report dialog appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog report = ShadowDialog.getLatestDialog();
        TextView end = report.findViewById(R.id.endTimeText);
        // settle runs the FTP and e-mail sends to completion before the status text is read.
        JobStartT3.settle();
        assertEquals(context.getString(R.string.Synchronize_SendDataComplete),
                ((TextView) report.findViewById(R.id.statusText)).getText().toString());
        assertTrue(ftp.file("send/hm1/TAB01/Logs.zip").exists());
        ScreenCheck.shows(report.getWindow().getDecorView(), "crash-report-phone");
        // Exactly one message must arrive, and its body part at index 1 must carry Logs.zip as its
        // file name.
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Logs.zip", ((MimeMultipart) received[0].getContent()).getBodyPart(1).getFileName());

        // Closing the report goes back to the start
        report.cancel();
        ShadowLooper.idleMainLooper();
        // Cancelling the report dialog is what returns to the start screen, which the crash
        // activity launches.
        assertEquals(Act_Start.class.getName(), shadowOf(crash).getNextStartedActivity().getComponent().getClassName());
    }

    /** The launcher's entries: the app and the maintenance. */
    private Act_ManageData openMaintenance() {
        // Resolves every launcher activity of this package and keeps the one whose class is
        // Act_ManageData; if there is none the test fails, so the maintenance entry must be
        // declared as a launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Intent maintenance = null;
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Act_ManageData.class.getName()))
                maintenance = new Intent(launcher).setClassName(context, entry.activityInfo.name);
        }
        assertNotNull(maintenance);
        // The activity is built with the launcher intent itself, as a tap on that entry would
        // deliver it.
        return Robolectric.buildActivity(Act_ManageData.class, maintenance).setup().get();
    }

    /** The shown view with this text, or null. */
    private static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view in the whole window whose text contains the given
        // text, ignoring case; only the first match is returned.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Fills both fields and presses the button labelled with the literal Connexion rather than a
     * string resource, so a relabelled button would make viewWithText return null.
     */
    private static void login(Activity maintenance, String user, String password) {
        ((EditText) maintenance.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) maintenance.findViewById(R.id.passwordInput)).setText(password);
        viewWithText(maintenance, "Connexion").performClick();
    }

    /** The day's password as the code makes it: "mobil" and the day of the month plus the month. */
    private static void loginToday(Activity maintenance) {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; on 15 March the sum is 15 + 2 + 1 = 18,
        // giving mobil18. The parentheses make the numbers add up before the result is appended to
        // the text.
        login(maintenance, "HM1", "mobil" + (today.get(Calendar.DAY_OF_MONTH) + today.get(Calendar.MONTH) + 1));
    }

    /** Follows the task screen the button opened until its task ends; returns its status text. */
    private static String runTaskScreen(Activity from) throws Exception {
        // On phones the send buttons start Act_FragContainer; the test builds it from that intent,
        // keeps its status view and lets settle finish the task before reading the text.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Act_FragContainer.class.getName(), intent.getComponent().getClassName());
        Activity log = Robolectric.buildActivity(Act_FragContainer.class, intent).setup().get();
        TextView status = log.findViewById(R.id.statusText);
        JobStartT3.settle();
        return status.getText().toString();
    }

    private static void clickOk() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = {SqlConsoleJobTest.FrameworkTabHost.class, SqlConsoleJobTest.FrameworkTabSpec.class})
    public void theMaintenanceEntryLogsInWithTheDailyPasswordSendsResetsAndOpensTheConsole() throws Exception {
        Act_ManageData maintenance = openMaintenance();
        ScreenCheck.shows(maintenance, "maintenance-login-phone");
        String reset = context.getString(R.string.resetLabel);
        // Before login the reset button is absent from the window.
        assertNull(viewWithText(maintenance, reset));

        // mobil0 can never be the day's password, because the day of the month plus the one-based
        // month is at least 2, so this login fails with a toast and the tools stay hidden.
        login(maintenance, "HM1", "mobil0");
        assertEquals(context.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
        assertNull(viewWithText(maintenance, reset));

        loginToday(maintenance);
        View resetButton = viewWithText(maintenance, reset);
        assertTrue(resetButton.isShown());
        ScreenCheck.shows(maintenance, "maintenance-phone");
        View consoleButton = viewWithText(maintenance, context.getString(R.string.Lab_Execute_Queries));
        // The console button must have a width and must end within the decor view's width, so it
        // fits entirely on a phone-sized screen.
        int[] at = new int[2];
        consoleButton.getLocationInWindow(at);
        assertTrue("the console button on the phone's screen", consoleButton.getWidth() > 0
                && at[0] + consoleButton.getWidth() <= maintenance.getWindow().getDecorView().getWidth());

        // The logs are sent by FTP in the task screen and arrive as Logs.zip; the upload button
        // after it sends the zipped database in the same way.
        viewWithText(maintenance, context.getString(R.string.sendFtpLabel)).performClick();
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), runTaskScreen(maintenance));
        assertTrue(ftp.file("send/hm1/TAB01/Logs.zip").exists());

        viewWithText(maintenance, context.getString(R.string.uploadLabel)).performClick();
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), runTaskScreen(maintenance));
        assertTrue(ftp.file("send/hm1/TAB01/SqliteDataBase.zip").exists());

        // The console opens as its own activity, and building it proves that its execute button is
        // in its layout.
        viewWithText(maintenance, context.getString(R.string.Lab_Execute_Queries)).performClick();
        Intent console = shadowOf(maintenance).getNextStartedActivity();
        assertEquals(Act_ExecuteQueries.class.getName(), console.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(Act_ExecuteQueries.class, console).setup().get().findViewById(R.id.act_execute_query_button_execute));

        // Reset asks for confirmation: after the first OK the default preferences are empty, and a
        // second OK on the next dialog finishes the maintenance screen.
        resetButton.performClick();
        clickOk();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
        clickOk();
        assertTrue(maintenance.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheMaintenanceSendsInADialogOverTheScreen() throws Exception {
        // On a large landscape screen the same upload runs in a TaskProgressDialog over the
        // maintenance screen instead of starting another activity, which the null next started
        // activity confirms.
        Act_ManageData maintenance = openMaintenance();
        ScreenCheck.shows(maintenance, "maintenance-login-tablet");
        loginToday(maintenance);
        ScreenCheck.shows(maintenance, "maintenance-tablet");

        viewWithText(maintenance, context.getString(R.string.uploadLabel)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof app.progress.TaskProgressDialog);
        TextView status = dialog.findViewById(R.id.statusText);
        JobStartT3.settle();
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), status.getText().toString());
        ScreenCheck.shows(dialog.getWindow().getDecorView(), "maintenance-task-tablet");
        assertTrue(ftp.file("send/hm1/TAB01/SqliteDataBase.zip").exists());
        assertNull(shadowOf(maintenance).getNextStartedActivity());
        dialog.dismiss(); // frees the task's id, which a later test's send would find still running
    }
}
