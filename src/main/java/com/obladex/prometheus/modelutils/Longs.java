/*
 * Offers a null-safe check that a boxed Long holds a nonzero value.
 */
package com.obladex.prometheus.modelutils;

public class Longs {
    public static boolean isNotZeroOrNull(Long number) {
        if (number == null || number.longValue() == 0) {
            return false;
        } else {
            return true;
        }
    }
}
