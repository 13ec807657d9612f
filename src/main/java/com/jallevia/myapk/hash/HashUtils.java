/*
 * Returns the lowercase hex MD5 of a string, or an empty string for null or empty input, or when
 * MD5 is unavailable.
 */
package com.jallevia.myapk.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String md5Hex(String message) {
        if (message == null || "".equals(message))
            return "";

        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        byte[] dBytes = md5.digest(message.getBytes());
        StringBuilder hbs = new StringBuilder();

        for (byte dByte : dBytes) {
            // Setting bit 0x100 forces three hex digits, so chars 1-2 give a zero-padded byte:
            // 0x0A gives "10a", then "0a".
            hbs.append(Integer.toHexString((dByte & 0xFF) | 0x100).substring(1, 3));
        }

        return hbs.toString();
    }

    public static void log(String s) {

    }
}
