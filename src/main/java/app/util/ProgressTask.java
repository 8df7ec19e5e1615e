/*
 * Base for background tasks that keep the CPU awake and can show a modal progress dialog. The
 * constructor creates a partial wake lock and, in PROGRESS_ON mode, a non-cancelable dialog titled
 * progressTitle. onPreExecute acquires the lock and shows the dialog; onPostExecute2 or
 * onCancelled dismiss the dialog and release the lock. Subclasses put their work in
 * doInBackground2 and publish String progress values, and the first value replaces the dialog
 * message.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.util.Arrays;

import fr.ralrevex.android.hm1.R;

public abstract class ProgressTask extends AsyncTask {

    protected final Context context;
    private ProgressDialog progressDialog;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Last title and message, kept even without a dialog so that setMessage and setTitle2 can
     * reapply the other half.
     */
    private CharSequence title;
    private CharSequence message;

    /**
     * The default work does nothing and returns null, which onPostExecute2 then receives.
     */
    protected String doInBackground2(Object... params) {
        return null;
    }

    public ProgressTask(Context context, ProgressMode progressMode) {
        this.context = context;
        wakeLock = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fwk:AsyncTaskAncestor");

        if (progressMode == ProgressMode.PROGRESS_ON) {
            progressDialog = new ProgressDialog(context);
            setTitleRes(R.string.progressTitle);
            setCancelable(false);
        }
    }

    public ProgressTask(Context context, ProgressMode progressMode, int messageId) {
        this(context, progressMode);
        setMessageRes(messageId);
    }

    /**
     * With both parts set, the dialog shows title and message. With only a title, the title is
     * shown as the message. Otherwise the message is applied, even when it is null.
     */
    private void applyTitleAndMessage(CharSequence newTitle, CharSequence newMessage) {

        if (progressDialog != null) {

            if (newTitle != null && newMessage != null) {

                progressDialog.setTitle(newTitle);
                progressDialog.setMessage(newMessage);
            } else if (newTitle != null) {

                progressDialog.setMessage(newTitle);
            } else {

                progressDialog.setMessage(newMessage);
            }
        }
        this.title = newTitle;
        this.message = newMessage;
    }

    /**
     * Subclasses that override this must call it, or the dialog stays up and the wake lock stays
     * held.
     */
    protected void onPostExecute2(String  result) {

        super.onPostExecute(result);

        // Dismiss errors are ignored, so the finally block always releases the wake lock.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            progressDialog = null;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground2(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result must be a String or null, or this cast throws.
        onPostExecute2((String) result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            progressDialog = null;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {

        // Arrays.copyOf into a String[] throws ArrayStoreException if any published value is not a
        // String.
        updateProgress(Arrays.copyOf(values, values.length, String[].class));
    }

    protected void updateProgress(String... values) {
        super.onProgressUpdate(values);
        if (values.length > 0) {
            setMessage(values[0]);
        }
    }

    public void setCancelable(boolean value) {

        if (progressDialog != null) {

            progressDialog.setCancelable(value);
            progressDialog.setCanceledOnTouchOutside(value);
            // When cancelable, cancelling the dialog cancels the task with interruption; otherwise
            // the listener is removed.
            progressDialog.setOnCancelListener(value ? new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface arg0) {
                    cancel(true);
                }
            } : null);
        }
    }

    public void setMessageRes(int messageRes) {
        setMessage(context.getString(messageRes));
    }

    public void setMessage(CharSequence newMessage) {
        applyTitleAndMessage(this.title, newMessage);
    }

    public void setTitleRes(int titleRes) {
        setTitle2(context.getString(titleRes));
    }

    public void setTitle2(CharSequence newTitle) {
        applyTitleAndMessage(newTitle, this.message);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // The lock is held from here until onPostExecute2 or onCancelled releases it.
        wakeLock.acquire();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public enum ProgressMode {

        PROGRESS_ON, PROGRESS_OFF
    }
}
