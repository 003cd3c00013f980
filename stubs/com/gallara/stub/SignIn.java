// Stand-in for the sign-in the app does not have: stores the security token and pharmacy
// that a signed-in user would have, taken from stubs/pharmacy-data.json.
package com.gallara.stub;

import android.content.Context;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.Location;
import com.gallara.rxlocal.security.SecurityToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class SignIn {
    private SignIn() {}

    /** Signs in as this person, with the token of the account that holds the person. */
    public static void signIn(Context context, String personID) {
        JsonObject data = PharmacyServer.readData();
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (PharmacyServer.patient(account, personID) == null) continue;
            RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(context);
            prefs.setSecurityToken(new SecurityToken(account.get("token").getAsString(), personID));
            prefs.setLocation(new Location(data.getAsJsonObject("pharmacy").get("name").getAsString()));
            return;
        }
        throw new IllegalArgumentException("No account holds person " + personID);
    }
}
