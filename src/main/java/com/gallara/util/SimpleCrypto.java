/*
 * Encrypts and decrypts strings with a 256-bit AES key in CBC mode. Both directions build their
 * Cipher through cipher(), which stretches the seed with PBKDF2 over the salt. encrypt returns
 * Base64 without line breaks and decrypt expects exactly that form, with UTF-8 on both ends.
 */
package com.gallara.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the cache files. The key and IV are derived from the seed and the salt, so
 * the same text, seed and salt always give the same one-line Base64 output.
 */
public class SimpleCrypto {

    public static String encrypt(String seed, String cleartext, String salt) throws GeneralSecurityException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, salt).doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted, String salt) throws GeneralSecurityException {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, seed, salt).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String seed, String salt) throws GeneralSecurityException {
        // 384 bits give 48 bytes, the result of 1000 PBKDF2-HMAC-SHA1 rounds over the seed and the
        // salt's UTF-8 bytes.
        PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 384);
        byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Bytes 0 to 31 become the 256-bit AES key and bytes 32 to 47 the 16-byte IV, so decrypt
        // with the same seed and salt rebuilds both exactly.
        cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
        return cipher;
    }
}
