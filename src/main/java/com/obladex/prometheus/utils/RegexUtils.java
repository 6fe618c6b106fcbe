/*
 * Accepts a serial number only if it is non-empty and every character lies in the ASCII range 0x00
 * to 0x7F.
 */
package com.obladex.prometheus.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class RegexUtils {

	private static final Pattern VALID_SN_PATTERN = Pattern.compile("^[\\x00-\\x7F]*$");

	public static boolean isValidSN(String sn) {
		if (TextUtils.isEmpty(sn)) {
			return false;
		}
		return VALID_SN_PATTERN.matcher(sn).find();
	}
}
