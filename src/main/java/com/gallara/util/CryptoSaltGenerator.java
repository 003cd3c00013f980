/*
 * Keeps one random salt in a private preferences file. The first call to getSalt makes 16
 * SecureRandom bytes, stores their Base64 text and returns it; every later call reads back the
 * same value.
 */
package com.gallara.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The salt of the cache files' encryption: made at random once per install, then kept.
 */
public class CryptoSaltGenerator {
    private static final String SALT = "salt";
    private final SharedPreferences store;

    public CryptoSaltGenerator(Context context) {
        store = context.getSharedPreferences("CryptoSalt", Context.MODE_PRIVATE);
    }

    public String getSalt() {
        String salt = store.getString(SALT, null);
        if (salt == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
            store.edit().putString(SALT, salt).apply();
        }
        return salt;
    }
}
