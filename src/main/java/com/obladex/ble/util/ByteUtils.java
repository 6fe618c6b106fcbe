/*
 * Static helpers that convert between signed Java integer types and their unsigned or narrower
 * forms, and render byte arrays as uppercase hex text.
 */
package com.obladex.ble.util;

import java.util.Locale;

public class ByteUtils {
	/**
	 * Negative input yields 0; otherwise only the low 32 bits survive, so 0x100000005L gives 5.
	 */
	public static int longToInt(long l) {
		return (l >= 0) ? (int) (l & 0xffffffffl) : 0;
	}

	public static int unsignedShort(short value) {
		if (value < 0)
			return value + 0x10000;
		else
			return value;
	}

	public static long unsignedInt(int value) {
		if (value < 0)
			return (long) value + 0x100000000L;
		else
			return (long) value;
	}

	public static String identityHashHex(Object o) {
		return (o == null) ? "" : Integer.toHexString(System.identityHashCode(o));
	}

	public static String toHexString(byte[] bytes) {
		return toHexStringWithFormat(bytes, "");
	}

	/**
	 * Appends format after every byte but the last, so {0x0A, 0xFF} with ":" gives "0A:FF"; null
	 * or empty input returns null.
	 */
	public static String toHexStringWithFormat(byte[] bytes, String format) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		String formatStr = "%02X" + format;

		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < bytes.length - 1) {
			sb.append(String.format(Locale.US, formatStr, bytes[i++]));
		}
		if (i == bytes.length - 1) {
			sb.append(String.format(Locale.US, "%02X", bytes[i]));
		}
		return sb.toString();
	}

	public static short unsignedByte(byte value) {
		if (value < 0)
			return (short) ((short) value + 256);
		else
			return (short) value;
	}

	public static byte toByte(short s) {
		// Negative input yields 0; otherwise only the low byte is kept, so 300 gives 44.
		return s >= 0 ? (byte) (s & 0xFF) : 0;
	}

	public static short intToShort(int i) {
		return i >= 0 ? (short) (i & 0xFFFF) : 0;
	}
}
