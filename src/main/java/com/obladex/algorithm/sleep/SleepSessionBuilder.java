package com.obladex.algorithm.sleep;

import com.obladex.algorithm.model.SleepRawData;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.services.EvlariaXSleepService;
import com.obladex.prometheus.services.syncing.ShineActivityImporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatic sleep detection on the synced minute records, for trackers with auto sleep on: no
 * bookmark from the user is needed.
 */
public class SleepSessionBuilder {

    private static final int AWAKE = 1;

    /**
     * The per-minute states and the sessions come from EvlariaXSleepService. Its sessions start at
     * a bookmark, so every minute where a sleep run begins after an awake one is offered as a
     * bookmark; the service keeps the runs that make a valid night and skips those inside a
     * session already found. Returns an empty list for no records.
     */
    public static List<SleepRawData> buildAutoSleepSessions(ArrayList<com.obladex.ble.shine.result.Activity> shineActivities) {
        List<SleepRawData> result = new ArrayList<SleepRawData>();
        List<Activity> activities = ShineActivityImporter.importShineActivity(shineActivities);
        if (activities.isEmpty()) {
            return result;
        }

        // The first run only leaves the final state of each minute on the records.
        EvlariaXSleepService.buildSleepAndWakeSessionsFromActivities(activities, new ArrayList<Long>());
        List<Long> sleepStarts = new ArrayList<Long>();
        int lastState = AWAKE;
        for (Activity activity : activities) {
            if (activity.getSleepState() != AWAKE && lastState == AWAKE) {
                sleepStarts.add(activity.getStartTime());
            }
            lastState = activity.getSleepState();
        }
        if (sleepStarts.isEmpty()) {
            return result;
        }

        List<com.obladex.prometheus.models.SleepRawData> sessions =
                EvlariaXSleepService.buildSleepAndWakeSessionsFromActivities(activities, sleepStarts);
        for (com.obladex.prometheus.models.SleepRawData session : sessions) {
            SleepRawData rawData = new SleepRawData();
            rawData.mStartTime = session.getStartTime();
            rawData.mEndTime = session.getEndTime();
            rawData.mSleepDuration = (int) session.getSleepMinutes();
            rawData.mDeepSleepDuration = (int) session.getDeepSleepMinutes();
            long durationMinutes = (session.getEndTime() - session.getStartTime()) / 60;
            rawData.mSleepQuality = durationMinutes > 0
                    ? Math.min(1f, (float) session.getSleepMinutes() / durationMinutes) : 0f;

            // {timestamp, state 1..3} becomes (minute offset, state 0..2).
            List<long[]> changes = session.getSleepStateChanges();
            int count = changes != null ? changes.size() : 0;
            rawData.mSleepStateChanges = new int[count * 2];
            for (int i = 0; i < count; i++) {
                long[] change = changes.get(i);
                rawData.mSleepStateChanges[2 * i] = (int) ((change[0] - session.getStartTime()) / 60);
                rawData.mSleepStateChanges[2 * i + 1] = (int) change[1] - 1;
            }
            result.add(rawData);
        }
        return result;
    }
}
