/*
 * Encrypts text with AES and returns the ciphertext as Base64 text.
 */
package com.velretia.sdk.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * AES with the key's bytes padded with zeros to 16, Base64 encoded. Returns "" on failure.
     */
    public static String encrypt(String content, String key) {
        try {
            byte[] keyBytes = new byte[16];
            byte[] given = key.getBytes("UTF-8");
            // A key shorter than 16 bytes keeps zero bytes at the end, and a longer key is cut to
            // 16. A 5-byte key fills bytes 0 to 4, and bytes 5 to 15 stay zero.
            System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, 16));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            // NO_WRAP keeps the Base64 output on one line, with no line breaks added.
            return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
