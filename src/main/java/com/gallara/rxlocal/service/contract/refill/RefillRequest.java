/*
 * Body of submitRefill: the token, pickup or delivery, the given pickup time, the prescriptions
 * and the comments. The constructor sets only the token; the other fields keep their defaults
 * until the caller fills them.
 */
package com.gallara.rxlocal.service.contract.refill;

import android.content.Context;

import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.security.SecurityToken;

import java.util.List;

public class RefillRequest {
    public SecurityToken securityToken;
    /** The pickup time that the pickup options gave, in milliseconds. */
    public long pickupTimeGiven;
    public boolean isPickup;
    public List<Prescription> prescriptions;
    public String comments;

    public RefillRequest(Context context, SecurityToken securityToken) {
        this.securityToken = securityToken;
    }
}
