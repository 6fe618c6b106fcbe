/*
 * Formats epoch seconds as a locale short time string in a fixed GMT offset zone.
 * convertNormalTime turns the offset into a TimeZone through getTimeZoneByOffset, sets that zone
 * on one shared static formatter, and formats the instant in milliseconds, so the zone of the
 * latest call stays set on the formatter.
 */
package com.obladex.prometheus.common.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    private static DateFormat sShortTimeFormat = DateFormat
            .getTimeInstance(DateFormat.SHORT);

    /**
     * @return formatted short time string for the given epoch seconds in the
     *         time zone of the given GMT offset in seconds
     */
    public static String convertNormalTime(long epochSeconds, int secondsOffsetGMT) {
        TimeZone dayTimeZone = getTimeZoneByOffset(secondsOffsetGMT);
        sShortTimeFormat.setTimeZone(dayTimeZone);
        return sShortTimeFormat.format(new Date(epochSeconds * 1000));
    }

    /**
     * Builds a custom zone ID where hours carries the sign and mins is made positive: 19800
     * seconds gives GMT+5:30, and -16200 gives GMT-4:30.
     */
    public static TimeZone getTimeZoneByOffset(int offset) {
        int hours = offset / (60 * 60);
        int mins = (offset % (60 * 60)) / 60;
        StringBuilder timezoneStringBuilder = new StringBuilder();
        timezoneStringBuilder.append("GMT");
        if (offset < 0) {
            mins = Math.abs(mins);
            timezoneStringBuilder.append(hours);
            timezoneStringBuilder.append(":");
            timezoneStringBuilder.append(mins == 0 ? "00" : mins);
        } else {
            timezoneStringBuilder.append("+");
            timezoneStringBuilder.append(hours);
            timezoneStringBuilder.append(":");
            timezoneStringBuilder.append(mins == 0 ? "00" : mins);
        }
        return TimeZone.getTimeZone(timezoneStringBuilder.toString());
    }
}
