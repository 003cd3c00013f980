/*
 * Holds a pharmacy name; RxLocalPrefs stores a Location and rebuilds it from that name alone.
 */
package com.gallara.rxlocal.location;

/**
 * The pharmacy that the user signed in at.
 */
public class Location {
    private final String locationName;

    public Location(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationName() {
        return locationName;
    }
}
