// Stand-in for the Estimote beacon SDK's entry point: it keeps the application context.
package com.estimote.sdk;

import android.content.Context;

public class EstimoteSDK {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
