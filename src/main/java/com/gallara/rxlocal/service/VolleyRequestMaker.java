/*
 * Keeps one Volley queue on the application context and posts JSON to paths under the
 * service_address string. Each public call starts from body(), which nests the token as a
 * SecurityToken object, and then adds its own fields. It hands the result to post(), which queues
 * the request and routes the answer or the error text to the listener.
 */
package com.gallara.rxlocal.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocalmobile.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the pharmacy web service's settings, image and patient calls over Volley. Each call
 * posts a JSON body that carries the security token; the answer or the error reaches the
 * listener on the main thread.
 */
public class VolleyRequestMaker {
    /**
     * Shared by the whole process and touched only inside the synchronized getInstance.
     */
    private static VolleyRequestMaker instance;

    private final Context context;
    private final RequestQueue queue;
    private final String address;

    private VolleyRequestMaker(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(context);
        address = context.getString(R.string.service_address);
    }

    /** One request queue for the application. */
    public static synchronized VolleyRequestMaker getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Only the application context is held, so no screen is kept alive. A new maker is built
        // at first use or when that context differs, and the old queue's threads are stopped
        // first.
        if (instance == null || instance.context != application) {
            if (instance != null) {
                instance.queue.stop();
            }
            instance = new VolleyRequestMaker(application);
        }
        return instance;
    }

    public void SettingsRequest(VolleyRequestListener<String> listener, Context context, SecurityToken token, String pioneerPersonID) throws JSONException {
        String version;
        try {
            // A missing package leaves the version null. JSONObject.put with null removes the key,
            // so AppVersion is then left out of the body.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        post("/settings", body(token).put("PioneerPersonID", pioneerPersonID).put("AppVersion", version), listener);
    }

    public void LocationImageRequest(VolleyRequestListener<String> listener, Context context, SecurityToken token, String pioneerPersonID) throws JSONException {
        post("/location/image", body(token).put("PioneerPersonID", pioneerPersonID), listener);
    }

    public void PatientRequest(VolleyRequestListener<String> listener, SecurityToken token) throws JSONException {
        post("/patients", body(token), listener);
    }

    public void PocketProfileRequest(VolleyRequestListener<String> listener, SecurityToken token, String patientID) throws JSONException {
        post("/pocketprofile", body(token).put("PatientID", patientID), listener);
    }

    private static JSONObject body(SecurityToken token) throws JSONException {
        // Gson writes the token with the keys token and pioneerPersonID. Reparsing that text makes
        // it nest as an object rather than a string. A null token leaves SecurityToken out, since
        // put with null removes the key.
        return new JSONObject().put("SecurityToken", token == null ? null : new JSONObject(new Gson().toJson(token)));
    }

    private void post(String path, JSONObject body, final VolleyRequestListener<String> listener) {
        // The path is appended as it is, so each path needs its leading slash.
        queue.add(new JsonObjectRequest(Request.Method.POST, address + path, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.getResult(response);
                    }
                },
                new Response.ErrorListener() {
                    // Example: a 500 answer whose body reads "busy" gives "500 busy", decoded with
                    // the platform charset. A timeout with no answer gives the error's toString().
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The service's error answer, or the failure itself when there is none.
                        listener.getError(error.networkResponse == null ? String.valueOf(error)
                                : error.networkResponse.statusCode + " " + new String(error.networkResponse.data));
                    }
                }));
    }
}
