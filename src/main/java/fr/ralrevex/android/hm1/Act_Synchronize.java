/*
 * Screen that drives synchronization with an FTP server: sending events, importing data and
 * images, exporting the database, sending logs and opening an update link. Each network action
 * first reads the FTP parameters, then checks the connection, then checks external storage, and
 * stops at the first failure; only after all three pass does it hand off to SyncDialogs. The
 * ValidEventChecker opened in onCreate and closed in onDestroy gates the flows: events can be sent
 * only when it holds valid events, while a normal data import and the update link are refused when
 * it does. A data import goes through SynchronizeTask, which checks the age of the server data in
 * the background and then calls back into showConfirmDialog. The send-events and synchronize-data
 * handlers disable their button first and re-enable it from the dialog that ends the flow.
 */
package fr.ralrevex.android.hm1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.culture.AppHelper;
import app.culture2.SyncDialogs;
import data.AppConfig;
import app.ftp.FtpHelper;
import app.stock.ValidEventChecker;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.ProgressTask;

import java.io.IOException;

public class Act_Synchronize extends AppCompatActivity {

    /**
     * Holds the pending events; hasValidEvents decides which branch the send, synchronize and
     * update handlers take. It is created in onCreate and closed in onDestroy.
     */
    private ValidEventChecker eventStore;

    /**
     * Runs the server age check with a progress indicator. The view is passed so the task's
     * dialogs can re-enable the button once the user answers.
     */
    private void startVerification(final View view) {
        new SynchronizeTask(this, this, ProgressTask.ProgressMode.PROGRESS_ON, R.string.msg_VerifyServerData, view).execute();
    }

