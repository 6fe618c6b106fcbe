/*
 * Maps activity counts and sleep minutes to heat-map colours by choosing HSV saturation and
 * brightness from piecewise ranges, with linear interpolation between thresholds. Activity uses
 * hue 17 and sleep uses hue 278. A zero or negative value always gives grey (hue 0, saturation 0,
 * brightness 61). The week and month variants divide by 7 or 30 to get a daily average and reuse
 * the day mapping.
 */
package com.obladex.prometheus.utils;

import android.graphics.Color;

public class HistoryViewColorUtils {


    /**
     * @param h hue
     * @param s saturation
     * @param v value = brightness
     */
    public static int colorWithHSV(int h, float s, float v) {
        float HSV[] = new float[3];
        HSV[0] = h;
        HSV[1] = s;
        HSV[2] = v;
        return Color.HSVToColor(HSV);
    }

    /**
     * @param h hue
     * @param s saturation
     * @param v value = brightness
     */
    public static int colorWithHSV(int h, int s, int v) {
        // Saturation and value are given as percentages from 0 to 100 and scaled to the 0 to 1
        // range that Color.HSVToColor expects.
        return colorWithHSV(h, s / 100f, v / 100f);
    }

    /**
     * Interpolates linearly and truncates toward zero. For example, (200, 2000, 1100, 36, 100)
     * gives a step of 64/1800, times 900, which is 32, so the result is 68.
     */
    public static int getLinearValue(int startRef, int endRef, int middleRef, int startValue, int endValue) {
        float step = (endValue - startValue) * 1f / (endRef - startRef);
        return startValue + (int) ((double) step * (middleRef - startRef));
    }

    public static int getDayColorForActivity(int count) {
        int h = 17;
        int s, v;
        if (count <= 0) {
            h = 0;
            s = 0;
            v = 61;
        } else if (count <= 200) {
            s = 36;
            v = 100;
        } else if (count <= 2000) {
            // For count 1100, saturation is 68 and brightness is 100 + (int)(-3.5) = 97. Colours
            // get more saturated and slightly darker as the count grows.
            s = getLinearValue(200, 2000, count, 36, 100);
            v = getLinearValue(200, 2000, count, 100, 93);
        } else if (count <= 4000) {
            s = 100;
            v = getLinearValue(2000, 4000, count, 93, 70);
        } else {
            s = 100;
            v = 70;
        }
        return colorWithHSV(h, s, v);
    }

    public static int getWeekColorForActivity(int count) {
        // Integer division gives the daily average. For example, 1400 for a week becomes 200,
        // which lands in the flat 36/100 band.
        count = count / 7;
        return getDayColorForActivity(count);
    }

    public static int getMonthColorForActivity(int count) {
        count = count / 30;
        return getDayColorForActivity(count);
    }

    // ============ For sleep ==================

    public static int getDayColorForSleep(int minutes) {
        int h = 278;
        int s = 0, v = 0;
        if (minutes <= 0) {
            h = 0;
            s = 0;
            v = 61;
        } else if (minutes <= 120) {
            s = 17;
            v = 90;
        } else if (minutes <= 12 * 60) {
            // For 420 minutes, saturation is 17 + 24 = 41 and brightness is 90 - 27 = 63. Longer
            // sleep becomes darker and more saturated.
            s = getLinearValue(2 * 60, 12 * 60, minutes, 17, 65);
            v = getLinearValue(2 * 60, 12 * 60, minutes, 90, 36);
        } else {
            s = 65;
            v = 36;
        }
        return colorWithHSV(h, s, v);
    }

    public static int getWeekColorForSleep(int minutes) {
        minutes = minutes / 7;
        return getDayColorForSleep(minutes);
    }

    public static int getMonthColorForSleep(int minutes) {
        minutes = minutes / 30;
        return getDayColorForSleep(minutes);
    }
}
