/*
 * Checks in the background whether the server data is older than local data, using the FTP config
 * loaded by AppHelper, and reports the outcome as a string. The string is the marker
 * "FTPDataOlder", an empty string when the data is recent enough, or an error message.
 * onPostExecute2 matches on that string. The marker leads to a warning dialog whose No button
 * re-enables the view through CancelListener and whose Yes button reaches showConfirmDialog
 * through ImportConfirmListener. An error message is shown and re-enables the view, and the empty
 * string goes straight to showConfirmDialog. The activity and view fields are package-private so
 * both listeners can read them.
 */
package fr.ralrevex.android.hm1;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import app.culture.AppHelper;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.ProgressTask;

class SynchronizeTask extends ProgressTask {
    final Act_Synchronize activity;
    final View view;

    SynchronizeTask(Act_Synchronize activity, Context context, ProgressTask.ProgressMode progressMode, int textResId, View view) {
        super(context, progressMode, textResId);
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected String doInBackground2(Object... params) {
        try {
            if (AppHelper.isServerDataOlder(activity, AppHelper.loadFtpConfig(activity))) {
                return "FTPDataOlder";
            } else {
                return "";
            }
        } catch (Exception e) {
            // Any exception becomes its message. A non-empty message lands in the error branch of
            // onPostExecute2, while an empty one would fall through to the confirmation dialog.
            return AppUtils.getErrorMessage(e);
        }
    }

    @Override
    protected void onPostExecute2(String resultStr) {
        super.onPostExecute2(resultStr);
        if (resultStr.equals("FTPDataOlder")) {
            // if data to import is older than local data, warn the user
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // Not cancelable, so the user must pick Yes or No. Both paths end with the view
            // re-enabled: No does it directly, and Yes does it through showConfirmDialog's
            // buttons.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(R.string.title_alert_OlderDataInServer);
            alertDialogBuilder.setMessage(R.string.msg_alert_OlderDataInServer);
            alertDialogBuilder.setNegativeButton(R.string.Btn_No, new CancelListener(this));
            alertDialogBuilder.setPositiveButton(R.string.Btn_Yes, new ImportConfirmListener(this));
            alertDialogBuilder.show();
        } else if (!resultStr.equals("")) {
            Dialogs.showDialogWithTitleRes(activity, R.string.err, resultStr);
            view.setEnabled(true);
        } else {
            // if imported data is recent enough, proceed with the import
            activity.showConfirmDialog(view, R.string.Synchronize_Data, R.string.Synchronize_Data_Check_Import);
        }
    }
}
