/*
 * Answer of getPickupOptions. The delivery fields are package-private and are read only through
 * their getters.
 */
package com.gallara.rxlocal.service.contract.patient;

import com.gallara.rxlocal.service.contract.ServiceResult;

/**
 * When the prescriptions can be picked up, and where they would be delivered.
 */
public class PickupOptionsResult extends ServiceResult {
    /** The pickup time as "/Date(milliseconds)/". */
    public String pickupTimeUtc;
    String deliveryPhoneNumber;
    String deliveryAddress;
    String deliveryCity;
    String deliveryStateCode;
    String deliveryZipCode;
    String deliveryDisclaimer;

    /** The pickup time in milliseconds, read from inside pickupTimeUtc's date wrapper. */
    public long getPickupTime() {
        // Skips the six characters of "/Date(" and the closing ")/", so "/Date(1500000000000)/"
        // gives 1500000000000. Any other text between the parentheses, or a null field, makes the
        // parse throw.
        return Long.parseLong(pickupTimeUtc.substring(6, pickupTimeUtc.length() - 2));
    }

    public String getDeliveryPhoneNumber() { return deliveryPhoneNumber; }

    public String getDeliveryAddress() { return deliveryAddress; }

    public String getDeliveryCity() { return deliveryCity; }

    public String getDeliveryStateCode() { return deliveryStateCode; }

    public String getDeliveryZipCode() { return deliveryZipCode; }

    public String getDeliveryDisclaimer() { return deliveryDisclaimer; }
}
