/*
 * Answer of submitRefill. pickupTime has the same wrapper that PickupOptionsResult.getPickupTime()
 * strips.
 */
package com.gallara.rxlocal.service.contract.refill;

import com.gallara.rxlocal.service.contract.ServiceResult;

public class RefillResponse extends ServiceResult {
    /** When the refill is ready, as "/Date(milliseconds)/". */
    public String pickupTime;
}
