/*
 * Stand-in for the Crashlytics crash-reporting kit, which is not served: it writes what it is
 * given to Android's log instead of sending reports.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
