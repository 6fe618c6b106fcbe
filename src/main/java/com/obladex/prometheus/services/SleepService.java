/*
 * Turns a series of activity entries into sleep sessions anchored at bookmark times.
 * buildSleepAndWakeSessionsFromActivities first labels each entry asleep or awake from its sleep
 * variance. It then smooths those labels into a second array (median filter, short-run cleanup)
 * and marks deep sleep where a Gaussian density of raw awake entries is low. Wake sessions come
 * from the smoothed labels, and each bookmark gets a window ending before the next wake session;
 * that window is trimmed, checked and kept with its state changes. The static helpers edit byte
 * state arrays in place, and the smoothed labels are written back to the activities at the end.
 */
package com.obladex.prometheus.services;

import android.util.Log;

import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.SleepRawData;
import com.obladex.prometheus.models.WakeSession;

import java.util.ArrayList;
import java.util.List;

public class SleepService {

    /**
     * State codes stored in the byte arrays and passed to Activity.setSleepState; deep is only
     * ever assigned to smoothed entries that were asleep.
     */
    private static final int k_SleepStateAwake = 1;
    private static final int k_SleepStateAsleep = 2;
    private static final int k_SleepStateDeep = 3;

    /**
     * An entry whose sleep variance is at or below 36 starts out asleep, above it awake.
     */
    private static final int k_SleepVarianceThreshold = 36;
    /**
     * Asleep runs in the raw labels longer than this many entries are relabelled awake; a run of
     * exactly 120 stays.
     */
    private static final int k_MaxSegmentLength = 120;

    /**
     * Limits for isWakeSessionLongEnough: at least 20 entries with more than 1.0 steps per entry,
     * or at least 60 entries regardless of steps; 60 is also the wake minutes left after a
     * bookmark that make it coincide with a wake session.
     */
    private static final int k_MinWakeSessionLength = 20;
    private static final float k_MinAwakeEnergyLength = 1.0f;
    private static final int k_MaxWakeSessionLength = 60;

    /**
     * Deep runs shorter than 5 entries fall back to asleep, and density below 0.4 times sqrt(2π),
     * about 1.003, counts as deep.
     */
    private static final int k_DeepSleepFlatLength = 5;
    private static final float k_DeepSleepDensityThreshold = 0.4f;

    /**
     * Gaussian kernel width in entries for applyKde; it also sets the kernel reach to
     * round(4·sqrt(5)) = 9 entries.
     */
    private static final int k_KdeBandWidth = 5;

    /**
     * Smoothed asleep runs, and later awake runs, shorter than 5 entries are flipped to the other
     * state.
     */
    private static final int k_SleepTransitionMinLength = 5;

    /**
     * A sleep session is kept only with more than 150 and at most 1200 sleep minutes that cover
     * more than 50 percent of its duration in minutes.
     */
    private static final int k_ShortSleepSessionMinLength = 150;
    private static final int k_ShortSleepSessionMaxLength = 1200;
    private static final float k_ShortSleepRatioThreshold = 50.0f;

    /**
     * Rewrites every maximal asleep run longer than k_MaxSegmentLength to awake and returns each
     * rewritten run as an inclusive [first, last] pair. A run from 10 to 140 spans 131 entries, so
     * it is cleared and reported as [10, 140].
     */
    private static List<int[]> removeTooLongSleepSegments(byte[] sleep, int count) {
        ArrayList<int[]> removedSegments = new ArrayList<int[]>();
        int start = -1;
        for (int i = 0; i < count; i++) {
            if (sleep[i] == k_SleepStateAsleep) {
                if (start < 0)
                    start = i;
            } else if (start >= 0) {
                // i is the first entry after the run, so i - start is its length.
                if (i - start > k_MaxSegmentLength) {
                    int[] minmax = new int[2];
                    minmax[0] = start;
                    minmax[1] = i - 1;

                    removedSegments.add(minmax);

                    for (int j = start; j < i; j++)
                        sleep[j] = k_SleepStateAwake;
                }
                start = -1;
            }
        }

        // A run still open at the end of the array is measured against count the same way.
        if (start >= 0 && count - start > k_MaxSegmentLength) {
            int[] minmax = new int[2];
            minmax[0] = start;
            minmax[1] = count - 1;

            removedSegments.add(minmax);

            for (int j = start; j < count; j++) {
                sleep[j] = k_SleepStateAwake;
            }
        }

        return removedSegments;
    }

