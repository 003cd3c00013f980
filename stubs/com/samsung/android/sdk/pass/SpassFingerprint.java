// Stand-in for Samsung's Pass fingerprint reader, a device part: it reads no finger. Whoever
// plays the device (a test, the start) gives the identify result to the listener that the app
// registered, which identifyListener holds.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {
    public static IdentifyListener identifyListener;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    /**
     * No dialog is shown and enablePassword is ignored, unlike the Pass SDK's identify dialog.
     */
    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        identifyListener = listener;
        listener.onReady();
        listener.onStarted();
    }

    public void cancelIdentify() {
        identifyListener = null;
    }
}
