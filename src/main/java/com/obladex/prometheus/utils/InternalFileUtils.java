package com.obladex.prometheus.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InternalFileUtils {

    /**
     * MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String getMD5String(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
