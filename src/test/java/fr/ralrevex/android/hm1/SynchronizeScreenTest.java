/*
 * Runs the app's AsyncTasks on the test thread by sending their background work to a static list
 * that idle drains, together with the main looper, until both are empty. serverData writes a
 * version file and a zip of one CSV per required table into the FTP server's get/hm1/TAB01 folder,
 * plus an Images zip. The tests log in, open the Synchronize screen, tap its buttons by index,
 * answer the dialogs and follow the task screen (phone) or dialog (tablet) to read its final
 * status. tearDown dismisses the dialogs, clears the executor override, stops the server and
 * resets the config and database.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ftp.FtpTestServer;
import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.ZipUtils;
import base.BaseConfig;

/**
 * The Synchronise screen, opened from the home menu, imports the data and the
 * pictures and sends the events from its buttons, and the database and the logs from its menu,
 * against a local FTP server; it tells when the FTP settings are missing or the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeScreenTest {

    private Context context;
    /**
     * The local FTP server for the current test; one test replaces it with a new one after
     * stopping the first.
     */
    private FtpTestServer ftp;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted for the screens that need it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // Reuses the users, the TAB01 binding and the culture from StartJobsTest, so the login and
        // the FTP paths match.
        new StartJobsTest().usersAndOneCulture();
        ftp = new FtpTestServer(context);
        // Background work is only queued here, never run on its own thread; nothing in it happens
        // until idle drains the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() {
        // The task dialogs are closed, which frees their process-wide task slots
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        // Clears the override set in setUp.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ftp.stop();
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /** Background work of the app's tasks, run on the test thread until nothing is left to do. */
    private static final List<Runnable> background = new ArrayList<>();

    /**
     * Each pass idles the looper, then runs a copy of the queued work after clearing the list.
     * Work run this way may queue more, for example a task's result posted to the looper starting
     * the next task. The loop ends only when both the list is empty and the looper is idle.
     */
    private static void idle() {
        do {
            ShadowLooper.idleMainLooper();
            List<Runnable> work = new ArrayList<>(background);
            background.clear();
            for (Runnable r : work) r.run();
        } while (!background.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The back office's version file and data zip: one CSV per table it must send. */
    private void serverData() throws Exception {
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        File get = ftp.file("get/hm1/TAB01");
        // The date lies far ahead of any last send, so the import never stops on the older-data
        // question; the older-data test rewrites this file to trigger that question.
        Files.write(new File(get, "FileVersion").toPath(), "1.0\r\n01/02/2099 10:00:00\r\n".getBytes(StandardCharsets.UTF_8));
        File csv = Files.createTempDirectory("csv").toFile();
        // The required tables are the context tables plus the import tables, minus the optional
        // ones and the two article tables.
        List<String> required = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.ArrayOfTablesToImportForContext)));
        required.addAll(Arrays.asList(context.getResources().getStringArray(R.array.ArrayOfTablesToImport)));
        required.removeAll(Arrays.asList(context.getResources().getStringArray(R.array.ArrayOfTablesFacultatifToImport)));
        required.removeAll(Arrays.asList("ARTDESIGNATION", "ARTDESIGNCRITERIA"));
        List<String> paths = new ArrayList<>();
        for (String table : required) {
            // Each CSV holds only the header line from the table's columns, so the table is
            // emptied by the import. CULTURE instead gets two rows (10 and 11), which is why the
            // tests later count 2 cultures.
            String content = AppUtils.getTableColumns(db, table).get(0) + "\r\n";
            if (table.equals("CULTURE")) content = "CULCODE;CULDESIGNATION1\r\n10;Rosier\r\n11;Érable\r\n";
            File file = new File(csv, table + ".csv");
            // Written as windows-1252, the encoding the CSVs are expected in, so "Érable" arrives
            // intact.
            Files.write(file.toPath(), content.getBytes("windows-1252"));
            paths.add(file.getAbsolutePath());
        }
        // The zip is named after TAB01, the device's table id, inside the device's get folder.
        assertTrue(ZipUtils.zip("TAB01.zip", get.getAbsolutePath() + "/", paths.toArray(new String[0]), null));
        File images = ftp.file("get/hm1/Images");
        images.mkdirs();
        File picture = new File(Files.createTempDirectory("pic").toFile(), "rose.jpg");
        // The tests only check that rose.jpg arrives in the import image directory, not its bytes.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        assertTrue(ZipUtils.zip("Images.zip", images.getAbsolutePath() + "/", new String[]{picture.getAbsolutePath()}, null));
    }

    /** Starts the app and logs PAUL in: the login's synchronisation runs to its end. */
    private static Act_Base login() {
        // idle lets the synchronisation that the login starts run to its end before the test goes
        // on.
        Act_Base base = StartJobsTest.startLoggedIn();
        idle();
        return base;
    }

    private static Act_Synchronize openSynchronize(Act_Base base) {
        base.findViewById(R.id.Btn_Home_Synchronize).performClick();
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertEquals(Act_Synchronize.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Act_Synchronize.class, intent).setup().get();
    }

    /** The screen's buttons in layout order: send events, import data, import pictures, update. */
    private static android.view.View button(Activity screen, int index) {
        // Goes by child position in the screen's root layout, so a change in the layout's order
        // changes what each index taps.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /** Follows the task-log screen the action opened until its task ends; returns its status text. */
    private static String runTaskScreen(Activity from) throws Exception {
        // The action must have started the task container activity; it is built from that intent
        // and idled until the task's work and its posted results are done.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Act_FragContainer.class.getName(), intent.getComponent().getClassName());
        Activity log = Robolectric.buildActivity(Act_FragContainer.class, intent).setup().get();
        idle();
        ScreenCheck.shows(log, "sync-task-phone");
        return ((TextView) log.findViewById(R.id.statusText)).getText().toString();
    }

    private static void clickYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void importsSendsAndReportsFromTheSynchroniseScreen() throws Exception {
        serverData();
        Act_Synchronize sync = openSynchronize(login());
        ScreenCheck.shows(sync, "sync-phone");

        // Import data: the server's age is checked, the user confirms, the tables are replaced
        button(sync, 1).performClick();
        // The server's age check runs as a task, so idle must run before the confirmation dialog
        // exists.
        idle();
        assertEquals(context.getString(R.string.Synchronize_Data_Check_Import), latestDialogMessage());
        clickYes();
        assertEquals(context.getString(R.string.Synchronize_ImportComplete), runTaskScreen(sync));
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        // Two rows: the CSV's cultures 10 and 11 replace culture 100 that the fixture seeded.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "CULTURE"));

        // Import pictures
        button(sync, 2).performClick();
        // The picture import needs no confirmation and goes straight to its task screen.
        assertEquals(context.getString(R.string.Synchronize_ImportComplete), runTaskScreen(sync));

        // Send events: one pending loss
        db.execSQL("INSERT INTO EVENEMENT (EVEIDEVENEMENT, EVETYPE, EVEAUTEUR) VALUES (-1, 'P', 'PAUL')");
        db.execSQL("INSERT INTO LIGEVENEMENT (LEVIDLIGEVENEMENT, LEVIDEVENEMENT, LEVCULCODE, LEVTYPE, LEVVALIDITY) VALUES (-1, -1, 10, 'P', 1)");
        button(sync, 0).performClick();
        clickYes();
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), runTaskScreen(sync));
        assertEquals(1, ftp.file("send/hm1/TAB01/Events").list().length);

        // The menu: the database, then the logs
        shadowOf(sync).clickMenuItem(R.id.menu_send_data);
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), runTaskScreen(sync));
        assertTrue(ftp.file("send/hm1/TAB01/SqliteDataBase.zip").exists());
        shadowOf(sync).clickMenuItem(R.id.menu_send_logs);
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), runTaskScreen(sync));
        assertTrue(ftp.file("send/hm1/TAB01/Logs.zip").exists());

        // Server down: the send fails and says so
        ftp.stop();
        shadowOf(sync).clickMenuItem(R.id.menu_send_data);
        assertEquals(context.getString(R.string.Synchronize_ExportNotComplete), runTaskScreen(sync));

        // No FTP settings: the screen says which one is missing and starts nothing
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_ftp_name").commit();
        button(sync, 2).performClick();
        assertEquals(context.getString(R.string.hostname_error), latestDialogMessage());
        assertEquals(null, shadowOf(sync).getNextStartedActivity());
        // The data import stops there too, and its button can be tapped again
        button(sync, 1).performClick();
        assertEquals(context.getString(R.string.hostname_error), latestDialogMessage());
        // The data import stops at the same check and leaves its button enabled.
        assertTrue(button(sync, 1).isEnabled());
    }

    /**
     * The last task dialog read, kept so a test can check its other views after runTaskDialog
     * returns.
     */
    private static android.app.Dialog taskDialog;

    /** On a tablet the task runs in a dialog over the screen: its status text once the task ends. */
    private static String runTaskDialog() throws Exception {
        // The latest task dialog (a message of the previous task may have come after it)
        android.app.Dialog dialog = null;
        // Scans every shown dialog and keeps the last TaskProgressDialog, skipping any plain
        // message shown after it.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof app.progress.TaskProgressDialog) dialog = shown;
        }
        assertTrue(dialog != null);
        idle();
        ScreenCheck.shows(dialog.getWindow().getDecorView(), "sync-task-tablet");
        taskDialog = dialog;
        TextView status = dialog.findViewById(R.id.statusText);
        // A hidden status returns a marker text instead, so a failing assert shows why.
        return status.isShown() ? status.getText().toString() : "(status hidden)";
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheTasksRunInADialogOverTheScreen() throws Exception {
        serverData();
        Act_Synchronize sync = openSynchronize(login());
        ScreenCheck.shows(sync, "sync-tablet");

        button(sync, 2).performClick();
        assertEquals(context.getString(R.string.Synchronize_ImportComplete), runTaskDialog());
        shadowOf(sync).clickMenuItem(R.id.menu_send_data);
        assertEquals(context.getString(R.string.Synchronize_ExportComplete), runTaskDialog());
        assertTrue(ftp.file("send/hm1/TAB01/SqliteDataBase.zip").exists());
        // On a tablet no activity is started: both tasks ran in dialogs over the screen.
        assertEquals(null, shadowOf(sync).getNextStartedActivity());
    }

    /** Server data older than the last send is imported only once the user says Yes. */
    @Test
    public void olderServerDataIsImportedOnlyOnceTheUserSaysYes() throws Exception {
        serverData();
        // The last send is set to 2024-05-01. The version file is rewritten to 2020 only after the
        // login, so the login's own synchronisation still sees the far-future date.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_DateTime_LastSendData), "2024-05-01 10:00").commit();
        Act_Synchronize sync = openSynchronize(login());
        File version = ftp.file("get/hm1/TAB01/FileVersion");
        Files.write(version.toPath(), "1.0\r\n01/02/2020 10:00:00\r\n".getBytes(StandardCharsets.UTF_8));
        String older = context.getString(R.string.msg_alert_OlderDataInServer);
        String confirm = context.getString(R.string.Synchronize_Data_Check_Import);

        // No keeps the screen, with no confirmation
        button(sync, 1).performClick();
        idle();
        assertEquals(older, latestDialogMessage());
        // No closes the question without showing the confirmation: the latest dialog is still the
        // older-data one, and the button is usable again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(older, latestDialogMessage());
        assertTrue(button(sync, 1).isEnabled());

        // Yes goes on to the import confirmation
        button(sync, 1).performClick();
        idle();
        assertEquals(older, latestDialogMessage());
        clickYes();
        assertEquals(confirm, latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Newer data: straight to the confirmation
        Files.write(version.toPath(), "1.0\r\n01/06/2024 10:00:00\r\n".getBytes(StandardCharsets.UTF_8));
        button(sync, 1).performClick();
        idle();
        assertEquals(confirm, latestDialogMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The login sends the pending events, then imports the data and the pictures. */
    @Test
    public void theLoginSendsThePendingEventsThenImportsTheDataAndThePictures() throws Exception {
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        db.execSQL("INSERT INTO EVENEMENT (EVEIDEVENEMENT, EVETYPE, EVEAUTEUR) VALUES (-1, 'P', 'PAUL')");
        db.execSQL("INSERT INTO LIGEVENEMENT (LEVIDLIGEVENEMENT, LEVIDEVENEMENT, LEVCULCODE, LEVTYPE, LEVVALIDITY) VALUES (-1, -1, 100, 'P', 1)");

        // The server down: the synchronisation says so, the event stays pending, the menu opens
        ftp.stop();
        Act_Base base = login();
        assertEquals(context.getString(R.string.Synchronize_ImportNotComplete), runTaskDialog());
        assertTrue(base.findViewById(R.id.Btn_Home_Counting) != null);
        // The failed send leaves the loss line still valid, and so still pending.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "LIGEVENEMENT", "LEVVALIDITY = 1"));
        // Cancelling the failure dialog leaves only the new task dialog for the next
        // runTaskDialog.
        ShadowDialog.getLatestDialog().cancel();

        // The server up, the app started again: all is sent and imported
        BaseConfig.instance = null;
        ftp = new FtpTestServer(context);
        serverData();
        login();
        assertEquals(context.getString(R.string.Synchronize_ImportComplete), runTaskDialog());
        // The percent text reaches "100 %" once the whole sequence is done.
        assertEquals("100 %", ((TextView) taskDialog.findViewById(R.id.percentText)).getText().toString());
        assertEquals(1, ftp.file("send/hm1/TAB01/Events").list().length);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "CULTURE"));
        assertTrue(new File(data.AppConfig.getInstance(context).getImportImageDir(context), "rose.jpg").exists());
    }
}
