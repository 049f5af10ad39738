/*
 * Hashes text as UTF-8 bytes with MD5 and writes the digest as hex.
 */
package com.velretia.sdk.util;

import java.security.MessageDigest;

public class HashUtil {

    /**
     * MD5 as lower-case hex. Returns "" on failure.
     */
    public static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits, so the 16-byte digest always gives 32
                // characters. For example, the byte 0x0a becomes 0a rather than a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
