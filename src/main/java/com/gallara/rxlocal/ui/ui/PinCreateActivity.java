/*
 * Collects a new PIN in two rounds through one entry field. savePin keeps the first non-empty
 * entry in firstPin; a second equal entry is stored in RxLocalPrefs and closes the screen. A
 * different second entry clears firstPin, so the next Save starts the pair over.
 */
package com.gallara.rxlocal.ui.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.ui.BaseCustomActionMenuActivity;
import com.gallara.rxlocalmobile.R;

/**
 * The first run's PIN: entered twice, then stored; the PIN screen then unlocks with it. A
 * mismatch asks again from the start.
 */
public class PinCreateActivity extends BaseCustomActionMenuActivity {
    /**
     * Null until the first non-empty entry arrives; while it is non-null, the next entry is
     * checked against it.
     */
    private String firstPin;
    private EditText pinEntry;
    private TextView pinPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_create);
        pinEntry = (EditText) findViewById(R.id.pinEntry);
        pinPrompt = (TextView) findViewById(R.id.pinPrompt);
    }

    @Override
    public void onBackPressed() {
        // a PIN must be chosen
    }

    public void savePin(View view) {
        String pin = pinEntry.getText().toString();
        // The field is cleared before any check, so no round leaves the typed digits on screen.
        pinEntry.setText("");
        if (pin.isEmpty()) {
            return;
        }
        if (firstPin == null) {
            firstPin = pin;
            pinPrompt.setText(R.string.pin_confirm);
        } else if (firstPin.equals(pin)) {
            RxLocalPrefs.getSharedPrefs(this).setPin(pin);
            finish();
        } else {
            firstPin = null;
            pinPrompt.setText(R.string.pin_mismatch);
        }
    }
}
