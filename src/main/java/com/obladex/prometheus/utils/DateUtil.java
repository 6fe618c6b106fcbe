/*
 * Converts between epoch-second timestamps, Calendar and Date objects, and display strings such as
 * durations, clock times, month and week ranges, and GMT offset labels. Most methods take
 * timestamps in seconds and multiply by 1000 before handing them to Calendar. Many methods share
 * one per-thread yyyy-MM-dd formatter, sDfDate, and set its time zone before each use because that
 * zone carries over to the next caller on the same thread. Numeric offsets become TimeZone objects
 * through getTimeZoneByOffset. "Today" comes from PrometheusUtils.TODAY, and the 12/24-hour choice
 * comes from the system setting read by is24hFormat.
 */
package com.obladex.prometheus.utils;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.ui.HomeHistoryItemInfo;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.settings.UnitConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Lint checks for formatters without an explicit locale are switched off, so the month and weekday
 * names below follow the device's default locale.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DateUtil {

    public static final int SECONDS_OF_AN_HOUR = 60 * 60;
    public static final int SECONDS_OF_A_DAY = 60 * 60 * 24;
    // 86,400,000 still fits in an int, so the day constants can be used in int arithmetic.
    public static final int MILLSECONDS_OF_A_DAY = SECONDS_OF_A_DAY * 1000;


    // These patterns are used by getSpecificMonthWeekDay and revertMonthWeekDay to move between
    // yyyy-MM-dd strings and short display forms.
    public static final String FT_DATE = "yyyy-MM-dd";
    public static final String FT_DATE_MONTH = "yyyy-MM";
    public static final String FT_DATE_DAY_MONTH = "EEE, MMM d";
    public static final String FT_DATE_DAY_MONTH_WITHNO_WEEKS = "MMM d";
    public static final String FT_DATE_DAY_MONTH_ONLY_MONTH = "MMM";
    private static final String TAG = "DateUtil";


    // Each thread gets its own yyyy-MM-dd formatter. Callers set its time zone just before
    // formatting, and that zone stays on the instance until the next call on the same thread
    // changes it.
    @SuppressLint("SimpleDateFormat")
    public static ThreadLocal<SimpleDateFormat> sDfDate = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(FT_DATE);
        }
    };

    // Unlike sDfDate, this is a single instance that every caller shares.
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "hh:mma");

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT_24 = new SimpleDateFormat(
            "HH:mm");

    // Returns a calendar for the current instant in the default locale, re-zoned to GMT so its
    // fields read as UTC.
    public static Calendar calendarAtGMT0() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return calendar;
    }

    // Shrinks only the first 'h' and the first 'm' in the string, to 0.7 size for day values and
    // 0.4 otherwise. Other letters and the digits stay at full size. A letter missing from the
    // string is skipped.
    public static SpannableString converSleepCardFormatString(String str, boolean isDayValue) {
        SpannableString stringBuilder = new SpannableString(str);
        int hourIndex = str.indexOf("h");
        int minuteIndex = str.indexOf("m");
        if (hourIndex != -1) {
            if (isDayValue) {
                stringBuilder.setSpan(new RelativeSizeSpan((float) 0.7), hourIndex, hourIndex + 1, 0);
            } else {
                stringBuilder.setSpan(new RelativeSizeSpan((float) 0.4), hourIndex, hourIndex + 1, 0);
            }
        }
        if (minuteIndex != -1) {
            if (!isDayValue) {
                stringBuilder.setSpan(new RelativeSizeSpan((float) 0.4), minuteIndex, minuteIndex + 1, 0);
            } else {
                stringBuilder.setSpan(new RelativeSizeSpan((float) 0.7), minuteIndex, minuteIndex + 1, 0);
            }
        }
        return stringBuilder;
    }

    public static String convertMinutesToHours(long minutes) {
        // Whole hours only, truncated, so 119 minutes gives "1".
        return String.valueOf((int) (minutes / 60));
    }

    // With 125 minutes: hour = 2, min = 5, giving "2h:05m".
    public static String convertMinutesToHoursAndMinutes(long minute) {
        int hour = (int) (minute / 60);
        int min = (int) (minute - hour * 60);
        return String.format("%dh:%02dm", hour, min);
    }
    
    // A whole number of hours prints with a trailing space and no minutes, so 120 gives "2 ".
    // Otherwise 125 gives "2:05".
    public static String convertMinutesToHoursAndMinutesForCritical(long minute) {
        int hour = (int) (minute / 60);
        int min = (int) (minute - hour * 60);
        if (min == 0) {
            return String.format("%d ", hour);
        } else {
            return String.format("%d:%02d", hour, min);
        }
    }

    public static String convertMinutesToHoursAndMinutesWithNoFormat(long minute) {
        int hour = (int) (minute / 60);
        int min = (int) (minute - hour * 60);
        // Same split as above, but with a space instead of a colon, so 125 gives "2h 05m".
        return String.format("%dh %02dm", hour, min);
    }
    
    // Zero parts are left out: 0 gives "0h", 90 gives "1h30m", 45 gives "45m" and 120 gives "2h".
    // The format string grows to match, so the arguments passed to String.format must line up with
    // however many "%d%s" pairs were appended.
    public static String convertMinutesToHoursAndMinutesWithUnit(int minute) {
        if(minute == 0) {
            return "0h";
        }
        int hours = minute  / 60;
        int minutes = minute % 60;
        StringBuilder format = new StringBuilder();
        if (hours > 0)
            format.append("%d%s");
        if (minutes > 0) {
            if (format.length() > 0) {
                format.append("%d%s");
                return String.format(format.toString(), hours, "h", minutes, "m");
            } else {
                format.append("%d%s");
                return String.format(format.toString(), minutes, "m");
            }
        } else {
            return String.format(format.toString(), hours, "h");
        }
    }

    // Leading zero units are dropped. 3725 seconds gives "1h 02m 05s", 125 gives "2m 05s" and 5
    // gives "5s".
    public static String convertSecondsToTimeDisplayFormat(long seconds) {
        int hourValue = (int) (seconds / 3600);
        int minuteValue = (int) (seconds % 3600 / 60);
        int secValue = (int) (seconds % 60);
        if (hourValue > 0) {
            return String.format("%dh %02dm %02ds", hourValue, minuteValue, secValue);
        } else {
            if (minuteValue > 0) {
                return String.format("%dm %02ds", minuteValue, secValue);
            } else {
                return String.format("%ds", secValue);
            }
        }
    }


    // Seconds are never printed and each result ends with a space. Under one minute, nothing
    // matches and null is returned, so callers must check for null.
    public static String convertSecondsToTimeDisplayFormatWithSec(long seconds) {
        int hourValue = (int) (seconds / 3600);
        int minuteValue = (int) (seconds % 3600 / 60);
        if (hourValue > 0) {
            return String.format("%dh %02dm ", hourValue, minuteValue);
        } else {
            if (minuteValue > 0) {
                return String.format("%dm ", minuteValue);
            }
        }
        return null;
    }

    // Same as the method above without the trailing space. It also returns null for values under
    // 60 seconds.
    public static String convertSecondsToTimeDisplayFormatWithoutSec(long seconds) {
        int hourValue = (int) (seconds / 3600);
        int minuteValue = (int) (seconds % 3600 / 60);
        if (hourValue > 0) {
            return String.format("%dh %02dm", hourValue, minuteValue);
        } else {
            if (minuteValue > 0) {
                return String.format("%dm", minuteValue);
            }
        }
        return null;
    }

    // Produces count evenly spaced clock labels from startTime to endTime, both in seconds. count
    // must be at least 2, because the step divides by count - 1. With start 0, end 3600 and count
    // 5, the step is 900 seconds. Integer division can leave the last label short of endTime.
    public static List<String> convertStartTimeAndEndTimeToLegends(int startTime, int endTime, int count, int timezone) {
        int duration = (endTime - startTime) / (count - 1);
        final List<String> result = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            result.add(convertTimestampToHourAndMinuteFormat(startTime + duration * i, timezone));
        }
        return result;
    }

    // Returns the fraction of the local day that has passed, not a number of seconds. At 18:00 in
    // the given offset this is 64800 / 86400 = 0.75.
    public static float convertTimeStampToCurrentDayTotalSeconds(long timestamp, long timezoneOffset) {
        Calendar calendar = Calendar.getInstance(getTimeZoneByOffset((int) timezoneOffset));
        calendar.setTimeInMillis(timestamp * 1000);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return (hour * 3600 + minute * 60 + second) / (1.0F * SECONDS_OF_A_DAY);
    }


    // The timestamp is in seconds. The supplied formatter is re-zoned in place, so a formatter
    // shared by callers, such as the HomeHistoryItemInfo ones, keeps this zone afterwards.
    public static String convertTimestampDateStringWithFormat(long timestamp, long timezoneOffset, SimpleDateFormat dateFormat) {
        TimeZone timeZone = getTimeZoneByOffset((int) timezoneOffset);
        Calendar calendar = Calendar.getInstance(timeZone);
        //in seconds
        calendar.setTimeInMillis(timestamp * 1000);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(calendar.getTime());
    }

    public static String convertTimestampToDateString(long timestamp, long timezoneOffset) {
        // "E" is the day-of-week name.
        return convertTimestampDateStringWithFormat(timestamp, timezoneOffset, new SimpleDateFormat("E, MMMM, dd"));
    }

    public static String convertTimestampToFullDateString(long timestamp, long timezoneOffset) {
        return convertTimestampDateStringWithFormat(timestamp, timezoneOffset, new SimpleDateFormat("E, MMM dd, yyyy"));
    }

    // The 24-hour form gives, for example, "13:05" or "9:00". The 12-hour form maps hour 0 to
    // 12am, keeps 12 as 12pm and subtracts 12 from later hours, so 13:05 becomes "1:05pm".
    public static String convertTimestampToHourAndMinuteFormat(long timestamp, long timezoneOffset) {
        Calendar calendar = Calendar.getInstance(getTimeZoneByOffset((int) timezoneOffset));
        calendar.setTimeInMillis(timestamp * 1000);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (is24hFormat()) {
            if (minute > 0)
                return String.format("%d:%02d", hour, minute);
            else
                return String.format("%d:00", hour);
        } else {
            String post = "am";
            if (hour >= 12) {
                post = "pm";
                if (hour > 12) {
                    hour -= 12;
                }
            }
            if (hour == 0) {
                hour = 12;
            }
            if (minute > 0)
                return String.format("%d:%02d%s", hour, minute, post);
            else
                return String.format("%d:00%s", hour, post);
        }
    }

    // This always uses a 24-hour HH:mm pattern, whatever the system's 12/24-hour setting is.
    public static String convertTimestampToMinimumString(long timestamp, long timezoneOffset) {
        return convertTimestampDateStringWithFormat(timestamp, timezoneOffset, new SimpleDateFormat("HH:mm"));
    }


    // Parses the text as GMT. It returns null for null or empty input and for any exception thrown
    // while parsing.
    public static Date convertToDateInGMT0(String dateInGMT0, String formatStr) {
        try {
            Date ret = null;
            if (!TextUtils.isEmpty(dateInGMT0)) {
                DateFormat df = new SimpleDateFormat(formatStr);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                ret = df.parse(dateInGMT0);
            }
            return ret;
        } catch (Exception e) {
        }
        return null;
    }


    // Formats the calendar's date as yyyy-MM-dd in the calendar's own zone, using the per-thread
    // formatter.
    public static String dateFormat(Calendar cal) {
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(cal.getTimeZone());
        return df.format(cal.getTime());
    }


    // Each call builds its own formatter for the given pattern.
    public static String dateFormat(Date data, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(data);
    }

    // The first day of the week depends on the locale, so this is Sunday in some locales and
    // Monday in others. The time of day is left as is, which does not affect the date string.
    public static String getCurrenWeekStartDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(c.getTimeZone());
        return df.format(c.getTime());
    }

    // Reads the cached day string from PrometheusUtils.TODAY instead of computing it from the
    // clock.
    public static String getCurrentDayString() {
        return PrometheusUtils.TODAY.day;
    }

    public static String getCurrentMonthStartDay() {
        Calendar c = Calendar.getInstance();
        // Setting the day to 1 moves the calendar to the first day of the current month.
        c.set(Calendar.DAY_OF_MONTH, 1); //设置为1号,当前日期既为本月第一天
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(c.getTimeZone());
        return df.format(c.getTime());
    }

    // The int cast keeps whole seconds since the epoch.
    public static int getCurrentTimeInSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int getCurrentTimezoneOffset() {
        return PrometheusUtils.TODAY.timezoneOffset;
    }


    // Builds a "GMT+h:mm" ID from the goal's offset in seconds. For example, 19800 gives
    // "GMT+5:30". For negative offsets the hours already carry the minus sign and only the minutes
    // are made positive, so -18000 gives "GMT-5:00".
    public static TimeZone getGoalsTimeZone(Goal goal) {
        int hours = goal.getTimeZoneOffsetInSeconds() / 3600;
        int minute = goal.getTimeZoneOffsetInSeconds() % 3600 / 60;

        StringBuilder strGTM = new StringBuilder("GMT");
        if (goal.getTimeZoneOffsetInSeconds() < 0) {
            minute = Math.abs(minute);
            strGTM.append(hours).append(":").append(minute == 0 ? "00" : minute);
        } else {
            strGTM.append("+").append(hours).append(":").append(minute == 0 ? "00" : minute);
        }

        return TimeZone.getTimeZone(strGTM.toString());
    }


    // Exact multiples of an hour print as whole numbers, so 7200 gives "2" plus the plural string.
    // Other values go through UnitConverter and are rounded half-up to one decimal. The singular
    // string is used when the value is 1 or less.
    public static String getHoursString(int seconds) {
        if (seconds % SECONDS_OF_AN_HOUR == 0) {
            int value = seconds / SECONDS_OF_AN_HOUR;
            String flag = "";
            if (value > 1) {
                flag = PrometheusApplication.getContext().getString(R.string.hours);
            } else {
                flag = PrometheusApplication.getContext().getString(R.string.hour);
            }
            return value + " " + flag;
        } else {
            double value = new BigDecimal(UnitConverter.convertSecondToHour(seconds)).setScale(1,
                    RoundingMode.HALF_UP).doubleValue();
            String flag = "";
            if (value > 1) {
                flag = PrometheusApplication.getContext().getString(R.string.hours);
            } else {
                flag = PrometheusApplication.getContext().getString(R.string.hour);
            }
            return value + " " + flag;
        }
    }

    // Despite the name, this returns 23:59:59 at the end of the timestamp's day, in seconds. The
    // day is judged in the offset that TimeLineItemService reports for that timestamp.
    public static long getMidNight(long timestamp) {
        TimeZone defaultZone = getTimeZoneByOffset(TimeLineItemService.getInstance()
                .getTimezoneOffsetInSecondsFromTimestamp(timestamp));
        Calendar calendar = Calendar.getInstance(defaultZone);
        calendar.setTimeInMillis(timestamp * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return (calendar.getTimeInMillis() / 1000);
    }

    // Returns minutes since local midnight in the given offset, so 14:30 gives 870.
    public static int getMinuteRange(long timestamp, int timezoneOffset) {
        TimeZone timeZone = getTimeZoneByOffset(timezoneOffset);
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp * 1000);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
    }

    public static String getMonthInfoString(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);

        @SuppressWarnings("unused")
        int month = calendar.get(Calendar.MONTH);

        // Offset 0 makes the month name be read in GMT, not in the device zone.
        String dateString = convertTimestampDateStringWithFormat(timestamp, 0,
                HomeHistoryItemInfo.MMMM_FORMAT);

        return dateString;
    }

    // Uses the device's default zone to decide which day the timestamp falls on.
    public static DayRange getSpecificDayRange(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);
        return getTimeIntervalSince1970(calendar);
    }

    // The same as above, but the day boundaries are taken in the given zone.
    public static DayRange getSpecificDayRange(long timestamp, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp * 1000);
        return getTimeIntervalSince1970(calendar);
    }


    // Copies the instant into a default-zone calendar, so the caller's calendar is not changed.
    // The day is then moved to the month's last day, which getActualMaximum gives as 28 to 31.
    public static String getSpecificMonthEndDay(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.setTime(cal.getTime());
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(c.getTimeZone());
        return df.format(c.getTime());
    }


    // Returns the first and last day of the caller's month as yyyy-MM-dd strings. The copy is
    // moved to day 1 and then to the last day, in that order, using the same formatter.
    public static String[] getSpecificMonthStartAndEndDay(Calendar cal) {
        Log.d(TAG, "getSpecificMonthStartAndEndDay");
        String from;
        String to;
        String[] destDate = new String[2];
        // 获取指定月的第一天
        Calendar specificDate = Calendar.getInstance();
        specificDate.setTime(cal.getTime());

        specificDate.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(specificDate.getTimeZone());
        from = df.format(specificDate.getTime());
        destDate[0] = from;
        Log.d(TAG, "start " + destDate[0]);
        // 获取指定月的最后一天
        specificDate.set(Calendar.DAY_OF_MONTH,
                specificDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        to = df.format(specificDate.getTime());
        destDate[1] = to;
        Log.d(TAG, "end " + destDate[1]);
        return destDate;
    }


    // The two values are in milliseconds and keep the caller's time of day, so they are not
    // midnight boundaries.
    public static long[] getSpecificMonthStartAndEndDayInMillis(Calendar cal) {
        Log.d(TAG, "getSpecificMonthStartAndEndDay");
        long[] destDate = new long[2];
        Calendar specificDate = Calendar.getInstance();
        specificDate.setTime(cal.getTime());

        specificDate.set(Calendar.DAY_OF_MONTH, 1);
        destDate[0] = specificDate.getTimeInMillis();

        specificDate.set(Calendar.DAY_OF_MONTH,
                specificDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        destDate[1] = specificDate.getTimeInMillis();

        return destDate;
    }


    // The same as the first element of getSpecificMonthStartAndEndDay.
    public static String getSpecificMonthStartDay(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.setTime(cal.getTime());
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(c.getTimeZone());
        return df.format(c.getTime());
    }

    // Rebuilds the first day of the month from year, month and day alone on a cleared calendar, so
    // the result is midnight in the default zone, in milliseconds.
    public static long getSpecificMonthStartDayInMillis(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTime(cal.getTime());
        c.set(Calendar.DAY_OF_MONTH, 1);
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return time.getTimeInMillis();
    }

    // Parses a yyyy-MM-dd day and reformats it: type 0 uses "EEE, MMM d", type 1 uses "MMM d" and
    // type 2 uses "MMM". Only a result that is exactly a three-letter English month abbreviation
    // is expanded, so under an English locale type 2 gives the full month name and the other types
    // are returned unchanged.
    public static String getSpecificMonthWeekDay(String day, int formatType) {
        SimpleDateFormat monday = null;
        switch (formatType) {
            case 0:
                monday = new SimpleDateFormat(FT_DATE_DAY_MONTH);
                break;
            case 1:
                monday = new SimpleDateFormat(FT_DATE_DAY_MONTH_WITHNO_WEEKS);
                break;
            case 2:
                monday = new SimpleDateFormat(FT_DATE_DAY_MONTH_ONLY_MONTH);
                break;
            default:
                break;
        }
        SimpleDateFormat time = new SimpleDateFormat(FT_DATE);

        Date date = null;
        try {
            date = time.parse(day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return resetFormatDateString(monday.format(date));
    }


    // Returns Sunday and the day six days later, as yyyy-MM-dd. Which Sunday is chosen depends on
    // the locale's first day of week, because setting DAY_OF_WEEK stays within the calendar's
    // current week.
    public static String[] getSpecificWeekStartAndEndDay(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.setTime(cal.getTime());
        String[] weekDates = new String[2];
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        SimpleDateFormat format_YEAR = sDfDate.get();
        format_YEAR.setTimeZone(c.getTimeZone());
        String sunday = format_YEAR.format(c.getTime());
        weekDates[0] = sunday;

        c.add(Calendar.DAY_OF_WEEK, 6);
        String saturday = format_YEAR.format(c.getTime());
        weekDates[1] = saturday;

        return weekDates;
    }


    // Uses the same Sunday-based week as above, but each end is rebuilt from year, month and day
    // on a cleared calendar, so both values are local midnights in seconds.
    public static long[] getSpecificWeekStartAndEndDayInSeconds(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTime(cal.getTime());
        long[] weekTimes = new long[2];
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        weekTimes[0] = time.getTimeInMillis() / 1000;

        c.add(Calendar.DAY_OF_WEEK, 6);
        Calendar atime = Calendar.getInstance();
        atime.clear();
        atime.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        weekTimes[1] = atime.getTimeInMillis() / 1000;

        return weekTimes;
    }


    // The week start here is Monday, unlike the Sunday used by getSpecificWeekStartAndEndDay.
    public static String getSpecificWeekStartDay(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.setTime(cal.getTime());
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat df = sDfDate.get();
        df.setTimeZone(c.getTimeZone());
        return df.format(c.getTime());
    }


    // Formats the date as "MMM dd" in the calendar's own zone.
    public static String getStoryDateString(Calendar cal) {
        SimpleDateFormat df = new SimpleDateFormat("MMM dd");
        df.setTimeZone(cal.getTimeZone());
        return df.format(cal.getTime());
    }


    // Steps back the given number of days from now and returns the local midnight of that day, in
    // seconds.
    public static long getTimeBeforeDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return getTimeIntervalSince1970(c).startTime;
    }


    // Judges the day in the calendar's own zone.
    public static DayRange getTimeIntervalSince1970(Calendar cal) {
        return getTimeIntervalSince1970(cal, cal.getTimeZone());
    }


    // The date fields come from cal, in cal's zone, and are then read as a day in the given zone.
    // startTime is that day's midnight and endTime is 23:59:59, both in seconds. The day string is
    // formatted before mCal moves to the end of the day. The offset is taken at the end-of-day
    // instant, so on a daylight-saving change day it is the offset after the change.
    public static DayRange getTimeIntervalSince1970(Calendar cal, TimeZone zone) {
        DayRange dayRange = new DayRange();
        Calendar mCal = Calendar.getInstance(zone);
        mCal.clear();
        mCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dayRange.startTime = (mCal.getTimeInMillis() / 1000);
        dayRange.day = dateFormat(mCal);
        mCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        dayRange.endTime = (mCal.getTimeInMillis() / 1000);
        dayRange.timezoneOffset = zone.getOffset(mCal.getTimeInMillis()) / 1000;
        return dayRange;
    }

    // Turns an offset in seconds into a "GMT+h:mm" zone ID. For example, 3600 gives "GMT+1:00" and
    // -19800 gives "GMT-5:30", because the negative hours already carry the sign and the minutes
    // are made positive.
    public static TimeZone getTimeZoneByOffset(int timezoneOffset) {
        int hours = timezoneOffset / 3600;
        int minute = timezoneOffset % 3600 / 60;
        StringBuilder strGTM = new StringBuilder("GMT");
        if (timezoneOffset < 0) {
            minute = Math.abs(minute);
            strGTM.append(hours).append(":").append(minute == 0 ? "00" : minute);
        } else {
            strGTM.append("+").append(hours).append(":").append(minute == 0 ? "00" : minute);
        }
        return TimeZone.getTimeZone(strGTM.toString());
    }


    // The timestamp is in milliseconds. The result is the zone's offset at that instant, in
    // seconds, and includes daylight saving.
    public static int getTimeZoneOffset(TimeZone timeZone, long timestamp) {
        return timeZone.getOffset(timestamp) / 1000;
    }


    // Returns today's 00:00:00.000 in the default zone.
    public static Date getTimesOfCurrentMorning() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }


    // The offset is converted with UnitConverter and rounded half-up to one decimal. Whole values
    // print with no decimals, so 8.0 gives "GMT+8" and -5.5 gives "GMT-5.5". A value of zero takes
    // the "+" sign.
    public static String getTimezoneStringFromTimezoneOffset(double timezoneOffset) {
        String timezoneString;
        double hours = new BigDecimal(UnitConverter.convertSecondToHour(timezoneOffset)).setScale(1,
                RoundingMode.HALF_UP).doubleValue();
        if (hours - (int) hours == 0) {
            timezoneString = String.format(Locale.US, "%.0f", Math.abs(hours));
            timezoneString = "GMT" + (hours >= 0 ? "+" : "-") + timezoneString;
        } else {
            timezoneString = String.format(Locale.US, "%.1f", Math.abs(hours));
            timezoneString = "GMT" + (hours >= 0 ? "+" : "-") + timezoneString;
        }
        return timezoneString;
    }

    public static String getYearInfoString(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp * 1000);
        @SuppressWarnings("unused")
        int year = cal.get(Calendar.YEAR);
        // Offset 0 makes the year be read in GMT.
        String dateString = convertTimestampDateStringWithFormat(timestamp, 0,
                HomeHistoryItemInfo.YYYY_FORMAT);

        return dateString;
    }


    // The difference is divided by the number of seconds in a day, so these arguments are treated
    // as seconds: 172800 gives 2. The result is truncated toward zero.
    public static int intervalDays(long dayBeginTimeMillis, long dayEndTimeMillis) {
        Log.d(TAG, "intervalDays  " + dayBeginTimeMillis + " " + dayEndTimeMillis);
        long longValue = (dayEndTimeMillis - dayBeginTimeMillis) / SECONDS_OF_A_DAY;
        return Long.valueOf(longValue).intValue();
    }

    // Works in milliseconds. A gap of 36 hours gives 1.
    public static int intervalDays(Date startDate, Date endDate) {
        long begin = startDate.getTime();
        long end = endDate.getTime();
        long longValue = (end - begin) / MILLSECONDS_OF_A_DAY;
        return Long.valueOf(longValue).intValue();
    }

    // Uses a fixed 365-day year and ignores leap days. The order of the arguments does not matter
    // because of the absolute value.
    public static int intevalYears(long timestamp, long now) {
        long year = Math.abs(now - timestamp) / (365 * SECONDS_OF_A_DAY);
        return Long.valueOf(year).intValue();
    }

    // Only an exact match with an English three-letter month abbreviation is expanded. Any other
    // input, including longer date strings, is returned unchanged.
    private static String resetFormatDateString(String month) {
        String conStr = "January";

        if (month.equals("Jan")) {
            conStr = "January";
            return String.format("%s", conStr);
        }

        if (month.equals("Feb")) {
            conStr = "February";
            return String.format("%s", conStr);
        }

        if (month.equals("Mar")) {
            conStr = "March";
            return String.format("%s", conStr);
        }

        if (month.equals("Apr")) {
            conStr = "April";
            return String.format("%s", conStr);
        }

        if (month.equals("May")) {
            conStr = "May";
            return String.format("%s", conStr);
        }

        if (month.equals("Jun")) {
            conStr = "June";
            return String.format("%s", conStr);
        }

        if (month.equals("Jul")) {
            conStr = "July";
            return String.format("%s", conStr);
        }

        if (month.equals("Aug")) {
            conStr = "August";
            return String.format("%s", conStr);
        }

        if (month.equals("Sep")) {
            conStr = "September";
            return String.format("%s", conStr);
        }

        if (month.equals("Oct")) {
            conStr = "October";
            return String.format("%s", conStr);
        }

        if (month.equals("Nov")) {
            conStr = "November";
            return String.format("%s", conStr);
        }

        if (month.equals("Dec")) {
            conStr = "December";
            return String.format("%s", conStr);
        }

        return month;
    }


    /**
     * 检查当前是否在当天
     */
    public static boolean isInToday(long sec) {
        boolean inToday = false;
        // Both bounds are inclusive, so a time of exactly 23:59:59 still counts as today.
        if (sec >= PrometheusUtils.TODAY.startTime && sec <= PrometheusUtils.TODAY.endTime) {
            inToday = true;
        }
        return inToday;
    }


    public static boolean is24hFormat() {
        // Reads the system 12/24-hour setting. A missing value, or any value other than "24",
        // means the 12-hour form is used.
        String strTimeFormat = android.provider.Settings.System.getString(PrometheusApplication.getContext().getContentResolver(), Settings.System.TIME_12_24);
        if ((strTimeFormat != null) && (strTimeFormat.equals(SYSTEM_24_HOURS_FORMAT))) {
            return true;
        }
        return false;
    }


    public static boolean isLastMonthWithToday(Date time) {
        if (time != null) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar myTimeCalendar = Calendar.getInstance();
            Date tody = new Date();
            todayCalendar.setTime(tody);
            myTimeCalendar.setTime(time);
            // Only the month fields are compared, not the years. The result is true when today's
            // month index is exactly one more than that of the given date.
            int todayWeek = todayCalendar.get(Calendar.MONTH);
            int timeWeek = myTimeCalendar.get(Calendar.MONTH);

            if (todayWeek - timeWeek == 1) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLastWeekWithToday(Date time) {
        if (time != null) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar myTimeCalendar = Calendar.getInstance();
            Date tody = new Date();
            todayCalendar.setTime(tody);
            myTimeCalendar.setTime(time);
            // Uses locale-dependent WEEK_OF_YEAR numbers, so this shares the same week boundaries
            // as getCurrenWeekStartDay.
            int todayWeek = todayCalendar.get(Calendar.WEEK_OF_YEAR);
            int timeWeek = myTimeCalendar.get(Calendar.WEEK_OF_YEAR);

            if (todayWeek - timeWeek == 1) {
                return true;
            }
        }
        return false;
    }


    public static boolean isSameMonthWithToday(Date time) {
        if (time != null) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar myTimeCalendar = Calendar.getInstance();
            Date tody = new Date();
            todayCalendar.setTime(tody);
            myTimeCalendar.setTime(time);
            // Like isLastMonthWithToday, this compares only month indexes, not years.
            int todayWeek = todayCalendar.get(Calendar.MONTH);
            int timeWeek = myTimeCalendar.get(Calendar.MONTH);

            if (todayWeek - timeWeek == 0) {
                return true;
            }
        }
        return false;
    }


    public static boolean isSameWeekWithToday(Date time) {
        if (time != null) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar flagCalendar = Calendar.getInstance();
            Date tody = new Date();
            todayCalendar.setTime(tody);
            flagCalendar.setTime(time);
            // The result is true when both dates have the same WEEK_OF_YEAR in the default locale.
            // The year is not compared.
            int todayWeek = todayCalendar.get(Calendar.WEEK_OF_YEAR);
            int flagWeek = flagCalendar.get(Calendar.WEEK_OF_YEAR);
            if (todayWeek == flagWeek) {
                return true;
            }
        }
        return false;
    }

    // Reverses the "EEE, MMM d" display form back into yyyy-MM-dd. The input pattern has no year,
    // so the year comes from SimpleDateFormat's default when parsing.
    public static String revertMonthWeekDay(String month) {
        SimpleDateFormat reqDate = new SimpleDateFormat(FT_DATE);
        SimpleDateFormat monday = new SimpleDateFormat(FT_DATE_DAY_MONTH);

        Date date = null;
        try {
            date = monday.parse(month);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return reqDate.format(date);
    }

    public static Date toDate(String dateStr) {

        try {
            // Parses in whatever zone was last set on this thread's shared formatter. A string
            // that does not parse gives null.
            return sDfDate.get().parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date toDate(String dateStr, TimeZone timeZone) {

        try {
            SimpleDateFormat sdf = sDfDate.get();
            // The zone set here stays on this thread's formatter for later callers.
            sdf.setTimeZone(timeZone);
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat MMM_DD_FORMAT = new SimpleDateFormat(
            "MMM dd");

    // Matches runs of one or more whitespace characters.
    private static final Pattern SLEEP_TIME_STRING_PATTERN = Pattern
            .compile("\\s+");


    // The exact setting value that is886 compared against in is24hFormat to select the 24-hour
    // form.
    public static final String SYSTEM_24_HOURS_FORMAT = "24";
}
