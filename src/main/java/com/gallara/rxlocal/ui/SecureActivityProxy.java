/*
 * The started-screen count and the skip flag are static and shared by all secure screens; the lock
 * flag itself lives in RxLocalPrefs.
 */
package com.gallara.rxlocal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.ui.ui.PinLoginActivity;

/**
 * The app lock of the secure screens. The app is locked at a cold start and once all of its
 * secure screens have gone to the background; a secure screen that comes back while the app is
 * locked shows the PIN screen over itself, unless skipNextPinPrompt() lets that one return pass.
 */
public class SecureActivityProxy {
    private static int startedScreens;
    private static boolean skipNextPrompt;

    public static void lock(Context context) {
        startedScreens = 0;
        RxLocalPrefs.getSharedPrefs(context).setLockStatus(true, null);
    }

    public static void skipNextPinPrompt() {
        skipNextPrompt = true;
    }

    static void onStart() {
        startedScreens++;
    }

    /**
     * The skip flag is spent whether or not the app is locked, so it covers only the next resume.
     */
    static void onResume(Activity activity) {
        if (skipNextPrompt) {
            skipNextPrompt = false;
        } else if (RxLocalPrefs.getSharedPrefs(activity).getLockStatus()) {
            activity.startActivity(new Intent(activity, PinLoginActivity.class));
        }
    }

    static void onStop(Activity activity) {
        // Example: opening one secure screen from another starts the second before the first
        // stops, so the count goes 1, 2, 1 and no lock follows. Leaving the app brings the count
        // to 0 and locks.
        if (--startedScreens <= 0) {
            lock(activity);
        }
    }
}
