/*
 * Static helpers that convert mass, length and time units by multiplying or dividing by the
 * constants declared here, with no rounding.
 */
package com.obladex.prometheus.settings;

public final class UnitConverter {
    public static final double HOUR_TO_MINUTE_MULTIPLIER = 60;
    /**
     * 60 × 60 gives 3600 seconds per hour, used by both convertSecondToHour overloads.
     */
    public static final double HOUR_TO_SECOND_MULTIPLIER = HOUR_TO_MINUTE_MULTIPLIER * 60;
    public static final double KG_TO_POUND_MULTIPLIER = 2.204622507095337;
    public static final double METER_TO_INCH_MULTIPLIER = 39.37009811401367;
    public static final double POUND_TO_KG_MULTIPLIER = 0.45359236001968384;
    public static final double INCH_TO_METER_MULTIPLIER = 0.02539999969303608;
    public static final double MILE_TO_KM_MULTIPLIER = 1.6093440055847168;
    public static final double FEET_TO_MILE_MULTIPLIER = 0.0001893940061563626;

    /**
     * Example: 70 kg × 2.2046… gives about 154.32 lb.
     */
    public static double convertKgToPound(double kg) {
        return kg * KG_TO_POUND_MULTIPLIER;
    }

    public static double convertPoundToKg(double lb) {
        return lb * POUND_TO_KG_MULTIPLIER;
    }

    public static double convertMeterToInch(double meter) {
        return meter * METER_TO_INCH_MULTIPLIER;
    }

    /**
     * Example: 70 inches × 0.0254 gives about 1.778 m.
     */
    public static double convertInchToMeter(double inch) {
        return inch * INCH_TO_METER_MULTIPLIER;
    }

    /**
     * Multiplies by 60, the minutes-per-hour value, which also equals seconds per minute: 5
     * minutes gives 300.
     */
    public static int convertMinuteToSecond(int minute) {
        return (int) (minute * HOUR_TO_MINUTE_MULTIPLIER);
    }

    public static double convertMinuteToHour(int minute) {
        return (minute / HOUR_TO_MINUTE_MULTIPLIER);
    }

    public static double convertSecondToMinute(long second) {
        // Example: 90 seconds gives 1.5 minutes.
        return (second / HOUR_TO_MINUTE_MULTIPLIER);
    }

    public static double convertSecondToHour(long second) {
        return second / HOUR_TO_SECOND_MULTIPLIER;
    }

    public static double convertSecondToHour(double second) {
        return second / HOUR_TO_SECOND_MULTIPLIER;
    }

    public static double convertFeetToMile(double feet) {
        return feet * FEET_TO_MILE_MULTIPLIER;
    }

    public static double convertKmToMile(double km) {
        // Divides by the mile-to-km factor instead of using a separate constant: 10 km gives about
        // 6.21 miles.
        return km / MILE_TO_KM_MULTIPLIER;
    }
    public static double convertMileToKm(double mile) {
        return mile * MILE_TO_KM_MULTIPLIER;
    }

}
