/*
 * Runs the two task dialogs on tasks that report one step and then finish with a fixed result. The
 * tablet progress dialog is fed a success followed by a failure, and the phone task-log dialog a
 * single success. The checks cover their log rows, percent, status text and which layouts are
 * shown. AsyncTask work runs synchronously on the calling thread here, so draining the main looper
 * once is enough to reach the final state.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import base.BaseConfig;
import data.AppConfig;
import data.export.BackgroundTask;
import app.util.DataBaseHelper;
import fr.ralrevex.android.hm1.R;

@RunWith(RobolectricTestRunner.class)
public class TaskDialogsTest {
    private AppCompatActivity activity;
    private AppConfig config;

    /** A task that reports one step, then ends with the given result ("" for success). */
    static class StepTask extends BackgroundTask {
        /**
         * The label sent as the single progress message.
         */
        private final String step;
        /**
         * Returned by buildResult, where an empty string means success and any other text is the
         * error shown in the log.
         */
        private final String result;

        StepTask(Context context, String step, String result) {
            super(context);
            this.step = step;
            this.result = result;
        }

        @Override
        public int getStepCount() {
            // Two steps with one reported as done, so the progress reads one of two, which is the
            // "50 %" expected below.
            return 2;
        }

        @Override
        protected String buildResult(Object... params) {
            // The second element, "1", is the step number sent with the label.
            publishProgress(new String[]{step, "1"});
            return result;
        }
    }

    @Before
    public void setUp() {
        // Runs each AsyncTask body directly on the thread that executes it, so no background
        // thread needs to be waited for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        config = AppConfig.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Restores the default executor so other tests are not affected.
        ShadowPausedAsyncTask.reset();
        // Clears the shared configuration so the next test builds it again for its own activity.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * Reads the text of a TextView found by id under the given root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the row text from the view tagged "TV_Content" inside the list child at the given
     * position.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewWithTag("TV_Content")).getText().toString();
    }

    @Test
    public void dialogsFollowTheTasksToTheirResultOrError() {
        // The progress dialog of the tablets: the second task fails, its error ends the run
        TaskProgressDialog progress = new TaskProgressDialog(activity, config) {
            @Override
            public BackgroundTask[] createTasks(Context context) {
                // The first task succeeds and the second returns an error text, so the run stops
                // on the second.
                return new BackgroundTask[]{new StepTask(context, "Compression", ""), new StepTask(context, "Envoi", "Serveur FTP injoignable")};
            }
        };
        progress.showForTask(7);
        shadowOf(Looper.getMainLooper()).idle();
        // TaskProgressDialog is inspected through its window, while TaskLogDialog below is
        // inspected through getView.
        View root = progress.getWindow().getDecorView();
        ListView log = root.findViewById(R.id.logList);
        // Three rows, with the first task's step at 0 and the failing task's error text at 2.
        assertEquals(3, log.getAdapter().getCount());
        assertEquals("Compression", row(log, 0));
        assertEquals("Serveur FTP injoignable", row(log, 2));
        // On error, the status shows the platform "no" string.
        assertEquals(activity.getString(android.R.string.no), text(root, R.id.statusText));
        // The details stay visible and the summary stays hidden after the failure.
        assertEquals(View.VISIBLE, root.findViewById(R.id.contentLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.summaryLayout).getVisibility());

        // The task-log dialog of the phones: the task succeeds
        TaskLogDialog taskLog = TaskLogDialog.newInstance(activity, config,
                new BackgroundTask[]{new StepTask(activity, "Export de la base", "")}, true);
        taskLog.setTitleRes(R.string.app_name);
        taskLog.setIconRes(R.drawable.iconInfo);
        // Sets the texts used for a successful and for a failed result, so the success below shows
        // the platform "ok" string.
        taskLog.setResultColors(android.R.string.ok, android.R.string.no);
        taskLog.showInActivity(activity);
        shadowOf(Looper.getMainLooper()).idle();
        View view = taskLog.getView();
        assertEquals("Export de la base", row(view.findViewById(R.id.listView), 0));
        // One reported step out of the two from getStepCount.
        assertEquals("50 %", text(view, R.id.percentText));
        assertEquals(activity.getString(android.R.string.ok), text(view, R.id.statusText));
        // The start info layout stays visible when the task has finished.
        assertEquals(View.VISIBLE, view.findViewById(R.id.startInfoLayout).getVisibility());
        // The task is over once the looper has been drained.
        assertFalse(taskLog.isRunning());
    }
}
