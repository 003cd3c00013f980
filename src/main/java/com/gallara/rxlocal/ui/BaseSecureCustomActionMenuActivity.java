/*
 * Adds the app lock to the custom action bar screens. It reports onStart, onResume and onStop to
 * SecureActivityProxy, each after the superclass call.
 */
package com.gallara.rxlocal.ui;

/**
 * A custom action bar screen behind the app lock.
 */
public abstract class BaseSecureCustomActionMenuActivity extends BaseCustomActionMenuActivity {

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
}
