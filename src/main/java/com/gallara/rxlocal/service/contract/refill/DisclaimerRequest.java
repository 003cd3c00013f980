/*
 * Body of getDisclaimers: the caller's token and the disclaimer type IDs wanted.
 */
package com.gallara.rxlocal.service.contract.refill;

import com.gallara.rxlocal.security.SecurityToken;

import java.util.List;

public class DisclaimerRequest {
    public SecurityToken securityToken;
    public List<Integer> disclaimerTypeIDs;
}
