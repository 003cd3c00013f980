/*
 * Gson turns it into the JSON that RxLocalPrefs stores and that VolleyRequestMaker nests in
 * request bodies, using the field names token and pioneerPersonID as keys.
 */
package com.gallara.rxlocal.security;

/**
 * What the signed-in user holds: the service's token and the person it signs in. Every web
 * service request carries it.
 */
public class SecurityToken {
    public String token;
    public String pioneerPersonID;

    public SecurityToken(String token, String pioneerPersonID) {
        this.token = token;
        this.pioneerPersonID = pioneerPersonID;
    }

    public String getPioneerPersonId() {
        return pioneerPersonID;
    }
}
