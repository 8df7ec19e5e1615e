/*
 * Runs a chain of background tasks one after another and shows their progress, log rows and
 * outcome in a custom window. A subclass supplies the tasks through createTasks; show() queues
 * them in pendingTasks, and runNextTask starts each with a listener that forwards onTaskStarted,
 * onProgress and onResult to this dialog and starts the next task after each result. Log rows live
 * in an in-memory ClientDataSet drawn by a SimpleDataAdapter. A static list of task IDs, guarded
 * by its own lock, keeps two dialogs with one ID from running together, and dismiss or finalize
 * frees the ID.
 */
package app.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import fr.ralrevex.android.hm1.R;
import app.binding.SimpleDataAdapter;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldType;
import dataset.Record;
import data.AppConfig;
import data.export.BackgroundTask;
import app.util.Dialogs;

/**
 * A generic dialog box used to display progression of background tasks.
 * The tasks are created by createTasks() and report a String value (result).
 * An empty result value indicates an operation without errors reported.
 */
public abstract class TaskProgressDialog extends Dialog
  implements View.OnClickListener, BackgroundTask.ProgressListener {

    protected final AppConfig config;
    protected Context context;
    protected Resources resources;
    /**
     * Holds the IDs of dialogs currently shown; every read or change happens inside a synchronized
     * block on this list.
     */
    private static final ArrayList runningTaskIds // process-global state
      = new ArrayList();

    /**
     * Created in show(), so onResult must not run before show; an error clears it, which ends the
     * chain.
     */
    LinkedList pendingTasks; // tasks still to run

    private ListView listView;
    private TextView titleView, statusView;
    private TextView percentView, timestampView, dateTimeView;
    private LinearLayout summaryLayout;
    private RelativeLayout contentLayout;
    private ImageView dialogIcon, statusIcon;
    private ProgressBar progressBar;
    private int
      taskId, positiveLabelRes, negativeLabelRes;
    /**
     * True from onTaskStarted until onResult, i.e. while a task runs; onKeyDown uses it to swallow
     * the back key.
     */
    private boolean finished;
    private ClientDataSet dataTable;
    private SimpleDataAdapter adapter;

    /**
     * @param ctx the parent context used to construct the widget
     * @param cfg configuration object
     */
    public TaskProgressDialog(Context ctx, AppConfig cfg) {
        super(ctx);
        context = ctx;
        resources = ctx.getResources();
        config = cfg;
        // Builds the whole window in the constructor, so the views and the data table exist before
        // any setter or show() is called.
        setupWindow();
    }

    private void initDataTable() {
        dataTable = new ClientDataSet(context);
        dataTable.fieldDefs.add(new FieldDef("TextContent", FieldType.dtfString));
        dataTable.fieldDefs.add(new FieldDef("IsError", FieldType.dtfOther));
        dataTable.fieldDefs.add(new FieldDef("IsWarning", FieldType.dtfOther));
        dataTable.fieldDefs.add(new FieldDef("IsSetIcone", FieldType.dtfOther));
        dataTable.fieldDefs.add(new FieldDef("Progress_Percent", FieldType.dtfString));
    }

    /**
     * An empty value adds no row; any other value appends a row already at "100%", which hides its
     * progress bar in bindWidget.
     */
    private void updateStatus(String value, boolean bIsSetIcone, boolean bIsError, boolean bIsAlert) {
        if (!value.equals("")) {
            dataTable.append();
            dataTable.getField("TextContent").setString(value);
            dataTable.getField("IsError").setBoolean(bIsError);
            dataTable.getField("IsWarning").setBoolean(bIsAlert);
            dataTable.getField("IsSetIcone").setBoolean(bIsSetIcone);
            dataTable.getField("Progress_Percent").setString("100%");
            dataTable.post();
        }
    }

    private void initAdapter() {
        final String[] widgetFieldMap = {"IM_ICResultExecThread",
          "TV_Content", "Pb_progressBarLoadingFile"};

        adapter = new SimpleDataAdapter(context,
          R.layout.progressRow, dataTable, widgetFieldMap) {

            @Override
            protected void bindWidget(View widget,
                                      View root, String mappedTo, Record dataRecord, int position) {
                super.bindWidget(widget, root, mappedTo, dataRecord, position);

                switch (mappedTo) {
                    case "Pb_progressBarLoadingFile":
                    case "Progress_Percent": {
                        final String fmt = "100%";
                        final String val = dataRecord.getField("Progress_Percent").asString();

                        // The bar shows only on the last row and only while its percent is not
                        // "100%": with three rows and the last at "40%", only row 2 shows a bar.
                        widget.setVisibility(fmt.equals(val) ||
                          position != dataTable.size() - 1 ? View.GONE : View.VISIBLE);
                        break;
                    }
                    case "IM_ICResultExecThread": {
                        final ImageView iv = (ImageView) widget;
                        final boolean isErr = dataRecord.getField("IsError").asBoolean();
                        final boolean isAlr = dataRecord.getField("IsWarning").asBoolean();
                        final boolean isSet = dataRecord.getField("IsSetIcone").asBoolean();

                        // Icon precedence is error, then warning, then done; a row with none of
                        // the three flags gets no icon.
                        if (isErr) iv.setBackgroundResource(R.drawable.iconError);
                        else if (isAlr) iv.setBackgroundResource(R.drawable.iconWarning);
                        else if (isSet) iv.setBackgroundResource(R.drawable.iconDone);
                        else iv.setBackground(null);

                        break;
                    }
                    case "TV_Content": {
                        final TextView tv = (TextView) widget;

                        final String textValue =
                          dataRecord.getField("TextContent").asString();

                        final SpannableString spannable =
                          new SpannableString(textValue);

                        final boolean isErr = dataRecord.getField("IsError").asBoolean();
                        final boolean isAlr = dataRecord.getField("IsWarning").asBoolean();

                        // The colour span covers the whole text: red for errors, the warning
                        // colour resource for warnings, black otherwise.
                        if (isErr)
                            spannable.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, textValue.length(), 0);
                        else if (isAlr)
                            spannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.warningText)),
                              0, textValue.length(), 0);
                        else
                            spannable.setSpan(new ForegroundColorSpan(0xFF000000), 0, textValue.length(), 0);

                        tv.setText(spannable);
                        break;
                    }
                }
            }

            @Override
            public boolean isEnabled(int position) {
                // Returning false for every position makes the log rows not clickable or
                // selectable.
                return false;
            }
        };

        listView.setAdapter(adapter);
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progressBar);
        percentView = findViewById(R.id.percentText);
        statusView = findViewById(R.id.statusText);
        timestampView = findViewById(R.id.startTimeText);
        dateTimeView = findViewById(R.id.endTimeText);
        summaryLayout = findViewById(R.id.summaryLayout);
        contentLayout = findViewById(R.id.contentLayout);
        statusIcon = findViewById(R.id.statusIcon);
        titleView = findViewById(R.id.titleText);
        dialogIcon = findViewById(R.id.dialogIcon);
        listView = findViewById(R.id.logList);

        // Always-scroll transcript mode keeps the list scrolled to the newest row as rows are
        // appended.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    private void setupWindow() {
        // The no-title feature has to be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Display dp = getWindow().getWindowManager().getDefaultDisplay();

        final Point size = new Point();
        dp.getSize(size);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.progressDialog, null);

        // use 60% of the screen width and 85% of its height
        setContentView(layout, new ViewGroup.LayoutParams(
          size.x * 60 / 100, size.y * 85 / 100));

        // Views are bound before the title, icon and adapter calls, since those setters skip null
        // views and initAdapter needs listView; the data table is built before the adapter that
        // shows it.
        bindViews();
        setTitle(android.R.string.dialog_alert_title);
        setIconResource(android.R.drawable.ic_dialog_alert);
        setButtonLabels(android.R.string.ok, android.R.string.no);
        initDataTable();
        initAdapter();
    }

    /**
     * Takes tasks off the front of the same list that onResult checks, so when onResult runs
     * pendingTasks.isEmpty() means the current task was the last one.
     */
    private void runNextTask(final LinkedList tasks) {
        if (!tasks.isEmpty()) {
            final BackgroundTask task = (BackgroundTask) tasks.removeFirst();
            // A step count of zero or less leaves the previous maximum in place.
            setProgressMax(task.getStepCount());
            task.setListener(new BackgroundTask.ProgressListener() {
                @Override
                public void onResult(String result) {
                    TaskProgressDialog.this.onResult(result);
                    // Starts the next task only after the dialog has handled the result; after an
                    // error the list was cleared, so this call finds it empty and stops.
                    runNextTask(tasks); // run the next task
                }

                @Override
                public void onProgress(String... value) {
                    TaskProgressDialog.this.onProgress(value);
                }

                @Override
                public void onTaskStarted() {
                    TaskProgressDialog.this.onTaskStarted();
                }
            });
            task.execute();
        }
    }

    private static void removeRunningTask(TaskProgressDialog dialog) {
        synchronized (runningTaskIds) { // free the task slot
            final int index = runningTaskIds.indexOf(dialog.taskId);

            // The ID is first turned into a position and removed by that position, so remove(int)
            // works on an index; an ID that is not present is ignored, which makes a second call
            // harmless.
            if (index != -1)
                runningTaskIds.remove(index);
        }
    }

    /**
     * Called after the last task succeeded.
     */
    protected void onTaskSucceeded(Dialog alertDialog) { }

    /**
     * Called when a task failed.
     */
    protected void onTaskFailed(Dialog alertDialog) { }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Consumes the back key while a task is running.
     *
     * @param keyCode key code
     * @param event   key event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The AND binds before the OR: back while a task runs returns true and is consumed, any
        // other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK && finished || super.onKeyDown(keyCode, event);
    }

    /**
     * Defines this dialog icon.
     *
     * @param res resource ID of the new icon
     */
    public void setIconResource(int res) {
        if (dialogIcon != null)
            dialogIcon.setBackgroundResource(res);
    }

    /**
     * Sets the status texts shown on success and on failure.
     *
     * @param positive status text resource shown on success
     * @param negative status text resource shown on failure
     */
    public void setButtonLabels(int positive, int negative) {
        // These resources are not button texts here; onResult shows them as the status text on
        // success or failure.
        positiveLabelRes = positive;
        negativeLabelRes = negative;
    }

    /**
     * Shows this dialog for the specified task ID unless that task is already running.
     * If the task is already running, it will not be executed, only reported with a message.
     *
     * @param id unique process-global task ID
     */
    public void showForTask(int id) {
        // The check and the add happen under one lock, so two calls with the same ID cannot both
        // pass; show() also runs inside the lock and starts the first task.
        synchronized (runningTaskIds) {
            this.taskId = id;

            if (runningTaskIds.indexOf(id) == -1) {
                runningTaskIds.add(id); // remove this at dismiss
                show();
            } else
                Dialogs.showError(context, context.getString(R.string.taskAlreadyRunning));
        }
    }

    /**
     * Dialog override.
     *
     * @param resId resource id for the title string
     */
    @Override
    public void setTitle(int resId) {
        if (titleView != null)
            titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null)
            titleView.setText(title);
    }

    private void setProgressMax(int max) {
        // Non-positive values are ignored so the bar keeps a usable maximum.
        if (progressBar != null && max > 0)
            progressBar.setMax(max);
    }

    private void setStatusText(int resId, int colorId) {
        if (statusView != null) {
            statusView.setText(resId);
            statusView.setTextColor(resources.getColor(colorId));
        }
    }

    private void updateProgress(int row, float value) {
        // Saves the cursor row, edits the target row and moves back, so later appends and reads
        // are not left on the edited row.
        final int old = dataTable.getRowIndex();

        dataTable.goTo(row);
        dataTable.edit();
        // The float is truncated, e.g. 42.7 is stored as "42%"; a value of 100 stores "100%" and
        // hides that row's bar.
        dataTable.getField("Progress_Percent").setString((int) value + "%");
        dataTable.post();
        dataTable.goTo(old);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResult(String result) {
        finished = false;

        // Result details stay hidden while tasks remain and nothing failed; they appear after the
        // last task or on the first error.
        if (pendingTasks.isEmpty() || !result.equals(""))
            contentLayout.setVisibility(View.VISIBLE);

        this.setCanceledOnTouchOutside(true);

        // An empty result means success, and result must be non-null here.
        if (result.equals("")) {
            setStatusText(positiveLabelRes, R.color.successText); // set status to success
            final SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            final Date now = new Date();
            final String firstLine = sdf1.format(now);
            final SimpleDateFormat sdf2 = new SimpleDateFormat(config.dateFormat, Locale.getDefault());
            final String secondLine = sdf2.format(now);

            // Success is completed only after the last task: summary time, success bar drawable
            // and the subclass hook.
            if (pendingTasks.isEmpty()) {
                summaryLayout.setVisibility(View.VISIBLE);
                dateTimeView.setText(secondLine + " - " + firstLine);
                progressBar.setProgressDrawable(resources.getDrawable(R.drawable.progressSuccess));
                onTaskSucceeded(this);
            }
        } else { // set status to error
            // All three flags are set, so the icon and text show as error, since the error flag
            // comes first.
            updateStatus(result, true, true, true);
            setStatusText(negativeLabelRes, R.color.errorText);

            // A newly loaded drawable carries empty bounds, so the old bounds are copied onto it
            // to keep the bar drawn at its size.
            final Rect bounds = progressBar.getProgressDrawable().getBounds();
            progressBar.setProgressDrawable(resources.getDrawable(R.drawable.progressError));
            progressBar.getProgressDrawable().setBounds(bounds); // set drawable bounds
            statusIcon.setBackgroundResource(R.drawable.statusError);
            pendingTasks.clear(); // no more tasks to run
            onTaskFailed(this);
        }
    }

    /**
     * Receives progress updates.
     * Four values update the percent of the last row (fourth value); otherwise the values are
     * (text, progress, error flag, warning flag), the trailing ones being optional.
     */
    @Override
    public void onProgress(String... values) {
        if (values != null) {
            int count = values.length;

            // With exactly four values only the last row's percent changes and values[3] is that
            // percent; the warning flag in values[3] is read only when five or more values are
            // sent.
            if (count == 4) { // percent update of the last row
                final String val = values[3]; // percent value
                updateProgress(dataTable.size() - 1, Float.parseFloat(val));
            } else {
                final String result = values[0];
                final String progress = count > 1 ? values[1] : "";
                // Flags count only when they match the errorFlag or warningFlag string resources;
                // any other text leaves the flag false.
                final boolean isError = count > 2 ? values[2].equals(resources.getString(R.string.errorFlag)) : false;
                final boolean isAlert = count > 3 ? values[3].equals(resources.getString(R.string.warningFlag)) : false;

                updateStatus(result, true, isError, isAlert);

                if (!progress.equals("")) {
                    // Progress is parsed as a double and truncated, e.g. "3.9" becomes 3.
                    final int d = (int) Double.parseDouble(progress);

                    progressBar.setProgress(d);
                    // Integer percent of the bar maximum: progress 3 with a maximum of 12 shows
                    // "25 %".
                    percentView.setText(d * 100 / progressBar.getMax() + " %");
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // Frees the task ID before closing, so a new dialog with the same ID can be shown at once.
        removeRunningTask(this);
        super.dismiss();
    }

    @Override
    public void onTaskStarted() {
        finished = true;
        this.setCanceledOnTouchOutside(false);
        final SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        final String firstLine = sdf1.format(calendar.getTime());
        final SimpleDateFormat sdf2 = new SimpleDateFormat(config.dateFormat, Locale.getDefault());
        final String secondLine = sdf2.format(calendar.getTime());
        // Start time is written as the configured date format, two spaces, then HH:mm:ss.
        timestampView.setText(secondLine + "  " + firstLine);
    }

    /**
     * Releases the task slot if the dialog was not dismissed.
     */
    @Override
    protected void finalize() throws Throwable {
        // Frees the ID if the dialog is collected without being dismissed; after an earlier
        // dismiss the ID is already gone and nothing changes.
        removeRunningTask(this);
        super.finalize();
    }

    /**
     * The returned tasks run in array order, one at a time, each starting after the previous one
     * reports its result.
     */
    public abstract BackgroundTask[] createTasks(Context context);

    /**
     * Shows this dialog and starts the tasks.
     */
    @Override
    public void show() {
        super.show();
        // The list is created and assigned inside the addAll call, so pendingTasks exists before
        // the first task can report back.
        Collections.addAll(pendingTasks = new LinkedList(), createTasks(context));
        runNextTask(pendingTasks);
    }

}