    /**
     * getSupportActionBar returns null when the theme has no action bar, so every setting is
     * skipped in that case. The up arrow arrives as android.R.id.home in onOptionsItemSelected.
     */
    private void setupActionBar() {
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setLogo(R.drawable.ic_home);
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }
    }


    /**
     * Package-private so SynchronizeTask and ImportConfirmListener can reach it. The dialog is not
     * cancelable, so back or an outside touch cannot dismiss it; one of the two buttons must run,
     * and both re-enable the view.
     */
    final void showConfirmDialog(final View view, final int titleRes, final int messageRes) {


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(titleRes);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(messageRes);
        alertDialogBuilder.setNegativeButton(R.string.Btn_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                view.setEnabled(true);
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.Btn_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int dialogID) {
                // The import is started before the button is re-enabled.
                SyncDialogs.importData(Act_Synchronize.this);
                view.setEnabled(true);
            }
        });

        alertDialogBuilder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK for request code 3000 closes this screen; other codes and cancelled
        // results are ignored.
        if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen. CLEAR_TOP removes any activities above an existing
        // Act_Base in the task, then this activity finishes and plays the exit transition.
        Intent intent = new Intent(this, Act_Base.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        AppUtils.applyExitTransition(this);
    }

    /**
     * The button is disabled first so repeated taps cannot open several dialogs; each dialog exit
     * path below re-enables it.
     */
    public void onClickSendEvents(final View view) {
        view.setEnabled(false);
        if (eventStore.hasValidEvents()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.EventsEncours_ConfirmExport_Title);
            alertDialogBuilder.setMessage(R.string.EventsEncours_ConfirmExport_Msg);
            alertDialogBuilder.setNegativeButton(R.string.Btn_No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    view.setEnabled(true);
                }
            });
            alertDialogBuilder.setPositiveButton(R.string.Btn_Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int dialogID) {
                    try {

                        // Check Network
                        if (FtpHelper.readParams(Act_Synchronize.this, false) == null) {
                            view.setEnabled(true);
                            return;
                        }
                        // AppUtils.networkUnavailable picks the message: a general network error
                        // when it is set, otherwise an FTP connection error.
                        if (!FtpHelper.checkConnection(Act_Synchronize.this)) {
                            if (AppUtils.networkUnavailable)
                                Dialogs.showDialogByResIds(Act_Synchronize.this, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
                            else
                                Dialogs.showDialogByResIds(Act_Synchronize.this, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
                            view.setEnabled(true);
                            return;
                        }

                        // Check External Storage
                        if (AppUtils.isExternalStorageAvailable()) {
                            SyncDialogs.sendEvents(Act_Synchronize.this);
                            view.setEnabled(true);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Act_Synchronize.this);
                            alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
                            alertDialogBuilder.setMessage(R.string.msg_error_synch);
                            alertDialogBuilder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    view.setEnabled(true);
                                }
                            });
                            alertDialogBuilder.show();

                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            });
            // Not cancelable, so the flow cannot be left without pressing Yes or No.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        } else {
            // No valid events means there is nothing to export, so an empty-file error is shown
            // instead.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
            alertDialogBuilder.setMessage(R.string.Synchronize_EventsError_EmptyFile);
            alertDialogBuilder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    view.setEnabled(true);
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Runs the same parameter, connection and storage checks as sending events before deciding how
     * to import.
     */
    public void onClickSynchronizeData(final View view) throws Exception {
        view.setEnabled(false);

        // Check Network
        if (FtpHelper.readParams(this, false) == null) {
            view.setEnabled(true);
            return;
        }
        if (!FtpHelper.checkConnection(this)) {
            if (AppUtils.networkUnavailable)
                Dialogs.showDialogByResIds(this, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
            else
                Dialogs.showDialogByResIds(this, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
            view.setEnabled(true);
            return;
        }

        // Check External Storage
        if (AppUtils.isExternalStorageAvailable()) {
            // The preference defaults to false when it is unset. When it is true, the import
            // starts right away and skips both the pending-events check and the server age check.
            final boolean mTabletWasBlocked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_Tablet_Was_Blocked), false);
            if (mTabletWasBlocked) {
                SyncDialogs.importData(this);
            } else {
                // With no valid events left, the server check runs and ends in a confirmation
                // dialog. With valid events, the import is refused and only an OK dialog is shown.
                if (!eventStore.hasValidEvents()) {
                    // before import, check the server for older version data
                    startVerification(view);
                } else {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
                    alertDialogBuilder.setMessage(R.string.msg_error_synchWhereCountingNotSent);
                    alertDialogBuilder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            view.setEnabled(true);
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
        } else {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
            alertDialogBuilder.setMessage(R.string.msg_error_synch);
            alertDialogBuilder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    view.setEnabled(true);
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Same three checks as the other actions, then hands off to SyncDialogs.importImage.
     */
    public void onClickSynchronizeImages(final View view) throws Exception {
        // Check Network
        if (FtpHelper.readParams(this, false) == null) {
            return;
        }

        if (!FtpHelper.checkConnection(this)) {
            if (AppUtils.networkUnavailable)
                Dialogs.showDialogByResIds(this, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
            else
                Dialogs.showDialogByResIds(this, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
            return;
        }

        // Check External Storage
        if (AppUtils.isExternalStorageAvailable()) {
            SyncDialogs.importImage(Act_Synchronize.this);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
            alertDialogBuilder.setMessage(R.string.msg_error_synch);
            alertDialogBuilder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    view.setEnabled(true);
                }
            });
            alertDialogBuilder.show();

        }
    }

    /**
     * Opens the update URL from string resources through ACTION_VIEW only when no valid events
     * remain. Otherwise it shows an error whose OK button, with a null listener, just dismisses
     * the dialog. The view argument is not used.
     */
    public void onClickUpdateApk(final View view) {
        if (!eventStore.hasValidEvents()) {
            final String url = getString(R.string.UrlUpdateHM1);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } else {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.msg_Error_Update_Title);
            alertDialogBuilder.setMessage(R.string.msg_Error_Update_Msg);
            alertDialogBuilder.setPositiveButton(R.string.Btn_OK, null);
            alertDialogBuilder.show();
        }
    }

    @Override
    public void onCreate(Bundle inputState) {
        // The theme from AppConfig is applied before super.onCreate and setContentView, so the
        // inflated layout uses it.
        setTheme(AppConfig.getInstance(this).themeId);
        super.onCreate(inputState);

        AppHelper.requestStorageAccess(this);

        setContentView(R.layout.act_synchronize);

        // init
        if (eventStore == null)
            eventStore = new ValidEventChecker(this);

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.act_synchronize_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // close can throw IOException; the failure is only logged because destruction must
            // carry on.
            eventStore.close();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // sendData and sendLogs declare throws Exception, which this override cannot pass on, so
        // each action is wrapped and any failure is logged. Every handled item still returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_send_data:
                try {
                    sendData();
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                return true;
            case R.id.menu_send_logs:
                try {
                    sendLogs();
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                return true;
            case R.id.menu_update_apk:
                try {
                    // onClickUpdateApk needs a View argument, so the empty_view from the layout is
                    // passed even though it is not used.
                    onClickUpdateApk(findViewById(R.id.empty_view));
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the same parameter, connection and storage checks, then SyncDialogs.exportDatabase. It
     * touches neither a view nor the event store.
     */
    public void sendData() throws Exception {
        // Check Network
        if (FtpHelper.readParams(this, false) == null) {
            return;
        }

        if (!FtpHelper.checkConnection(this)) {
            if (AppUtils.networkUnavailable)
                Dialogs.showDialogByResIds(this, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
            else
                Dialogs.showDialogByResIds(this, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
            return;
        }

        // Check External Storage
        if (AppUtils.isExternalStorageAvailable()) {
            SyncDialogs.exportDatabase(this);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
            alertDialogBuilder.setMessage(R.string.msg_error_synch);
            alertDialogBuilder.show();
        }
    }

    /**
     * Runs the same check sequence as sendData, but its final step is SyncDialogs.sendLogs.
     */
    public void sendLogs() throws Exception {
        // Check Network
        if (FtpHelper.readParams(this, false) == null) {
            return;
        }
        if (!FtpHelper.checkConnection(this)) {
            if (AppUtils.networkUnavailable)
                Dialogs.showDialogByResIds(this, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
            else
                Dialogs.showDialogByResIds(this, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
            return;
        }

        // Check External Storage
        if (AppUtils.isExternalStorageAvailable()) {
            SyncDialogs.sendLogs(Act_Synchronize.this);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.msg_error_synch_title);
            alertDialogBuilder.setMessage(R.string.msg_error_synch);
            alertDialogBuilder.show();

        }
    }
}
