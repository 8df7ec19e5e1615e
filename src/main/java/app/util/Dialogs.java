/*
 * Shows simple alert dialogs, each with a title, a message and one OK button. Every public method
 * resolves any resource ids to strings and then ends in showAlert. The error variants use the
 * errorTitle string as the title.
 */
package app.util;

import android.content.Context;

import android.app.AlertDialog;
import fr.ralrevex.android.hm1.R;

public abstract class Dialogs {

    public static void showDialogByResIds(Context context, int titleId, int messageId) {
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        showDialog(title, message, context);
    }

    public static void showDialog(String title, String message, Context context) {
        showAlert(context, title, message);
    }

    public static void showErrorRes(Context context, int msgId) {
        showDialogRes(context, R.string.errorTitle, msgId);
    }

    public static void showDialogRes(Context context, int titleId, int messageId) {
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        showAlert(context, title, message);
    }

    public static void showDialogWithTitleRes(Context context, int titleId, String message) {
        String title = context.getString(titleId);
        showAlert(context, title, message);
    }

    public static void showError(Context context, String message) {
        String title = context.getString(R.string.errorTitle);
        showAlert(context, title, message);
    }

    /**
     * The OK button has no listener, so pressing it only closes the dialog. Builder.show must run
     * on a thread with a Looper, normally the UI thread, with a context that can show windows.
     */
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
