package com.obladex.prometheus.utils;

import com.obladex.ble.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class InternalFileUtils {

    /**
     * MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String getMD5String(byte[] bytes) {
        try {
            return ByteUtils.toHexString(MessageDigest.getInstance("MD5").digest(bytes)).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
