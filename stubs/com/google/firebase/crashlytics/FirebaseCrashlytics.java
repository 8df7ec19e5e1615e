/*
 * Stand-in for Firebase Crashlytics (not served by Maven Central, and a reporting service that is
 * not rebuilt here): the members the app calls, which write to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * These only log; the real class keeps them for crash reports.
     */
    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user=" + id);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded", throwable);
    }
}
