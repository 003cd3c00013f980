/*
 * Runs as a sticky service that connects to the Estimote BeaconManager. Once the manager is ready,
 * it monitors each region in the beaconRegions JSON array that the settings stored. Entering any
 * region posts one notification naming the stored pharmacy, unless the last one was less than
 * notificationIntervalSeconds ago. That last time lives only in this service instance, so a
 * restart forgets it.
 */
package com.gallara.rxlocal.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocalmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Watches the pharmacy's beacon regions that the settings stored, and tells the user when they
 * are near the pharmacy, no more often than the stored notification interval.
 */
public class BeaconService extends Service implements BeaconManager.MonitoringListener {
    private static final String CHANNEL = "beacons";
    private static final String TAG = "BeaconService";

    BeaconManager beaconManager;
    /**
     * -1 marks that nothing has been notified yet, so the first entry always notifies.
     */
    private long lastNotified = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Made once per instance, since onStartCommand runs again on every start request.
        if (beaconManager == null) {
            beaconManager = new BeaconManager(this);
            beaconManager.setMonitoringListener(this);
        }
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                startMonitoring();
            }
        });
        // START_STICKY has the system restart the service after it is killed; the regions are then
        // read again on reconnect.
        return START_STICKY;
    }

    private void startMonitoring() {
        try {
            JSONArray regions = new JSONArray(RxLocalPrefs.getSharedPrefs(this).getBeaconRegions());
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.getJSONObject(i);
                beaconManager.startMonitoring(new Region(region.getString("Identifier"),
                        UUID.fromString(region.getString("ProximityUUID")), region.getInt("Major"), region.getInt("Minor")));
            }
        } catch (JSONException | NullPointerException e) {
            // A missing array makes the JSONArray constructor throw and lands here. A bad entry
            // ends the loop, and the regions before it stay monitored.
            Log.d(TAG, "no beacon regions stored");
        }
    }

    @Override
    public void onEnteredRegion(Region region) {
        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
        String interval = prefs.getNotificationIntervalSeconds();
        long now = SystemClock.elapsedRealtime();
        // Elapsed realtime keeps counting through sleep and ignores clock changes. Example: an
        // interval of "600" gives 600000 ms, so an entry five minutes after the last notice is
        // skipped. A null interval never holds a notice back.
        if (lastNotified >= 0 && interval != null && now - lastNotified < Long.parseLong(interval) * 1000) {
            return;
        }
        lastNotified = now;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26. Creating one again with the same ID does not add a
            // second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.near_pharmacy, prefs.getLocation().getLocationName()))
                .build();
        // A fixed ID makes each notice replace the last one instead of stacking.
        manager.notify(1, notification);
    }

    @Override
    public void onExitedRegion(Region region) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
