// Stand-in for the Estimote beacon SDK's BeaconManager, a device part: it does no radio work.
// It keeps the regions that the app monitors and the listener that it registered; whoever plays
// the device (a test, the start) reports entering a region to that listener.
package com.estimote.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {
    private final List<Region> monitoredRegions = new ArrayList<>();
    private MonitoringListener monitoringListener;

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region);

        void onExitedRegion(Region region);
    }

    public BeaconManager(Context context) {
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        // Calls back at once on the calling thread, unlike Estimote's, which calls back only after
        // its beacon service has bound.
        callback.onServiceReady();
    }

    /** A region with the identifier of one already monitored replaces it. */
    public void startMonitoring(Region region) {
        for (Region monitored : new ArrayList<>(monitoredRegions)) {
            if (monitored.getIdentifier().equals(region.getIdentifier())) {
                monitoredRegions.remove(monitored);
            }
        }
        monitoredRegions.add(region);
    }

    public List<Region> getMonitoredRegions() { return monitoredRegions; }

    public MonitoringListener getMonitoringListener() { return monitoringListener; }
}
