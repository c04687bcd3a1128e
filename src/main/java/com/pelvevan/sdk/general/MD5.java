/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or an empty string if the
 * platform has no MD5.
 */
package com.pelvevan.sdk.general;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String md5(String string) {

        String result = "";
        byte[] hash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return result;
        }

        StringBuffer hashString = new StringBuffer();
        for (int i = 0; i < hash.length; ++i) {
            String hex = Integer.toHexString(hash[i] & 0xFF);
            // toHexString drops leading zeros, so byte 0x0A gives "a" and needs a "0" prefix to
            // keep two characters per byte.
            if (hex.length() == 1) {
                hashString.append('0');
            }
            hashString.append(hex);
        }

        return hashString.toString();
    }
}
