package com.evlaria.pebble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

class SyncDataUtil {
    /**
     * copy the array by define start index and length
     *
     * @param array array to be copied
     * @param start define which index is the start
     * @param length number of elements to copy
     * @return an array contain the elements in the range
     */
    static byte[] copyBytes(byte[] array, int start, int length) {
        // The range is not checked: start + length beyond the array throws.
        byte[] copyed = new byte[length];
        for (int i = 0; i < length; i++) {
            copyed[i] = array[start + i];
        }
        return copyed;
    }

    /**
     * Change signed byte to its unsigned value
     */

    static int getUnsignerInt8FromByte(byte b) {
        // the unsigned value doesn't fit in a byte, so use int to store it
        int value = b;
        if (value < 0) {
            // Example: byte -1 becomes 255.
            value += 256;
        }
        return value;
    }

    /**
     * @param bytes array to be transformed
     * @return the value after transformed
     */
    static long getUnsignedInt32FromFourBytes(byte[] bytes) {
        // define var
        ByteBuffer buffer;

        // wrap array
        buffer = ByteBuffer.wrap(SyncDataUtil.copyBytes(bytes, 0, 4));
        // Bytes 01 00 00 00 read as 1.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // transformed, to primitive type firstly, next to long
        return unsignedIntToLong(buffer.getInt());
    }

    /**
     * @param i int (for java)
     */
    private static long unsignedIntToLong(int i) {
        if (i < 0) {
            // Adding 2^32 maps -1 to 4294967295.
            return i + 4294967296L;
        }
        return i;
    }

    /**
     * @param bytes array to be transformed
     * @return the value after transformed
     */
    static int getUnsignedInt16fromTwoBytes(byte[] bytes) {
        ByteBuffer buffer;

        buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Reads the first two bytes little-endian; fewer bytes throw.
        return unsignedShortToInteger(buffer.getShort());
    }

    /**
     * @param s short (for java)
     * @return int (for java)
     */
    private static int unsignedShortToInteger(short s) {
        int i = s;
        if (i < 0) {
            // Example: short -1 becomes 65535.
            i += 65536;
        }
        return i;
    }

    /**
     * Get sync data form raw data buffer
     */
    static ArrayList<Activity> getData(byte[] rawData) {
        ArrayList<Activity> activities = new ArrayList<Activity>();
        // Each 5-byte record is one 8-bit value and two 16-bit values. A 14-byte array gives
        // records at 4 and 9.
        int len = -5 + rawData.length;
        // records of 5 bytes follow the 4-byte timestamp
        for (int i = 4; i <= len; i += 5) {
            Activity activity = null;
            // The first record takes the header timestamp; later ones chain from the previous end
            // time.
            if (activities.size() == 0) {
                activity = new Activity(SyncDataUtil.getUnsignerInt8FromByte(rawData[i]),
												getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(rawData, i + 1, 2)),
												getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(rawData, i + 3, 2)),
												convertToUnixTimeStamp(getUnsignedInt32FromFourBytes(copyBytes(rawData, 0, 4))));
            } else {
                activity = new Activity(SyncDataUtil.getUnsignerInt8FromByte(rawData[i]),
												getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(rawData, i + 1, 2)),
												getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(rawData, i + 3, 2)),
												activities.get(activities.size() - 1).getEndTimeStamp());
            }
            activities.add(activity);
        }
        return activities;
    }

    private static long convertToUnixTimeStamp(long l) {
        // Uses the raw zone offset, so daylight saving is not applied here.
        return l - TimeZone.getDefault().getRawOffset() / 1000;
    }

    /**
     * Get bytes array from string
     */
    static byte[] bytesFromString(String string) {
        byte[] bytes = null;
        if (string == null) {
            return null;
        } else {
            // Two hex digits make one byte, "0A1f" gives {0x0A, 0x1F}; an odd last character is
            // ignored.
            bytes = new byte[string.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) ((Character.digit(string.charAt(i * 2), 16) << 4) + Character.digit(string.charAt(i * 2 + 1), 16));
            }
        }
        return bytes;
    }

    /**
     * Get string from bytes array
     */
    static String bytesToString(byte[] bytes) {
        return bytesToString(bytes, "");
    }

    static String bytesToString(byte[] bytes, String delimiter) {
        // Null or empty input gives null, not an empty string.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        int index;
        String format = "%02X" + delimiter;
        StringBuilder sb = new StringBuilder();
        // The delimiter goes only between bytes: {0x0A, 0xFF} with ":" gives "0A:FF".
        for (index = 0; index < (bytes.length - 1); index++) {
            sb.append(String.format(Locale.US, format, bytes[index]));
        }

        /* Without delimiter at the end of string */
        if (index == (bytes.length - 1)) {
            sb.append(String.format(Locale.US, "%02X", bytes[index]));
        }
        return sb.toString();
    }
}
