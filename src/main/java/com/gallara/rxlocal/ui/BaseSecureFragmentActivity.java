/*
 * Reports onStart, onResume and onStop to SecureActivityProxy, as the custom action bar secure
 * screens do, but on a plain AppCompatActivity; goBack() just finishes it.
 */
package com.gallara.rxlocal.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of fragments behind the app lock.
 */
public abstract class BaseSecureFragmentActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        SecureActivityProxy.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SecureActivityProxy.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureActivityProxy.onStop(this);
    }

    /** Leaves the screen. */
    public void goBack() {
        finish();
    }
}
