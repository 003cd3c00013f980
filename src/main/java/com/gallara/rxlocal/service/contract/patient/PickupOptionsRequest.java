/*
 * Body of getPickupOptions: the caller's token and the prescriptions whose options are asked for.
 */
package com.gallara.rxlocal.service.contract.patient;

import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.security.SecurityToken;

import java.util.List;

public class PickupOptionsRequest {
    public SecurityToken securityToken;
    public List<Prescription> prescriptions;
}