    /**
     * Rewrites every maximal run of fromState shorter than length entries to toState, including a
     * run that reaches the end; runs of exactly length stay. Any other state breaks a run, so with
     * fromState awake a run between deep entries is judged on its own.
     */
    private static void revertShortSegmentsWithLengthLessThan(int length, byte fromState,
            byte toState, byte[] sleep, int count) {

        int start = -1;
        for (int i = 0; i < count; i++) {
            if (sleep[i] == fromState) {

                if (start < 0)
                    start = i;
            } else if (start >= 0) {

                if (i - start < length) {

                    for (int j = start; j < i; j++) {

                        sleep[j] = toState;
                    }
                }
                start = -1;
            }
        }

        if (start >= 0 && count - start < length) {
            for (int i = start; i < count; i++) {
                sleep[i] = toState;
            }
        }
    }

    /**
     * Writes into seg a sliding majority vote over sleep for entries k-4 to k+4, treating
     * positions outside the array as awake and any non-awake value as asleep. awakeCount starts at
     * 4 for the four positions before index 0. Ties go to awake; they can only arise when count is
     * below 5, because the first loop then stops early and the window holds fewer than 9 votes.
     */
    private static void applyMedianFilter(byte[] seg, byte[] sleep, int count) {
        int awakeCount = 4;
        int sleepCount = 0;

        for (int i = 0; i <= 0 + 4; i++) {
            if (i >= count)
                break;
            if (sleep[i] == k_SleepStateAwake)
                awakeCount++;
            else
                sleepCount++;
        }

        // After each output the window slides by one: j is the entry entering on the right (past
        // the end counts as awake) and i - 1 the one leaving on the left (before index 0 counts as
        // awake).
        for (int k = 0, i = 0 - 4, j = 0 + 4; k < count; k++) {

            if (sleepCount <= awakeCount)
                seg[k] = k_SleepStateAwake;
            else
                seg[k] = k_SleepStateAsleep;

            j++;
            i++;

            if (j < count) {
                if (sleep[j] == k_SleepStateAwake)
                    awakeCount++;
                else
                    sleepCount++;
            } else {
                awakeCount++;
            }

            if (i - 1 >= 0) {
                if (sleep[i - 1] == k_SleepStateAwake)
                    awakeCount--;
                else
                    sleepCount--;
            } else
                awakeCount--;
        }
    }

    /**
     * For each awake entry i, adds a^((i-j)^2) = exp(-(i-j)^2 / (2h^2)) to deepSleepDensity[j] for
     * every j within maxN of i, clipped to the array. With h = 5, maxN is 9, and an awake entry
     * adds 1 to its own slot, about 0.98 one step away and about 0.2 at distance 9.
     */
    private static void applyKde(byte[] sleep, int count, int h, float[] deepSleepDensity) {
        int maxN = (int) Math.round(4.0 * Math.sqrt(h));

        float a = (float) Math.exp(-0.5 / (h * h));
        for (int i = 0; i < count; i++) {
            if (sleep[i] == k_SleepStateAwake) {
                int start = Math.max(0, i - maxN);
                int end = Math.min(count - 1, i + maxN);

                for (int j = start; j <= end; j++) {
                    deepSleepDensity[j] += Math.pow(a, (i - j) * (i - j));
                }
            }
        }
    }

