/*
 * Base row for the home history list. It stores a row type (0 for activity rows and 1 for sleep
 * rows in the subclasses here), start and end timestamps in seconds, and an integer total.
 * Subclasses override getLeftInfoString and getRightInfoString. The static helpers build month,
 * week and year labels from the shared date formats.
 */
package com.obladex.prometheus.models.ui;

import android.annotation.SuppressLint;

import com.obladex.prometheus.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class HomeHistoryItemInfo {
    /**
     * SimpleDateFormat is not synchronized, so these shared instances must not be used from
     * several threads at once.
     */
    protected static final SimpleDateFormat DD_FORMAT = new SimpleDateFormat("dd");
    protected static final SimpleDateFormat MMMM_DD_FORMAT = new SimpleDateFormat("MMMM dd");
    public static final SimpleDateFormat MMMM_DD_YYYY_FORMAT = new SimpleDateFormat("MMMM dd, yyyy");
    public static final SimpleDateFormat MMMM_FORMAT = new SimpleDateFormat("MMMM");
    public static final SimpleDateFormat MMMM_YYYY_FORMAT = new SimpleDateFormat("MMMM yyyy");
    public static final SimpleDateFormat MMM_DD_FORMAT = new SimpleDateFormat("MMM dd");
    public static final SimpleDateFormat MMM_DD_YYYY_FORMAT = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat YYYY_FORMAT = new SimpleDateFormat("yyyy");
    /**
     * Set only by the four-argument constructor or its setter; the subclasses here leave it at 0.
     */
    protected long endTimeInfo;
    protected int itemType = 0;
    protected int rightInfo;
    protected long startTimeInfo;

    public HomeHistoryItemInfo() {
    }

    public HomeHistoryItemInfo(int itemType, long startTimeInfo, long endTimeInfo, int rightInfo) {
        this.itemType = itemType;
        this.startTimeInfo = startTimeInfo;
        this.endTimeInfo = endTimeInfo;
        this.rightInfo = rightInfo;
    }

    /**
     * Formats with month name only, except January and December, which add the year.
     */
    public static String getMonthInfoString(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        // Timestamps are in seconds, and Calendar needs milliseconds.
        calendar.setTimeInMillis(1000 * timeStamp);
        int month = calendar.get(Calendar.MONTH);
        // January and December also show the year
        if (month == Calendar.JANUARY || month == Calendar.DECEMBER) {
            return DateUtil.convertTimestampDateStringWithFormat(timeStamp, 0, MMMM_YYYY_FORMAT);
        }
        return DateUtil.convertTimestampDateStringWithFormat(timeStamp, 0, MMMM_FORMAT);
    }

    /**
     * A mid-year week gives a start in MMM dd form and an end with just the day, such as "Mar
     * 09-15". A week starting in late December and ending in early January gives both dates with
     * years, in MMM dd, yyyy form.
     */
    public static String getWeekInfoString(long startTimeStamp, long endTimeStamp) {
        String endString;
        String startString;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTimeStamp * 1000);
        // Moves to January 1 of the end's year, keeping the same time of day.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        long firstDayTimeStamp = calendar.getTimeInMillis() / 1000;
        // Weeks spanning the first day of the year show full dates with years
        if (startTimeStamp > firstDayTimeStamp || endTimeStamp < firstDayTimeStamp) {
            endString = DateUtil.convertTimestampDateStringWithFormat(endTimeStamp, 0, DD_FORMAT);
            startString = DateUtil.convertTimestampDateStringWithFormat(startTimeStamp, 0, MMM_DD_FORMAT);
        } else {
            endString = DateUtil.convertTimestampDateStringWithFormat(endTimeStamp, 0, MMM_DD_YYYY_FORMAT);
            startString = DateUtil.convertTimestampDateStringWithFormat(startTimeStamp, 0, MMM_DD_YYYY_FORMAT);
        }
        return startString + "-" + endString;
    }

    /**
     * Label is the four-digit year alone.
     */
    public static String getYearInfoString(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1000 * timeStamp);
        calendar.get(1);
        return DateUtil.convertTimestampDateStringWithFormat(timeStamp, 0, YYYY_FORMAT);
    }

    public long getEndTimeInfo() {
        return this.endTimeInfo;
    }

    public int getItemType() {
        return this.itemType;
    }

    public String getLeftInfoString() {
        // Default label is the start date, formatted by DateUtil with offset 0.
        return DateUtil.convertTimestampToDateString(this.startTimeInfo, 0);
    }

    public int getRightInfo() {
        return this.rightInfo;
    }

    /**
     * Goes through the overridable getRightInfo, so subclasses that override it feed this too; a
     * zero value gives null, so no number is shown.
     */
    public String getRightInfoString() {
        int rightInfo = getRightInfo();
        if (rightInfo == 0) {
            return null;
        }
        return String.valueOf(rightInfo);
    }

    public long getStartTimeInfo() {
        return this.startTimeInfo;
    }

    public void setEndTimeInfo(long endTimeInfo) {
        this.endTimeInfo = endTimeInfo;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setRightInfo(int rightInfo) {
        this.rightInfo = rightInfo;
    }

    public void setStartTimeInfo(long startTimeInfo) {
        this.startTimeInfo = startTimeInfo;
    }
}
