/*
 * Runs an array of BackgroundTasks one after another inside a dialog and logs their messages in a
 * list. onViewCreated binds the widgets, builds a five-field in-memory dataset, attaches an
 * adapter to it and queues the tasks. Each task's result callback runs onResult and then starts
 * the next task. Progress messages either append log rows or rewrite the percentage of the last
 * row, and the adapter draws each row's color, icon and progress bar from those fields. The
 * running flag, set when a task starts and cleared on its result, makes the dialog swallow the
 * back key in between.
 */
package app.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import app.binding.SimpleDataAdapter;
import data.AppConfig;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.Record;
import data.export.BackgroundTask;
import fr.ralrevex.android.hm1.R;
import ui.SupportFragmentBase;
import app.util.OrientationLock;

public class TaskLogDialog extends SupportFragmentBase implements View.OnClickListener, BackgroundTask.ProgressListener {
    /**
     * Static registry shared by every dialog; unregister removes entries while holding its lock.
     */
    private static final SparseArray instances = new SparseArray<>();

    protected AppConfig config;
    BackgroundTask[] tasks;

    private ClientDataSet dataModel;
    /**
     * Tasks not yet started; because a task's result is handled before the next one is taken, an
     * empty queue in onResult means the last task has finished.
     */
    LinkedList pendingTasks;

    private ProgressBar progressBar;
    private ProgressBar busyBar;
    private TextView percentText;
    private TextView statusText;
    private TextView endTimeText;
    private TextView startTimeText;
    private TextView logText;
    private LinearLayout startInfoLayout;
    private RelativeLayout logContainer;
    private ImageView iconView;
    private ListView listView;
    private SimpleDataAdapter dataAdapter;

    private TextView titleText;
    private ImageView headerIcon;

    /**
     * iconRes and titleRes are only read in bindViews, so their setters must be called before the
     * view is created.
     */
    private int iconRes;
    private int titleRes;
    private int endTextRes;
    private int okTextRes;

    private boolean running;


    /**
     * One dataset row per log line; the flag fields hold booleans and are read back by name in the
     * adapter.
     */
    private void initDataModel() {
        dataModel = new ClientDataSet(context);
        dataModel.fieldDefs.add(new FieldDef("TextContent", FieldDef.FieldType.dtfString));
        dataModel.fieldDefs.add(new FieldDef("IsError", FieldDef.FieldType.dtfOther));
        dataModel.fieldDefs.add(new FieldDef("IsWarning", FieldDef.FieldType.dtfOther));
        dataModel.fieldDefs.add(new FieldDef("IsSetIcone", FieldDef.FieldType.dtfOther));
        dataModel.fieldDefs.add(new FieldDef("Progress_Percent", FieldDef.FieldType.dtfString));
    }

    /**
     * Empty messages add no row. Each new row starts at "100%", so its progress bar stays hidden
     * until a four-value progress message writes a lower percentage into it.
     */
    private void addDataRow(String content, boolean isIcone, boolean isError, boolean isWarning) {
        if (!content.equals("")) {
            dataModel.append();
            dataModel.getField("TextContent").setValue(content);
            dataModel.getField("IsError").setBoolean(isError);
            dataModel.getField("IsWarning").setBoolean(isWarning);
            dataModel.getField("IsSetIcone").setBoolean(isIcone);
            dataModel.getField("Progress_Percent").setValue("100%");
            dataModel.post();
        }
    }

    private void setupAdapter() {
        // These ids match the case labels in bindWidget below.
        String[] ids = new String[]{"IM_ICResultExecThread", "TV_Content", "Pb_progressBarLoadingFile"};
        dataAdapter = new SimpleDataAdapter(context, R.layout.taskLogItem, dataModel, ids) {
            @Override
            protected void bindWidget(View view, View root, String tag, Record record, int position) {
                super.bindWidget(view, root, tag, record, position);
                switch (tag) {
                    case "Pb_progressBarLoadingFile":
                    case "Progress_Percent":
                        // only the last, unfinished row shows its progress
                        String progress = record.getField("Progress_Percent").getString();
                        view.setVisibility("100%".equals(progress)
                                || position != (TaskLogDialog.this.dataModel.size() - 1)
                                ? View.GONE : View.VISIBLE);
                        break;
                    case "TV_Content":
                        TextView textView = (TextView) view;
                        String content = record.getField("TextContent").getString();
                        SpannableString spannableString = new SpannableString(content);
                        boolean err = record.getField("IsError").asBoolean();
                        boolean warn = record.getField("IsWarning").asBoolean();
                        // Error takes precedence over warning, so a row flagged as both is drawn
                        // red.
                        if (err) {
                            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, content.length(), 0);
                        } else if (warn) {
                            spannableString.setSpan(new ForegroundColorSpan(TaskLogDialog.this.resources.getColor(R.color.warningText)), 0, content.length(), 0);
                        } else {
                            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, content.length(), 0);
                        }
                        textView.setText(spannableString);
                        break;
                    case "IM_ICResultExecThread":
                        ImageView imageView = ((ImageView) view);
                        boolean isError = record.getField("IsError").asBoolean();
                        boolean isWarning = record.getField("IsWarning").asBoolean();
                        boolean isIcon = record.getField("IsSetIcone").asBoolean();
                        // Icon priority is error, then warning, then the info icon; a row with no
                        // flag gets no background.
                        if (isError) {
                            imageView.setBackgroundResource(R.drawable.iconError);
                        } else if (isWarning) {
                            imageView.setBackgroundResource(R.drawable.iconWarning);
                        } else if (isIcon) {
                            imageView.setBackgroundResource(R.drawable.iconInfo);
                        } else {
                            imageView.setBackground(null);
                        }
                        break;
                }
            }

