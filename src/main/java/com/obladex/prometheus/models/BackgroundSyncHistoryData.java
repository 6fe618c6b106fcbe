/*
 * Keeps quiet sync bookkeeping in shared preferences under the PREF_TAG group. It stores the last
 * attempt, success and failure timestamps, today's attempt and success counts, the stored start of
 * the current day and a running flag. Every member is static and reads or writes the preferences
 * directly, so values outlive the process and all callers see the same state. The daily counters
 * return to zero only when resetStartTimestampOfToday sees a different day start or a setter
 * writes them, so the reset should run before counting a new sync.
 */
package com.obladex.prometheus.models;

import android.util.Log;

import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.Calendar;

public class BackgroundSyncHistoryData {

    private static final String LAST_QUIET_SYNC_FAILED_TIMESTAMP = "LAST_QUIET_SYNC_FAILED_TIMESTAMP";
    private static final String LAST_QUIET_SYNC_SUCCESSFUL_TIMESTAMP = "LAST_QUIET_SYNC_SUCCESSFUL_TIMESTAMP";
    private static final String LAST_QUIET_SYNC_TIMESTAMP = "LAST_QUIET_SYNC_TIMESTAMP";
    private static final String NUMBER_OF_QUIET_SYNC_TODAY = "NUMBER_OF_QUIET_SYNC_TODAY";
    private static final String NUMBER_OF_QUIET_SYNC_SUCCESS_TODAY = "NUMBER_OF_QUIET_SYNC_SUCCESS_TODAY";
    private static final String START_TIMESTAMP_OF_TODAY = "START_TIMESTAMP_OF_TODAY";
    private static final String BACKGROUND_SYNCING_RUNNING = "BACKGROUND_SYNCING_RUNNING";

    public static final String PREF_TAG = "BackgroundSyncHistoryData";

    /**
     * Returns 0 until a failure timestamp has been stored. The success and attempt getters below
     * use the same default.
     */
    public static long getLastQuietSyncFailedTimestamp(){
        return SharedPreferencesUtils.sharedInstance().getLong(PREF_TAG, LAST_QUIET_SYNC_FAILED_TIMESTAMP, 0);
    }

    public static long getLastQuietSyncSuccessfulTimestamp() {
        return SharedPreferencesUtils.sharedInstance().getLong(PREF_TAG, LAST_QUIET_SYNC_SUCCESSFUL_TIMESTAMP, 0);
    }

    public static long getLastQuietSyncTimestamp() {
        return SharedPreferencesUtils.sharedInstance().getLong(PREF_TAG, LAST_QUIET_SYNC_TIMESTAMP, 0);
    }

    /**
     * Defaults to 0 when no count has been stored.
     */
    public static int getNumberOfTodayQuietSync() {
        return SharedPreferencesUtils.sharedInstance().getInt(PREF_TAG, NUMBER_OF_QUIET_SYNC_TODAY, 0);
    }

    public static int getNumberOfTodayQuietSyncSuccess() {
        return SharedPreferencesUtils.sharedInstance().getInt(PREF_TAG, NUMBER_OF_QUIET_SYNC_SUCCESS_TODAY, 0);
    }

    /**
     * When no day start has been stored, falls back to PrometheusUtils.TODAY.startTime. The first
     * reset therefore compares against that value rather than against an absent one.
     */
    public static long getStartTimestampOfToday() {
        long defaultStartTimeOfToday = PrometheusUtils.TODAY.startTime;
        return SharedPreferencesUtils.sharedInstance().getLong(PREF_TAG, START_TIMESTAMP_OF_TODAY, defaultStartTimeOfToday);
    }

    /**
     * Reads the count, adds one and writes it back as two separate preference operations. The
     * setter logs the new value under the QuietSync tag.
     */
    public static void increaseNumberOfQuietSyncSuccessToday() {
        setNumberOfTodayQuietSyncSuccess(getNumberOfTodayQuietSyncSuccess()+1);
    }

    public static void increaseNumberOfQuietSyncToday() {
        setNumberOfTodayQuietSync(getNumberOfTodayQuietSync() + 1);
    }

    public static boolean isBackgroundSyncRunning() {
        return SharedPreferencesUtils.sharedInstance().getBoolean(PREF_TAG, BACKGROUND_SYNCING_RUNNING, false);
    }

    public static void resetStartTimestampOfToday() {
        // Start of the current day, computed by DateUtil from the device clock at the moment of
        // the call.
        long todaysTimeStampInSecondEarlyMorning = DateUtil.getTimeIntervalSince1970(Calendar.getInstance()).startTime;
        long startTimestampOfToday = getStartTimestampOfToday();
        // Any mismatch zeroes both counters, whether the day moved forward or the clock moved
        // back. Repeated calls within the same day change nothing.
        if (todaysTimeStampInSecondEarlyMorning != startTimestampOfToday) {
            setNumberOfTodayQuietSync(0);
            setNumberOfTodayQuietSyncSuccess(0);
            Log.d("QuietSync", "Reset today timestamp " + String.valueOf(todaysTimeStampInSecondEarlyMorning));
            // Stored after the counters are zeroed, so the next call on the same day finds a match
            // and skips the reset.
            SharedPreferencesUtils.sharedInstance().saveLong(PREF_TAG, START_TIMESTAMP_OF_TODAY, todaysTimeStampInSecondEarlyMorning);
        }
    }

    /**
     * The flag persists: once set to true it stays true across restarts until it is set back to
     * false.
     */
    public static void setBackgroundSyncRunningValue(boolean isRunning) {
        SharedPreferencesUtils.sharedInstance().saveBoolean(PREF_TAG, BACKGROUND_SYNCING_RUNNING, isRunning);
        Log.d("QuietSync", "Set is running " + String.valueOf(isRunning));
    }

    public static void setLastQuietSyncFailedTimestamp(long errorTimestamp){
        SharedPreferencesUtils.sharedInstance().saveLong(PREF_TAG, LAST_QUIET_SYNC_FAILED_TIMESTAMP, errorTimestamp);
        Log.d("QuietSync", "Last quiet sync failed timestamp " + String.valueOf(errorTimestamp));
    }

    public static void setLastQuietSyncSucessfulTimestamp(long successfulTimestamp) {
        SharedPreferencesUtils.sharedInstance().saveLong(PREF_TAG, LAST_QUIET_SYNC_SUCCESSFUL_TIMESTAMP, successfulTimestamp);
        Log.d("QuietSync", "Last quiet sync success timestamp " + String.valueOf(successfulTimestamp));
    }

    public static void setLastQuietSyncTimestamp(long syncTimestamp) {
        SharedPreferencesUtils.sharedInstance().saveLong(PREF_TAG, LAST_QUIET_SYNC_TIMESTAMP, syncTimestamp);
        Log.d("QuietSync", "Last quiet sync timestamp " + String.valueOf(syncTimestamp));
    }

    public static void setNumberOfTodayQuietSync(int count) {
        SharedPreferencesUtils.sharedInstance().saveInt(PREF_TAG, NUMBER_OF_QUIET_SYNC_TODAY, count);
        Log.d("QuietSync", "Number of quiet sync today " + String.valueOf(count));
    }

    public static void setNumberOfTodayQuietSyncSuccess(int count) {
        SharedPreferencesUtils.sharedInstance().saveInt(PREF_TAG, NUMBER_OF_QUIET_SYNC_SUCCESS_TODAY, count);
        Log.d("QuietSync", "Number of quiet sync success " + String.valueOf(count));
    }
}
