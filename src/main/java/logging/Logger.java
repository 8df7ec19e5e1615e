/*
 * Writes every message to the Android log. The verbose and exception entries carry, instead of a
 * message, the calling class and method, which it finds from the current thread's stack.
 */
package logging;

import android.util.Log;

/**
 * Static log of the camera decoder stack (Honeywell decoder, camera, plugins, SocketCam C860),
 * written to the Android log under one tag. trace and logEntry name the calling method.
 */
public final class Logger {

    private static final String TAG = "HSMLog";

    private Logger() {
    }

    private static String caller() {
        // [0] getStackTrace, [1] caller(), [2] the Logger method, [3] its caller
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // With three frames or fewer there is no caller to name, and the entry text is then empty.
        if (stack.length > 3) {
            return stack[3].getClassName() + "." + stack[3].getMethodName();
        }
        return "";
    }

    public static void trace() {
        Log.v(TAG, caller());
    }

    public static void logEntry() {
        Log.v(TAG, caller());
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String tag, String message) {
        // Unlike the other methods, this logs under the tag passed in, not the shared one.
        Log.d(tag, message);
    }

    public static void logMessage(String message) {
        // String.valueOf lets a null message be logged as the text null.
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logError(Exception e) {
        // The three exception methods write the same entry: the caller as the message, with the
        // exception's stack trace attached.
        Log.e(TAG, caller(), e);
    }

    public static void logException(Exception e) {
        Log.e(TAG, caller(), e);
    }

    public static void log(Exception e) {
        Log.e(TAG, caller(), e);
    }

    /** The Android log keeps nothing open, so there is nothing to flush or close. */
    public static void shutdown() {
    }
}
