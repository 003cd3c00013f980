/*
 * Shows the outcome of a submitted refill. When the "isPickup" extra is true, the "PickupTime"
 * extra is formatted as a local date and time inside the pickup message; otherwise a fixed
 * delivery message is shown.
 */
package com.gallara.rxlocal.ui.refill;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.gallara.rxlocal.ui.BaseSecureCustomActionMenuActivity;
import com.gallara.rxlocalmobile.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Confirms a submitted refill: the pickup time for a pickup, the delivery otherwise.
 */
public class RefillConfirmationActivity extends BaseSecureCustomActionMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refill_confirmation);
        TextView confirmation = (TextView) findViewById(R.id.confirmationText);
        // When the flag is absent it reads as false, so the delivery text is the default.
        if (getIntent().getBooleanExtra("isPickup", false)) {
            // The time is read as epoch milliseconds, and a missing extra gives 0, the epoch
            // itself.
            Date pickupTime = new Date(getIntent().getLongExtra("PickupTime", 0));
            String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(pickupTime);
            confirmation.setText(getString(R.string.refill_pickup_at, time));
        } else {
            confirmation.setText(R.string.refill_delivery);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setActionMenuActionTitleText(getString(R.string.refill_submitted));
        return true;
    }
}
