// Stand-in for the Crashlytics crash reporting SDK: it only logs what the app reports.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        // Writes to logcat only, while the Crashlytics SDK keeps the message for the next crash
        // report.
        Log.w(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
