/*
 * Builds SleepSession objects from two sources. SDK raw sleep records become auto-detected
 * sessions, with minute durations turned into seconds. Activities plus bookmarks are first turned
 * into sleep records by EvlariaXSleepService and become bookmarked sessions that are not
 * auto-detected. buildSleepDayRequest then packs a day's sessions with the device serial, day
 * range and sync start. One lazily created shared instance serves all callers.
 */
package com.obladex.prometheus.tagging;

import com.obladex.algorithm.model.SleepRawData;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.services.EvlariaXSleepService;
import com.obladex.prometheus.story.model.SleepSessionRequest;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SleepSessionBuilder {
    public static long SLEEP_SESSION_LEFT_OFFSET = 18000;
    public static long SLEEP_SESSION_RIGHT_OFFSET = 18000;
    private final static String TAG = "SleepSessionBuilder";
    private static SleepSessionBuilder builder;

    private SleepSessionBuilder() {

    }

    /**
     * Reads the SDK array as pairs of minute offset and state, giving a timestamp in seconds and
     * the state plus one. Start 1000 with [0, 1, 30, 2] gives (1000, 2) and (2800, 3). Returns
     * null for an empty or odd-length array.
     */
    private List<long[]> convertSDKStateChanges(int[] sdkSleepStateChanges, long startTimeInSecond) {
        if (sdkSleepStateChanges.length == 0 || sdkSleepStateChanges.length % 2 != 0) {
            return null;
        }

        int index = 0;
        List<long[]> sleepStateChanges = new ArrayList<long[]>();

        // Pairs of (minute offset, state) become (timestamp in seconds, state + 1).
        while (index < sdkSleepStateChanges.length) {
            long[] timeStateArray = new long[2];
            timeStateArray[0] = startTimeInSecond + 60 * sdkSleepStateChanges[index];
            timeStateArray[1] = sdkSleepStateChanges[index + 1] + 1;
            sleepStateChanges.add(timeStateArray);
            index += 2;
        }

        return sleepStateChanges;
    }

    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static SleepSessionBuilder defaultBuilder() {
        synchronized (SleepSessionBuilder.class) {
            if (builder == null) {
                builder = new SleepSessionBuilder();
            }
            return builder;
        }
    }

    /**
     * Sync start is truncated to int, and the request timestamp is the current time in seconds
     * when called.
     */
    public SleepSessionRequest buildSleepDayRequest(List<SleepSession> sessions, long syncStartTime, DayRange dayRange, String serialNumber) {
        SleepSessionRequest request = new SleepSessionRequest();
        request.date = dayRange.day;
        request.deviceSerial = serialNumber;
        request.dayRange = dayRange;
        request.sessions = sessions;
        request.syncStartTime = (int) syncStartTime;
        request.timestamp = DateUtil.getCurrentTimeInSeconds();
        return request;
    }

    /**
     * The session timestamp and real start both come from the record start. State changes can be
     * null when the SDK array is empty or odd-length.
     */
    public List<SleepSession> createSleepSession(List<SleepRawData> rawDataList) {
        List<SleepSession> sessions = new ArrayList<SleepSession>();
        Log.d(TAG, "createSleepSession");

        for (SleepRawData rawData : rawDataList) {
            SleepSession session = new SleepSession();
            Log.d(TAG, "start time " + rawData.mStartTime);
            session.setTimestamp((int) rawData.mStartTime);
            session.setSource(0);
            session.setRealStartTime((int) rawData.mStartTime);
            session.setRealEndTime((int) rawData.mEndTime);
            session.setAutoDetected(true);
            session.setSleepSecs(rawData.mSleepDuration * 60);
            session.setDeepSleepSecs(rawData.mDeepSleepDuration * 60);
            session.setSleepStateChanges(convertSDKStateChanges(rawData.mSleepStateChanges, rawData.mStartTime));
            sessions.add(session);
        }

        return sessions;
    }

    /**
     * Returns null rather than an empty list when activities or bookmarks are null or there are no
     * bookmarks. Sessions keep the record's bookmark time, and state changes are passed through
     * without conversion.
     */
    public List<SleepSession> createSleepSession(List<Activity> activities, List<Long> bookmarks) {
        if (activities == null || bookmarks == null || bookmarks.size() == 0) {
            return null;
        }

        List<com.obladex.prometheus.models.SleepRawData> rawDataList = EvlariaXSleepService.buildSleepAndWakeSessionsFromActivities(activities, bookmarks);

        List<SleepSession> sessions = new ArrayList<SleepSession>();

        for (com.obladex.prometheus.models.SleepRawData rawData : rawDataList) {
            SleepSession session = new SleepSession();
            Log.d(TAG, "sleep raw data start time " + rawData.getStartTime());
            session.setTimestamp((int) rawData.getStartTime());
            session.setSource(0);
            session.setBookmarkTime((int) rawData.getBookmarkTime());
            session.setRealStartTime((int) rawData.getStartTime());
            session.setRealEndTime((int) rawData.getEndTime());
            session.setAutoDetected(false);
            session.setSleepSecs((int) rawData.getSleepMinutes() * 60);
            session.setDeepSleepSecs((int) rawData.getDeepSleepMinutes() * 60);
            session.setSleepStateChanges(rawData.getSleepStateChanges());
            sessions.add(session);
        }

        return sessions;
    }
}