            // Rows cannot be clicked or selected; the list only displays.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };
        listView.setAdapter(dataAdapter);
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        busyBar = view.findViewById(R.id.busyBar);
        percentText = view.findViewById(R.id.percentText);
        statusText = view.findViewById(R.id.statusText);
        endTimeText = view.findViewById(R.id.endTimeText);
        startTimeText = view.findViewById(R.id.startTimeText);
        logText = view.findViewById(R.id.logText);
        startInfoLayout = view.findViewById(R.id.startInfoLayout);
        logContainer = view.findViewById(R.id.logContainer);
        iconView = view.findViewById(R.id.iconView);
        titleText = view.findViewById(R.id.titleText);
        headerIcon = view.findViewById(R.id.headerIcon);
        listView = view.findViewById(R.id.listView);
        // Keeps the newest log row scrolled into view as rows are appended.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        titleText.setText(titleRes);
        headerIcon.setBackgroundResource(iconRes);
    }

    /**
     * The tasks array must be set here, because onViewCreated copies every element of it into the
     * queue.
     */
    public static TaskLogDialog newInstance(Context context, AppConfig config, BackgroundTask[] tasks, boolean canceable) {
        TaskLogDialog f = (TaskLogDialog) SupportFragmentBase.newInstance(context, TaskLogDialog.class, canceable);
        f.tasks = tasks;
        f.config = config;
        return f;
    }

    // runs the queued tasks one after another
    private void runNextTask(LinkedList pendingTasks) {
        // Each task gets its own listener that forwards to this dialog's callbacks. The next task
        // starts only from the result callback, so tasks never overlap, and an empty queue ends
        // the chain.
        if (!pendingTasks.isEmpty()) {
            BackgroundTask task = (BackgroundTask) pendingTasks.removeFirst();
            setProgressMax(task.getStepCount());
            task.setListener(new BackgroundTask.ProgressListener() {
                @Override
                public void onResult(String result) {
                    TaskLogDialog.this.onResult(result);
                    runNextTask(pendingTasks);
                }

                @Override
                public void onProgress(String... values) {
                    TaskLogDialog.this.onProgress(values);
                }

                @Override
                public void onTaskStarted() {
                    TaskLogDialog.this.onTaskStarted();
                }
            });
            task.execute();
        }
    }

    /**
     * Finds this dialog's key by value and removes it; if the dialog is not in the registry,
     * nothing changes.
     */
    private static void unregister(TaskLogDialog dlg) {
        synchronized (instances) {
            int index = instances.indexOfValue(dlg);
            if (index != -1) {
                int key = instances.keyAt(index);
                instances.remove(key);
            }
        }
    }

    private void setProgressMax(int max) {
        // A step count of zero or less keeps the previous maximum.
        if (progressBar != null && max > 0) {
            progressBar.setMax(max);
        }
    }

    private void setStatusText(int text, int colorRes) {
        if (statusText != null) {
            statusText.setText(text);
            statusText.setTextColor(resources.getColor(colorRes));
        }
    }

    /**
     * Moves the dataset cursor to the target row and edits it, then restores the cursor, so the
     * current row stays the same for later calls. A progress of 42.7 is stored as "42%".
     */
    private void updateProgress(int index, float progress) {
        int currentIndex = dataModel.getRowIndex();
        dataModel.goTo(index);
        dataModel.edit();
        dataModel.getField("Progress_Percent").setValue("" + (int) progress + "%");
        dataModel.post();
        dataModel.goTo(currentIndex);
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    protected int[] getDialogSize() {
        // Tablets get a fixed size from dimension resources; on other devices null is returned.
        if (OrientationLock.isTablet(context)) {
            int width = resources.getDimensionPixelSize(R.dimen.dialogWidth);
            int height = resources.getDimensionPixelSize(R.dimen.dialogHeight);
            return new int[]{width, height};
        }
        return null;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Empty hook, called after a warning has been logged; subclasses may override it.
     */
    protected void onLogUpdated(Fragment context) {

    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    @Override
    public void onResult(String warning) {
        running = false;

        // Shows the log container only once the final task has finished.
        if (pendingTasks.isEmpty()) {
            logContainer.setVisibility(View.VISIBLE);
        }

        // A non-empty result counts as failure: the row is flagged info, error and warning at
        // once, so it renders red with the error icon.
        if (warning != null && !warning.equals("")) {
            logText.append(warning);
            addDataRow(warning, true, true, true);
            setStatusText(okTextRes, R.color.statusFailed);

            // The replacement drawable is given the old drawable's bounds so that it occupies the
            // same area.
            Rect r = progressBar.getProgressDrawable().getBounds();
            progressBar.setProgressDrawable(resources.getDrawable(R.drawable.progressFailed));
            progressBar.getProgressDrawable().setBounds(r);
            iconView.setBackgroundResource(R.drawable.resultFailed);
            onLogUpdated(this);
        } else {
            setStatusText(endTextRes, R.color.statusDone);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            String tEnd = format.format(calendar.getTime());
            format = new SimpleDateFormat(config.dateFormat, Locale.getDefault());
            String dEnd = format.format(calendar.getTime());
            // The finish stamp, "date -time", is shown only after the last task.
            if (pendingTasks.isEmpty()) {
                startInfoLayout.setVisibility(View.VISIBLE);
                startTimeText.setText(dEnd + " -" + tEnd);
            }
        }
        // From here on, touches outside the dialog may close it, which onCreateDialog had
        // disabled.
        busyBar.setVisibility(View.INVISIBLE);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Stores the two string resources onResult writes into the status text: endText on success,
     * okText on a warning result.
     */
    public void setResultColors(int endText, int okText) {
        this.endTextRes = endText;
        this.okTextRes = okText;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public void onProgress(String... values) {
        if (values != null) {
            int n = values.length;
            // Exactly four values form a percentage update for the last log row; any other count
            // is a new log message.
            if (n == 4) {
                updateProgress(dataModel.size() - 1,
                        Float.parseFloat(values[3]));
            } else {
                String content = values[0];
                String strPercent = n > 1 ? values[1] : "";
                // The warning flag needs at least five values, since a count of exactly four takes
                // the branch above.
                boolean isError = n > 2 ? values[2].equals(resources.getString(R.string.errorMarker)) : false;
                boolean isWarning = n > 3 ? values[3].equals(resources.getString(R.string.warningMarker)) : false;
                logText.append("\n");
                addDataRow(content, true, isError, isWarning);
                if (!strPercent.equals("")) {
                    // The value is truncated and then scaled by the bar's maximum: "3.9" becomes
                    // 3, and with a maximum of 12 the text shows 3*100/12 = "25 %" in integer
                    // division.
                    int percent = (int) Double.parseDouble(strPercent);
                    progressBar.setProgress(percent);
                    percentText.setText(percent * 100 / progressBar.getMax() + " %");
                }
            }
        }
    }

    @Override
    public void onTaskStarted() {
        running = true;
        // Writes the start date (in the configured format) and time, separated by two spaces, into
        // endTimeText.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String time = format.format(calendar.getTime());
        format = new SimpleDateFormat(config.dateFormat, Locale.getDefault());
        String date = format.format(calendar.getTime());
        endTimeText.setText(date + "  " + time);
        busyBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes any registry entry on garbage collection as well, in case dismiss was never
        // called.
        unregister(this);
        super.finalize();
    }

    @Override
    public void onClick(View view) {
        // Any click handled here closes the dialog through dismiss(), which unregisters it first.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taskLogDialog, container, false);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the list must be bound before setupAdapter, and the dataset built before
        // the adapter wraps it. Each call rebuilds the queue from the full tasks array and starts
        // it.
        bindViews(view);
        initDataModel();
        setupAdapter();
        pendingTasks = new LinkedList();
        Collections.addAll(pendingTasks, tasks);
        runNextTask(pendingTasks);
    }

    @Override
    public void dismiss() {
        // The dialog leaves the registry before the framework dismisses it.
        unregister(this);
        super.dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside are ignored until onResult enables them.
        dialog.setCanceledOnTouchOutside(false);
        // the back key is swallowed while a task is running
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false for any other key, or once nothing is running, leaves the
                // default handling in place.
                return keyCode == KeyEvent.KEYCODE_BACK && running;
            }
        });
        return dialog;
    }
}
