/*
 * Rounds a double to a scale with the given RoundingMode through BigDecimal, returning a double or
 * its decimal string.
 */
package com.obladex.prometheus.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

	public static double round(double value, int scale, RoundingMode mode) {
		return new BigDecimal(value).setScale(scale, mode).doubleValue();
	}

	public static String roundStr(double value, int scale, RoundingMode mode) {
		return new BigDecimal(value).setScale(scale, mode).toString();
	}

}
