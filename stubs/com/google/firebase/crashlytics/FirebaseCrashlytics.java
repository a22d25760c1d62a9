/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the calls the app
 * makes and writes them to android.util.Log instead of sending crash reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";

    private static FirebaseCrashlytics instance;

    public static FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.v(TAG, key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded", throwable);
    }

    public void log(String message) {
        Log.v(TAG, message);
    }
}
