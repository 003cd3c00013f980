// Stand-in for the Estimote beacon SDK's region: the beacons of one UUID, major and minor.
package com.estimote.sdk;

import java.util.UUID;

public class Region {
    private final String identifier;
    /**
     * Kept but never exposed here, unlike Estimote's Region, which has getProximityUUID.
     */
    private final UUID proximityUUID;
    private final Integer major, minor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() { return identifier; }

    public Integer getMajor() { return major; }

    public Integer getMinor() { return minor; }
}
