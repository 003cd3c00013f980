/*
 * Each VolleyRequestMaker call ends in one of these two: the parsed answer or an error text.
 */
package com.gallara.rxlocal.service;

import org.json.JSONObject;

/**
 * Receives the answer of a VolleyRequestMaker call: the JSON answer, or what went wrong.
 */
public interface VolleyRequestListener<T> {
    void getResult(JSONObject result);

    void getError(String erro);
}
