package data.export;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import app.util.AppUtils;
import app.util.LogWriter;
import app.util.ProgressTask;

public abstract class BackgroundTask extends ProgressTask {

    private ProgressListener listener;

    private static Thread.UncaughtExceptionHandler installedUEH;
    private static Thread.UncaughtExceptionHandler wrappedUEH;

    public BackgroundTask(Context context) {
        this(context, ProgressTask.ProgressMode.PROGRESS_OFF);
    }

    public BackgroundTask(Context context, ProgressTask.ProgressMode progressMode) {
        super(context, progressMode);
    }

    @Override
    protected final String doInBackground2(Object... params) {
        // The result is built first and the handler is installed only afterwards.
        final String result = buildResult(params);
        // Captured before replacing it, so exceptions other than timeouts still reach the handler
        // that was current before. The default handler applies to every thread, and a run replaces
        // the handler installed by an earlier run instead of wrapping it.
        final Thread.UncaughtExceptionHandler androidDefaultUEH;
        synchronized (BackgroundTask.class) {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            androidDefaultUEH = (current == installedUEH) ? wrappedUEH : current;
        }
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // A TimeoutException is logged and stops here, and the previous handler is not
                // called for it.
                if(ex instanceof TimeoutException){

                    AppUtils.logException(ex);
                    LogWriter.logToDatabase(context, "ERROR", BackgroundTask.this.getClass().getSimpleName(),
                            AppUtils.stackTraceToString(ex), "");
                }
                else
                {
                    androidDefaultUEH.uncaughtException(thread, ex);

                }
            }


        };
		/*
		 * Install a default handler that logs timeouts and passes every
		 * other exception on to the previous default handler.
		 */
        synchronized (BackgroundTask.class) {
            wrappedUEH = androidDefaultUEH;
            installedUEH = handler;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return result;
    }

    @Override
    protected void onPostExecute2(String result) {
        super.onPostExecute2(result);
        // The listener is optional. Without one, only the superclass handling runs.
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected void updateProgress(String... values) {
        super.updateProgress(values);
        if (listener != null) {
            listener.onProgress(values);
        }
    }
    
    public abstract int getStepCount();

    protected abstract String buildResult(Object... params);

    /**
     * Returns this for chaining. The listener must be set before execution starts to receive
     * onTaskStarted.
     */
    public BackgroundTask setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ProgressListener {
        public void onTaskStarted();
        public void onProgress(String... values);
        public void onResult(String result);
    }

    /**
     * The untyped callbacks forward to the String versions. Results must be Strings, or the cast
     * throws ClassCastException.
     */
    @Override
    protected void onPostExecute(Object o) {
        onPostExecute2((String)o);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return doInBackground2(objects);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onTaskStarted();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // publishProgress("a", "b") on this raw AsyncTask passes an Object[]: copied into a String[].
        updateProgress(Arrays.copyOf(values, values.length, String[].class));
    }
}