    /**
     * Marks as deep each asleep entry whose density is below 0.4·sqrt(2π) ≈ 1.003, then returns
     * deep runs shorter than k_DeepSleepFlatLength to asleep. One raw awake neighbour at distance
     * 1 adds about 0.98, so two such neighbours already rule out deep.
     */
    private static void updateDeepSleepStates(byte[] sleep, int count, float[] deepSleepDensity) {
        float threshold = (float) (k_DeepSleepDensityThreshold * Math.sqrt(2.0 * Math.PI));
        int start = -1;
        for (int i = 0; i < count; i++) {
            if (deepSleepDensity[i] < threshold && sleep[i] == k_SleepStateAsleep) {
                sleep[i] = k_SleepStateDeep;
                if (start < 0)
                    start = i;
            } else {
                if (start >= 0) {
                    if (i - start < k_DeepSleepFlatLength) {
                        for (int j = start; j < i; j++) {
                            sleep[j] = k_SleepStateAsleep;
                        }
                    }
                    start = -1;
                }
            }
        }

        if (start >= 0 && count - start < k_DeepSleepFlatLength) {
            for (int j = start; j < count; j++) {
                sleep[j] = k_SleepStateAsleep;
            }
        }
    }

    /**
     * Logs the states as text for debugging: '+' awake, '-' asleep, '_' anything else, with a
     * space before every tenth entry and a new line prefixed by the index every 60.
     */
    private static void printSleepStates(byte[] sleep, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i % 10 == 0)
                sb.append(" ");
            if (i % 60 == 0)
                sb.append(String.format("\n% 5d:", i));
            if (sleep[i] == k_SleepStateAwake) {
                sb.append("+");
            } else if (sleep[i] == k_SleepStateAsleep) {
                sb.append("-");
            } else {
                sb.append("_");
            }
        }
        Log.d("", sb.toString());
    }

    /**
     * The length is end - start, with end exclusive. A 30-entry run with 45 steps gives 1.5 steps
     * per entry and passes; with 30 steps it gives exactly 1.0, which fails the strict check, and
     * it would pass only once the run reached 60 entries.
     */
    private static boolean isWakeSessionLongEnough(int start, int end, int steps) {
        int length = end - start;
        if (length >= k_MinWakeSessionLength
                && ((float) (1.0 * steps / length)) > k_MinAwakeEnergyLength) {
            return true;
        } else if (length >= k_MaxWakeSessionLength) {
            return true;
        }
        return false;
    }

    public static List<SleepRawData> buildSleepAndWakeSessionsFromActivities(
            List<Activity> activities, List<Long> bookmarks) {
        List<SleepRawData> sleepRawDatas = null;
        // With no activities the result is an empty list and the bookmarks are not read.
        if (activities.size() == 0) {
            sleepRawDatas = new ArrayList<SleepRawData>();
            return sleepRawDatas;
        }

        int actCount = activities.size();
        byte[] sleep = new byte[actCount];
        byte[] seg = new byte[actCount];
        // walkCount holds per-entry step counts that are later summed over wake runs;
        // deepSleepDensity collects the kernel sums from applyKde.
        int[] walkCount = new int[actCount];
        float[] deepSleepDensity = new float[actCount];

        ArrayList<Integer> bookmarkIdx = new ArrayList<Integer>();
        long bookmarkTime = 0;

        int bookmarkIterator = 0;
        if (bookmarks.size() > 0) {
            bookmarkTime = bookmarks.get(bookmarkIterator);
        }

        int actIdx = 0;
        for (Activity activity : activities) {
            walkCount[actIdx] = (int) activity.getBipedalCount();

            if (activity.getSleepVariance() <= k_SleepVarianceThreshold) {
                sleep[actIdx] = k_SleepStateAsleep;
                activity.setSleepState(k_SleepStateAsleep);
            } else {
                sleep[actIdx] = k_SleepStateAwake;
                activity.setSleepState(k_SleepStateAwake);
            }
            deepSleepDensity[actIdx] = 0;

            // Each bookmark maps to the first entry starting at or after it, taken in list order.
            // At most one bookmark is consumed per entry, so a second bookmark before the same
            // entry maps to the next entry.
            if (bookmarkIterator < bookmarks.size() && bookmarkTime <= activity.getStartTime()) {
                bookmarkIdx.add(actIdx);
                bookmarkIterator++;
                if (bookmarkIterator < bookmarks.size()) {
                    bookmarkTime = bookmarks.get(bookmarkIterator);
                }
            }
            actIdx++;
        }

        ArrayList<Boolean> bookmarkValidities = new ArrayList<Boolean>();
        for (int i = 0; i < bookmarkIdx.size(); i++)
            bookmarkValidities.add(false);

        // Too-long asleep runs become awake in the raw labels before smoothing and before the
        // density pass.
        removeTooLongSleepSegments(sleep, actCount);

        // From here seg holds the smoothed labels that decide sessions, while sleep keeps the raw
        // labels for applyKde and bookmarkStateCount.
        applyMedianFilter(seg, sleep, actCount);

        revertShortSegmentsWithLengthLessThan(k_SleepTransitionMinLength, (byte) k_SleepStateAsleep,
                (byte) k_SleepStateAwake, seg, actCount);

        // apply kernel density estimator
        applyKde(sleep, actCount, k_KdeBandWidth, deepSleepDensity);

        // Deep is assigned before the last cleanup, so short awake runs between deep entries
        // become plain asleep, not deep.
        updateDeepSleepStates(seg, actCount, deepSleepDensity);

        revertShortSegmentsWithLengthLessThan(k_SleepTransitionMinLength, (byte) k_SleepStateAwake,
                (byte) k_SleepStateAsleep, seg, actCount);

        // Wake raw data
        int lastWakeTime = -1;
        // Wake sessions are maximal awake runs in seg that pass isWakeSessionLongEnough;
        // lastWakeTime ends up as the index of the last non-awake entry, or -1 if every entry is
        // awake.
        ArrayList<WakeSession> wakeSessions = new ArrayList<WakeSession>();

        int wakeStart = -1;
        int wakeSteps = 0;
        for (int i = 0; i < actCount; i++) {
            if (seg[i] == k_SleepStateAwake) {
                if (wakeStart < 0) {
                    wakeStart = i;
                    wakeSteps = 0;
                }

                wakeSteps += walkCount[i];
            } else {
                lastWakeTime = i;
                if (wakeStart >= 0) {
                    if (isWakeSessionLongEnough(wakeStart, i, wakeSteps)) {
                        long session_start = activities.get(wakeStart).getStartTime();
                        // i is the first non-awake entry, so the session ends with entry i - 1.
                        long session_end = activities.get(i - 1).getEndTime();
                        WakeSession wakeSession = new WakeSession();
                        wakeSession.setStartIndex(wakeStart);
                        wakeSession.setEndIndex(i - 1);
                        wakeSession.setStartTime(session_start);
                        wakeSession.setEndTime(session_end);

                        wakeSessions.add(wakeSession);
                    }
                    wakeStart = -1;
                }
            }
        }
        // A run reaching the end is measured up to actCount.
        if (wakeStart >= 0 && isWakeSessionLongEnough(wakeStart, actCount, wakeSteps)) {
            long session_start = activities.get(wakeStart).getStartTime();
            long session_end = activities.get(actCount - 1).getEndTime();

            WakeSession wakeSession = new WakeSession();
            wakeSession.setStartIndex(wakeStart);
            wakeSession.setEndIndex(actCount - 1);
            wakeSession.setStartTime(session_start);
            wakeSession.setEndTime(session_end);

            wakeSessions.add(wakeSession);
        }

        sleepRawDatas = new ArrayList<SleepRawData>();
        SleepRawData preSleep = null;
        for (int b = 0; b < bookmarkIdx.size(); b++) {
            int s = bookmarkIdx.get(b);
            long bookmark_time = activities.get(s).getStartTime();

            // A bookmark that falls before the end of the last kept session is skipped.
            if (preSleep != null && bookmark_time < preSleep.getEndTime())
                continue;

            int minGap = actCount + 1;
            int minGapIdx = -1;
            boolean coincideWithWakeSession = false;
            // A bookmark inside a wake session with more than 60 minutes of it left (time
            // differences divided by 60) is dropped. Otherwise the wake session starting soonest
            // after it, with a gap under actCount + 1 minutes, bounds the sleep window.
            for (int i = 0; i < wakeSessions.size(); i++) {
                WakeSession candidate = wakeSessions.get(i);
                long candidate_start = candidate.getStartTime();
                long candidate_end = candidate.getEndTime();
                if ((bookmark_time >= candidate_start && bookmark_time <= candidate_end)
                        && (candidate_end - bookmark_time) / 60 > k_MaxWakeSessionLength) {
                    coincideWithWakeSession = true;
                    break;
                }

                if (candidate_start > bookmark_time) {
                    if ((candidate_start - bookmark_time) / 60 < minGap) {
                        minGapIdx = i;
                        minGap = (int) ((candidate_start - bookmark_time) / 60);
                    }
                }
            }

            if (!coincideWithWakeSession) {
                SleepRawData currentSleepData = new SleepRawData();
                currentSleepData.setBookmarkTime(bookmark_time);

                // first non-awake minute from the bookmark, or the bookmark itself if none
                int startIndex = s;
                for (int k = s; k < actCount; k++) {
                    if (seg[k] != k_SleepStateAwake) {
                        startIndex = k;
                        break;
                    }
                }

                currentSleepData.setStartTime(activities.get(startIndex).getStartTime());

                int e;
                // e is the entry before that wake session, or without one the last non-awake
                // entry; clamping to 0 makes e 0 when every entry is awake.
                if (minGapIdx >= 0) {
                    e = wakeSessions.get(minGapIdx).getStartIndex() - 1;
                } else
                    e = Math.min(lastWakeTime, actCount - 1);

                e = Math.max(0, e);

                currentSleepData.setEndTime(activities.get(e).getEndTime());

                // e can lie before startIndex, giving an end not after the start; then nothing is
                // built.
                if (currentSleepData.getEndTime() > currentSleepData.getStartTime()) {
                    int end = -1;

                    int rightLimitIndex = -1;
                    int leftLimit = -1;
                    int rightLimit = -1;
                    int bookmarkStateCount = 0;
                    int sleepCount = 0;
                    int deepSleepCount = 0;
                    // Scanning back from e: rightLimitIndex is the highest non-awake entry and
                    // leftLimit the start of its block; end is the highest awake entry and
                    // rightLimit the start of its run. bookmarkStateCount counts raw-awake entries
                    // from e down to leftLimit.
                    for (int i = e; i >= startIndex; i--) {
                        if (seg[i] == k_SleepStateAwake) {
                            if (end < 0) {
                                end = i;
                            }
                            if (rightLimitIndex >= 0 && leftLimit < 0) {
                                leftLimit = i + 1;
                            }
                        } else {
                            if (rightLimitIndex < 0) {
                                rightLimitIndex = i;
                            }
                            if (end >= 0 && rightLimit < 0) {
                                rightLimit = i + 1;
                            }
                            sleepCount++;
                            if (seg[i] == k_SleepStateDeep) {
                                deepSleepCount++;
                            }
                        }
                        if (sleep[i] == k_SleepStateAwake && leftLimit < 0) {
                            bookmarkStateCount++;
                        }
                    }
                    // A block that reaches startIndex starts at startIndex.
                    if (rightLimitIndex >= 0 && leftLimit < 0) {
                        leftLimit = startIndex;
                    }
                    if (end >= 0 && rightLimit < 0)
                        rightLimit = startIndex;
                    // Raw-awake entries at the two edges of the final block are taken back out of
                    // bookmarkStateCount.
                    while (leftLimit >= 0 && sleep[leftLimit] == k_SleepStateAwake && leftLimit + 1 < actCount) {
                        bookmarkStateCount--;
                        leftLimit++;
                    }
                    while (rightLimitIndex >= 0 && sleep[rightLimitIndex] == k_SleepStateAwake && rightLimitIndex - 1 >= 0) {
                        bookmarkStateCount--;
                        rightLimitIndex--;
                    }

                    // These counts, taken before any trimming, cover all non-awake entries from
                    // startIndex to e.
                    currentSleepData.setSleepMinutes(sleepCount);
                    currentSleepData.setDeepSleepMinutes(deepSleepCount);

                    // If rightLimit through e spans at most a quarter of the session and
                    // bookmarkStateCount < 2, the session is cut to end at rightLimit and recounted.
                    // With startIndex = 0 and e = 99 this needs rightLimit >= 75.
                    if (leftLimit >= 0 && rightLimit >= 0 && (1 + (e - rightLimit)) <= 0.25 * (1 + (e - startIndex))
                            && bookmarkStateCount < 2) {
                        e = rightLimit;

                        currentSleepData.setEndTime(activities.get(e).getEndTime());

                        sleepCount = 0;
                        deepSleepCount = 0;

                        for (int i = e; i >= startIndex; i--) {
                            if (seg[i] != k_SleepStateAwake) {
                                sleepCount++;
                                if (seg[i] == k_SleepStateDeep) {
                                    deepSleepCount++;
                                }
                            }
                        }

                        currentSleepData.setSleepMinutes(sleepCount);
                        currentSleepData.setDeepSleepMinutes(deepSleepCount);

                    }

                    // Rejected when there is no awake run, or the run starts at startIndex, and
                    // bookmarkStateCount < 2.
                    if ((rightLimit < 0 && bookmarkStateCount < 2) || (rightLimit == startIndex && bookmarkStateCount < 2)) {
                        // not kept as a sleep session
                    } else {
                        // Duration is in whole minutes between the possibly trimmed start and end
                        // times. 300 sleep minutes over a 480-minute session give 62.5 percent,
                        // above the 50 percent needed.
                        long sessionDuration = (currentSleepData.getEndTime() - currentSleepData
                                .getStartTime())
                                / 60;
                        if (currentSleepData.getSleepMinutes() > k_ShortSleepSessionMinLength
                                && currentSleepData.getSleepMinutes() <= k_ShortSleepSessionMaxLength
                                && (100.0 * currentSleepData.getSleepMinutes() / sessionDuration > k_ShortSleepRatioThreshold)) {

                            // Each entry is [offset from startIndex, new state], starting with the
                            // state at startIndex. States 2,2,3,3,2 give [0,2], [2,3], [4,2].
                            ArrayList<long[]> sleepStateChanges = new ArrayList<long[]>();
                            long[] firstChange = new long[2];
                            firstChange[0] = 0;
                            firstChange[1] = seg[startIndex];
                            sleepStateChanges.add(firstChange);
                            for (int i = startIndex; i < e; i++) {
                                if (seg[i] != seg[i + 1]) {
                                    long[] stateChange = new long[2];
                                    stateChange[0] = i + 1 - startIndex;
                                    stateChange[1] = seg[i + 1];
                                    sleepStateChanges.add(stateChange);
                                }
                            }
                            currentSleepData.setSleepStateChanges(sleepStateChanges);

                            // Only sessions that pass every check are returned, and each becomes
                            // preSleep for the overlap test of later bookmarks.
                            sleepRawDatas.add(currentSleepData);
                            preSleep = currentSleepData;
                        }
                    }
                }
            }
        }
        // The smoothed labels, including deep sleep, replace the raw states set on each activity
        // in the first loop.
        int idxc = 0;
        for (Activity activity : activities) {
            activity.setSleepState(seg[idxc]);
            idxc++;
        }
        return sleepRawDatas;
    }

}
