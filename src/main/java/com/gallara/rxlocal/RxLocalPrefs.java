/*
 * Reads and writes the app's session and settings as strings under fixed keys. Every getter asks
 * the file afresh, so wrappers made by getSharedPrefs() with any context see the same values, and
 * setters commit through apply(). The security token is kept as Gson JSON and the location by its
 * name alone. The lock flag is kept together with the name of the screen that set it.
 */
package com.gallara.rxlocal;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallara.rxlocal.location.Location;
import com.gallara.rxlocal.security.SecurityToken;
import com.google.gson.Gson;

/**
 * The app's stored session and settings, kept in one SharedPreferences file.
 */
public class RxLocalPrefs {
    /**
     * Keys in the file; renaming one leaves any value already stored under the old key unread.
     */
    private static final String PIN = "pin";
    private static final String SECURITY_TOKEN = "securityToken";
    private static final String LOCATION_NAME = "locationName";
    private static final String LOCATION_IMAGE = "locationImage";
    private static final String LOCATION_IMAGE_ID = "locationImageID";
    private static final String TOUCH_ID = "touchID";
    private static final String IS_SAMSUNG = "isSamsung";
    private static final String LOCKED = "locked";
    private static final String LOCK_ACTIVITY = "lockActivity";
    private static final String LAST_VERSION_PROMPT_ON = "lastVersionPromptOn";
    private static final String LAST_VERSION_PROMPT_ID = "lastVersionPromptID";
    private static final String BEACON_REGIONS = "beaconRegions";
    private static final String NOTIFICATION_INTERVAL_SECONDS = "notificationIntervalSeconds";
    private static final String PIONEER_PERSON_ID = "pioneerPersonID";
    private static final String OTHER_PATIENT_IDS = "otherPatientIDs";
    private static final String PRIMARY_NAME = "primaryName";
    private static final String REFILL_COMMENT = "refillComment";

    private final SharedPreferences prefs;

    private RxLocalPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app. The file name must not change, or values
        // already stored are no longer found.
        prefs = context.getSharedPreferences("RxLocalPrefs", Context.MODE_PRIVATE);
    }

    public static RxLocalPrefs getSharedPrefs(Context context) {
        // A new wrapper per call costs little, since Android hands back the same SharedPreferences
        // object for the same file name.
        return new RxLocalPrefs(context);
    }

    private String get(String key) {
        // A missing key reads as null, which callers must expect.
        return prefs.getString(key, null);
    }

    private void set(String key, String value) {
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure, so a read straight after already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    /** The stored PIN masked, so that its length is the PIN's; null when no PIN is stored. */
    public String getPinLength() {
        String pin = get(PIN);
        // Each character becomes a star: a stored "1234" gives "****".
        return pin == null ? null : pin.replaceAll(".", "*");
    }

    public void setPin(String pin) { set(PIN, pin); }

    public boolean isPinValid(String pin) {
        // Throws NullPointerException when pin is null. With no PIN stored, no pin matches.
        return pin.equals(get(PIN));
    }

    public SecurityToken getSecurityToken() {
        // With no token stored, Gson is handed null and returns null.
        return new Gson().fromJson(get(SECURITY_TOKEN), SecurityToken.class);
    }

    public void setSecurityToken(SecurityToken token) { set(SECURITY_TOKEN, new Gson().toJson(token)); }

    /** Signs out: the token and the PIN are dropped. */
    public void logOut() {
        // Both keys go in one edit, so they are dropped together; every other setting is kept.
        prefs.edit().remove(SECURITY_TOKEN).remove(PIN).apply();
    }

    /**
     * Only the name is kept, so a fresh Location is built from it. Its name is null when none was
     * set.
     */
    public Location getLocation() { return new Location(get(LOCATION_NAME)); }

    public void setLocation(Location location) { set(LOCATION_NAME, location.getLocationName()); }

    public String getLocationImage() { return get(LOCATION_IMAGE); }

    public void setLocationImage(String image) { set(LOCATION_IMAGE, image); }

    /** "0" until the settings store the pharmacy's image ID. */
    public String getLocationImageID() { return prefs.getString(LOCATION_IMAGE_ID, "0"); }

    public void setLocationImageID(String id) { set(LOCATION_IMAGE_ID, id); }

    /** "t" when the device's touch ID unlock is on. */
    public String getTouchIDkey() { return get(TOUCH_ID); }

    public void setTouchIDkey(String value) { set(TOUCH_ID, value); }

    /** "t" when the device is a Samsung one, whose own fingerprint SDK is used. */
    public String getIsSamsung() { return get(IS_SAMSUNG); }

    public void setIsSamsung(String value) { set(IS_SAMSUNG, value); }

    /**
     * Defaults to locked, so a flag that was never written still asks for the PIN.
     */
    public boolean getLockStatus() { return prefs.getBoolean(LOCKED, true); }

    public void setLockStatus(boolean locked, String activityName) {
        // The flag and the screen name are written in one edit; lock() passes null as the name.
        prefs.edit().putBoolean(LOCKED, locked).putString(LOCK_ACTIVITY, activityName).apply();
    }

    public void setLastVersionPromptOn(String date) { set(LAST_VERSION_PROMPT_ON, date); }

    public void setLastVersionPromptID(String id) { set(LAST_VERSION_PROMPT_ID, id); }

    public String getBeaconRegions() { return get(BEACON_REGIONS); }

    public void setBeaconRegions(String regions) { set(BEACON_REGIONS, regions); }

    public String getNotificationIntervalSeconds() { return get(NOTIFICATION_INTERVAL_SECONDS); }

    public void setNotificationIntervalSeconds(String seconds) { set(NOTIFICATION_INTERVAL_SECONDS, seconds); }

    public String getPioneerPersonID() { return get(PIONEER_PERSON_ID); }

    public void setPioneerPersonID(String id) { set(PIONEER_PERSON_ID, id); }

    public String getOtherPatientIDs() { return get(OTHER_PATIENT_IDS); }

    public void setOtherPatientIDs(String ids) { set(OTHER_PATIENT_IDS, ids); }

    public String getPrimaryName() { return get(PRIMARY_NAME); }

    public void setPrimaryName(String name) { set(PRIMARY_NAME, name); }

    public String getRefillComment() { return get(REFILL_COMMENT); }

    public void setRefillComment(String comment) { set(REFILL_COMMENT, comment); }
}
