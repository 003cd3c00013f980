/*
 * Writes each message at info level under the single "RxLocal" tag, so all of the app's entries
 * can be filtered together.
 */
package com.gallara.util;

import android.util.Log;

/**
 * The app's log of what the user did and what the service answered.
 */
public class RxLocalLogger {
    private static final String TAG = "RxLocal";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
