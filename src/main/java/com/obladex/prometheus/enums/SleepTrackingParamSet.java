/*
 * Fixed tuning values for sleep tracking, held in a class that cannot be instantiated. Lengths are
 * in minutes, as the names say. Thresholds are plain numbers or fractions.
 */
package com.obladex.prometheus.enums;

public class SleepTrackingParamSet {

    public static final int minimumSleepLengthInMinutes = 5;

    public static final int maximumSleepLengthInMinutes = 120;

    public static final int maximumWakeLengthInMinutesAfterBookmark = 60;

    public static final int maximumWakeLengthInMinutesToBeIncludedInSleepSegment = 20;

    /**
     * Allows 60 minutes of wake, against 20 on the line above, for a wake that counts as restful.
     */
    public static final int maximumWakeLengthInMinutesToBeIncludedInSleepSegmentIfRestful = 60;

    public static final float restfulWakeAverageStepRateThreshold = 1f;

    public static final int minimumSleepPercentage = 50;

    public static final int minimumWakeLengthInMinutes = 5;

    public static final int kdeKernelBandwidth = 5;

    public static final int windowSizeMedianFilter = 9;

    /**
     * Together with the next value, this gives a reported range of 150 to 1200 minutes, that is
     * 2.5 to 20 hours.
     */
    public static final int minimumSleepLengthInMinutesToBeReported = 150;

    public static final int maximumSleepLengthInMinutesToBeReported = 1200;

    public static final int sleepMotionVarianceThreshold = 36;

    public static final float deepSleepScoreThreshold = 0.4f;

    private SleepTrackingParamSet() {

    }
}
