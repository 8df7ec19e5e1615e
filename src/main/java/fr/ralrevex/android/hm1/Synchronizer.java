/*
 * Runs the full synchronisation from an activity: it checks the FTP status first and, only when
 * that is OK, opens a progress dialog that builds and runs the sync tasks. Each error status shows
 * one message dialog instead, and any other status shows nothing. The activity's menu is reloaded
 * when startFullSync returns and again when the progress dialog closes.
 */
package fr.ralrevex.android.hm1;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.export.ExportEventsTask;
import app.export.ImportPicturesTask;
import app.export.SyncTask;
import app.ftp.FtpHelper;
import app.progress.TaskProgressDialog;
import app.util.AppUtils;
import app.util.Dialogs;
import data.AppConfig;
import data.export.BackgroundTask;

/**
 * The complete synchronisation started by the login: the checks of the Synchronise screen, then
 * its tasks in one progress dialog, in the order it requires: the pending events sent before the
 * server's data is imported, then the pictures. A failed task stops the ones after it.
 */
public class Synchronizer {

    /**
     * Supplies the menu adapter reloaded after the sync and the data helper that is asked whether
     * events are waiting to be sent.
     */
    private final Act_Base activity;

    Synchronizer(Act_Base activity) {
        this.activity = activity;
    }

    public void startFullSync() {
        // Without FTP settings, readParams has already said which one is missing.
        switch (FtpHelper.checkFtpStatus(activity)) {
            case SENDFTP_FtpConnexionError:
                // A connection failure is reported as a network outage when the device has no
                // network, and otherwise as a problem with the FTP settings.
                if (AppUtils.networkUnavailable)
                    Dialogs.showDialogByResIds(activity, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
                else
                    Dialogs.showDialogByResIds(activity, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
                break;
            case SENDFTP_FtpMediaAccessError:
                Dialogs.showDialogByResIds(activity, R.string.msg_error_synch_title, R.string.msg_error_synch);
                break;
            case SENDFTP_OK:
                TaskProgressDialog dialog = new TaskProgressDialog(activity, AppConfig.getInstance(activity)) {
                    @Override
                    public void dismiss() {
                        super.dismiss();
                        // Reloads once the dialog closes, so the menu shows what the tasks
                        // changed.
                        activity.menuAdapter.reload();
                    }

                    @Override
                    public BackgroundTask[] createTasks(Context context) {
                        List<BackgroundTask> tasks = new ArrayList<>();
                        // The event export is left out when there is nothing valid to send; the
                        // data import and the picture import are always added.
                        if (activity.dataHelper.hasValidEvents())
                            tasks.add(new ExportEventsTask(context));
                        tasks.add(new SyncTask(context));
                        // Its progress is a percent, but a step count of 0 would keep the data import's
                        // number of steps as the bar's maximum.
                        tasks.add(new ImportPicturesTask(context) {
                            @Override
                            public int getStepCount() {
                                return 100;
                            }
                        });
                        // The zero-length array only gives toArray the element type; it returns an
                        // array of the list's size, in the list's order.
                        return tasks.toArray(new BackgroundTask[0]);
                    }
                };
                dialog.setTitle(R.string.Act_Label_Synchronize);
                dialog.setIconResource(R.drawable.ic_synchronizedata);
                dialog.setButtonLabels(R.string.Synchronize_ImportComplete, R.string.Synchronize_ImportNotComplete);
                dialog.showForTask(263);
                break;
        }
        // Runs after every branch, including the error dialogs and right after the progress dialog
        // is shown.
        activity.menuAdapter.reload();
    }
}
