/*
 * Declares three refill calls that Retrofit turns into POSTs to these paths under the
 * RestAdapter's endpoint, sending the request object as a JSON body. Each method returns nothing.
 * The answer, parsed into the result type, or the failure reaches the given Callback later.
 */
package com.gallara.rxlocal.service;

import com.gallara.rxlocal.service.contract.patient.PickupOptionsRequest;
import com.gallara.rxlocal.service.contract.patient.PickupOptionsResult;
import com.gallara.rxlocal.service.contract.refill.DisclaimerRequest;
import com.gallara.rxlocal.service.contract.refill.DisclaimerResultList;
import com.gallara.rxlocal.service.contract.refill.RefillRequest;
import com.gallara.rxlocal.service.contract.refill.RefillResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * The pharmacy web service's refill calls.
 */
public interface RefillService {

    @POST("/refill/pickupoptions")
    void getPickupOptions(@Body PickupOptionsRequest request, Callback<PickupOptionsResult> callback);

    @POST("/refill/submit")
    void submitRefill(@Body RefillRequest request, Callback<RefillResponse> callback);

    @POST("/refill/disclaimers")
    void getDisclaimers(@Body DisclaimerRequest request, Callback<DisclaimerResultList> callback);
}
