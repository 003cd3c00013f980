/*
 * Checks that after a PIN sign-in the beacon service monitors the regions that the settings
 * brought in, and that it notifies at most once per interval. The test builds the service from the
 * start intent that sign-in left behind. It then plays the device by calling the stub manager's
 * listener directly.
 */
package com.gallara.rxlocal.beacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.gallara.rxlocal.AppTest;
import com.gallara.rxlocal.ui.ui.PinLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class BeaconServiceTest extends AppTest {

    @Test
    public void notifiesNearPharmacyOncePerInterval() throws Exception {
        prefs.setPin("1234");
        var pin = Robolectric.buildActivity(PinLoginActivity.class).setup().get();
        // Waits for the settings fetch to store the beacon regions before the PIN is typed.
        waitFor(() -> prefs.getBeaconRegions() != null);
        typePin(pin, "1234");
        var beacons = Robolectric.buildService(BeaconService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get().beaconManager;
        assertEquals("[Gallara Front Door11, Gallara Pickup Counter12]",
                beacons.getMonitoredRegions().stream().map(r -> r.getIdentifier() + r.getMajor() + r.getMinor()).toList().toString());
        var nm = app.getSystemService(NotificationManager.class);
        // Entries come at 0 s, then 599 s later, then 1 s after that. The test expects no
        // notification at 599 s and a new one once 600 s have passed since the first.
        for (int seconds : new int[] {0, 599, 1}) {
            nm.cancelAll();
            ShadowLooper.idleMainLooper(seconds * 1000);
            beacons.getMonitoringListener().onEnteredRegion(beacons.getMonitoredRegions().get(0));
            assertEquals(seconds == 599 ? 0 : 1, shadowOf(nm).size());
        }
        assertEquals("You are near Gallara Pharmacy", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
