/*
 * Static conversions between time, length and mass units, each a single multiplication or division
 * by one of the named factors.
 */
package com.obladex.prometheus.common.utils;

public final class UnitConverter {
    public static final double HOUR_TO_MINUTE_MULTIPLIER = 60;
    public static final double HOUR_TO_SECOND_MULTIPLIER = 3600;
    public static final double FEET_TO_MILE_MULTIPLIER = 0.0001893940061563626;
    public static final double POUND_TO_KG_MULTIPLIER = 0.45359236001968384;
    public static final double KG_TO_POUND_MULTIPLIER = 2.204622507095337;
    public static final double MILE_TO_KM_MULTIPLIER = 1.6093440055847168;
    public static final double INCH_TO_METER_MULTIPLIER = 0.02539999969303608;
    public static final double METER_TO_INCH_MULTIPLIER = 39.37009811401367;

    /**
     * Uses the 60 minutes-per-hour factor, which equals seconds per minute, so 5 minutes gives
     * 300. The product is a double, so a result beyond int range is clamped to Integer.MAX_VALUE
     * or MIN_VALUE by the cast rather than wrapping.
     */
    public static int convertMinuteToSecond(int minutes) {
        return (int) (HOUR_TO_MINUTE_MULTIPLIER * minutes);
    }

    public static double convertMinuteToHour(int minutes) {
        return minutes / HOUR_TO_MINUTE_MULTIPLIER;
    }

    /**
     * Both overloads give fractional hours, so 5400 seconds gives 1.5.
     */
    public static double convertSecondToHour(long seconds) {
        return seconds / HOUR_TO_SECOND_MULTIPLIER;
    }

    public static double convertSecondToHour(double seconds) {
        return seconds / HOUR_TO_SECOND_MULTIPLIER;
    }

    /**
     * Divides by the same 60 factor, so 90 seconds gives 1.5 minutes.
     */
    public static double convertSecondToMinute(final long seconds) {
        return seconds / HOUR_TO_MINUTE_MULTIPLIER;
    }

    public static double convertFeetToMile(final double feet) {
        return feet * FEET_TO_MILE_MULTIPLIER;
    }

    public static double convertInchToMeter(final double inch) {
        return inch * INCH_TO_METER_MULTIPLIER;
    }

    public static double convertMeterToInch(final double meter) {
        return meter * METER_TO_INCH_MULTIPLIER;
    }

    public static double convertPoundToKg(final double pound) {
        return pound * POUND_TO_KG_MULTIPLIER;
    }

    public static double convertKgToPound(final double kg) {
        return kg * KG_TO_POUND_MULTIPLIER;
    }

    /**
     * Divides by the mile-to-kilometre factor instead of using a separate one, so 1.609344 km
     * gives about 1 mile.
     */
    public static double convertKmToMile(final double km) {
        return km / MILE_TO_KM_MULTIPLIER;
    }

    public static double convertMileToKm(final double mile) {
        return mile * MILE_TO_KM_MULTIPLIER;
    }
}
