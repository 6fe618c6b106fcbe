package com.obladex.prometheus.services;

import android.util.Log;

import com.obladex.prometheus.enums.SleepTrackingParamSet;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.SleepRawData;
import com.obladex.prometheus.models.WakeSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Derives per-minute sleep states (AWAKE, SLEEP, DEEP_SLEEP) from activity records and builds
 * sleep sessions around bookmark times. Each index counts as one minute; timestamps are in seconds
 * and are divided by 60 to compare with index counts.
 */
public class EvlariaXSleepService {
    public final static String TAG = "EvlariaXSleepService";

    private static final byte AWAKE = 1;
    private static final byte SLEEP = 2;
    private static final byte DEEP_SLEEP = 3;

    private static final int NOISE_REMOVAL_HALF_WIDTH = 4;
    private static final int MIN_SLEEP_LENGTH = 5;

    /**
     * Writes a 9-wide majority filter (half width 4 each side) of lastSeq into seq, so the output
     * holds only AWAKE or SLEEP. DEEP_SLEEP input counts as not awake. Positions outside 0..len-1
     * count as AWAKE, so the edges lean toward awake. countAsleep tallies AWAKE entries in the
     * window and countNotAsleep all others.
     */
    private static void applyMedianFilter(byte[] seq, byte[] lastSeq, int len) {
        // Starts at 4 for the four virtual AWAKE positions left of index 0 in the first window,
        // which spans -4..4.
        int countAsleep = NOISE_REMOVAL_HALF_WIDTH;
        int countNotAsleep = 0;

        // Initialize the count value with the first median filter result to make the following code simple
        for (int k = 0; k <= NOISE_REMOVAL_HALF_WIDTH && k < len; k++) {
            if (lastSeq[k] == AWAKE) {
                ++countAsleep;
            } else {
                ++countNotAsleep;
            }
        }

        // Move the median filter window forward and revert the false sleep states
        int newIndex = NOISE_REMOVAL_HALF_WIDTH;
        int oldIndex = -NOISE_REMOVAL_HALF_WIDTH;
        for (int i = 0; i < len; ++i) {
            // A tie yields AWAKE.
            if (countAsleep >= countNotAsleep) {
                seq[i] = AWAKE;
            } else {
                // 2 is SLEEP.
                seq[i] = 2;
            }

            // After the shift, the window for i+1 spans i-3..i+5. That adds newIndex (i+5) and
            // drops oldIndex - 1 (i-4).
            ++newIndex;
            ++oldIndex;

            if (newIndex < len) {
                if (lastSeq[newIndex] == AWAKE) {
                    ++countAsleep;
                } else {
                    ++countNotAsleep;
                }
            } else {
                // Past the end, the incoming position counts as AWAKE, matching the padding.
                ++countAsleep;
            }

            if (oldIndex - 1 >= 0) {
                if (lastSeq[oldIndex - 1] == AWAKE) {
                    --countAsleep;
                } else {
                    --countNotAsleep;
                }
            } else {
                // Before index 0, the dropped position was one of the virtual AWAKE entries
                // counted at the start.
                --countAsleep;
            }
        }
    }

    /**
     * endIndex is exclusive, so awakeLength is the run length in minutes. Example: 25 minutes with
     * a bipedal sum of 30 averages 1.2 and qualifies, but 25 minutes summing 20 does not. Any run
     * of 60 or more minutes qualifies regardless of the sum.
     */
    private static boolean isWakeSessionLongEnough(int startIndex, int endIndex, int bipedalSum) {
        int awakeLength = endIndex - startIndex;

        // A wake session is long enough if it is:
        //    1. patterns of at least 20 minutes with an intensity over 1
        if (awakeLength >= 20 && (float) (bipedalSum * 1.0 / awakeLength) > 1.0f) {
            return true;
        }

        //    2. patterns of at least 60 minutes
        if (awakeLength >= 60) {
            return true;
        }

        return false;
    }




    /**
     * Both lists must be non-null. Bookmarks are matched in list order, each to the first
     * unmatched activity starting at or after it. Every activity's sleep state is overwritten with
     * the final per-minute state. Only sessions passing the validations below are returned.
     */
    public static List<SleepRawData> buildSleepAndWakeSessionsFromActivities(List<Activity> preProcessedActivities, List<Long> bookmarkSleepDataList) {
        Log.d(TAG, "buildSleepAndWakeSessionsFromActivities");

        // Returns before any activity's sleep state is written.
        if (preProcessedActivities.size() == 0) {
            return new ArrayList<>();
        }

        List<SleepRawData> newSleepRawData;

        int len = preProcessedActivities.size();

        // We need one reference array for sleep pattern detection. Here we define three sequences in
        // which countSeq holds the bipedal count in minutes, sleepSeq holds the states by vector
        // difference and lastSleepSeq holds the filtered result (this will be the final result).
        byte[] lastSleepSeq = new byte[len];
        byte[] sleepSeq = new byte[len];
        int[] countSeq = new int[len];
        float[] deepSleepProbabilitySeq = new float[len];

        // Build a quick look up table of bookmark sleep data
        List<Integer> bookmarkSleepIndex = new ArrayList<>();
        int bookMarkSleepDataListCount = 0;
        long targetStartTime = 0;
        // With no bookmarks, nothing is matched and the result is always empty, though activity
        // states are still updated.
        if (bookmarkSleepDataList.size() > 0) {
            targetStartTime = bookmarkSleepDataList.get(0);
        }
        int activityCount = 0;

        // Initialization
        for (Activity activity : preProcessedActivities) {
            countSeq[activityCount] = (int)activity.getBipedalCount();

            // The default prediction is by vector difference
            if (activity.getSleepVariance() <= SleepTrackingParamSet.sleepMotionVarianceThreshold) {
                sleepSeq[activityCount] = SLEEP;
                activity.setSleepState(SLEEP);
            } else {
                sleepSeq[activityCount] = AWAKE;
                activity.setSleepState(AWAKE);
            }

            deepSleepProbabilitySeq[activityCount] = 0;

            // Find bookmark sleep points
            if (bookMarkSleepDataListCount < bookmarkSleepDataList.size() && targetStartTime <= activity.getStartTime()) {
                bookmarkSleepIndex.add(activityCount);
                bookMarkSleepDataListCount++;
                if (bookMarkSleepDataListCount < bookmarkSleepDataList.size()) {
                    targetStartTime = bookmarkSleepDataList.get(bookMarkSleepDataListCount);
                }
            }

            ++activityCount;
        }

        // The steps below run in a fixed order. sleepSeq is edited by the long-segment removal and
        // then feeds both the median filter and the KDE; every later step edits lastSleepSeq. Deep
        // sleep is marked before short awake breaks are reverted, so those breaks become SLEEP,
        // never DEEP_SLEEP.
        List<Boolean> bookmarkSleepStatus = new ArrayList<>();
        for (int i = 0; i < bookmarkSleepIndex.size(); ++i) {
            bookmarkSleepStatus.add(false);
        }

        // Revert too long sleep patterns to awake
        removeTooLongSleepSegments(sleepSeq, len);

        // Apply median filter to remove noise
        applyMedianFilter(lastSleepSeq, sleepSeq, len);

        // Remove any sleep segments less than 5 minutes
        revertShortSegmentsWithLengthLessThan(5, SLEEP, AWAKE, lastSleepSeq, len);

        // Apply KDE
        applyKde(sleepSeq, len, 5, deepSleepProbabilitySeq);

        // Update the deep sleep state
        updateDeepSleepStates(lastSleepSeq, len, deepSleepProbabilitySeq);

        // Remove any awake breaks less than 5 minutes
        revertShortSegmentsWithLengthLessThan(5, AWAKE, SLEEP, lastSleepSeq, len);

        // Collect wake sessions from the awake segments that are long enough
        int startIndex = -1;
        // After the loop, endIndex holds the last non-AWAKE index, or -1 if every minute is awake.
        // The bookmark code reuses it as the fallback session end.
        int endIndex = -1;
        int bipedalSum = 0;

        List<WakeSession> wakeSessions = new ArrayList<>();

        for (int i = 0; i < len; ++i) {
            if (lastSleepSeq[i] == AWAKE) {
                if (startIndex < 0) {
                    startIndex = i;
                    bipedalSum = 0;
                }

                bipedalSum += countSeq[i];
                continue;
            }

            // Exclusive end of the awake run just closed.
            endIndex = i;

            if (startIndex >= 0) {
                if (isWakeSessionLongEnough(startIndex, endIndex, bipedalSum)) {
                    long wakeStartTime = preProcessedActivities.get(startIndex).getStartTime();
                    // The stored end index is inclusive: the last awake minute.
                    long wakeEndTime = preProcessedActivities.get(endIndex - 1).getEndTime();

                    WakeSession wakeSession = new WakeSession();
                    wakeSession.setStartIndex(startIndex);
                    wakeSession.setEndIndex(endIndex - 1);
                    wakeSession.setStartTime(wakeStartTime);
                    wakeSession.setEndTime(wakeEndTime);
                    wakeSessions.add(wakeSession);
                }

                startIndex = -1;
            }
        }

        // Capture wake session at the end
        if (startIndex >= 0) {
            // A run reaching the last entry uses len as its exclusive end.
            if (isWakeSessionLongEnough(startIndex, len, bipedalSum)) {
                long wakeStartTime = preProcessedActivities.get(startIndex).getStartTime();
                long wakeEndTime = preProcessedActivities.get(len - 1).getEndTime();

                WakeSession wakeSession = new WakeSession();
                wakeSession.setStartIndex(startIndex);
                wakeSession.setEndIndex(len - 1);
                wakeSession.setStartTime(wakeStartTime);
                wakeSession.setEndTime(wakeEndTime);
                wakeSessions.add(wakeSession);
            }
        }

        // Generate sleep sessions
        newSleepRawData = new ArrayList<>();
        SleepRawData oldSleepObj = null;

        // Find sleep sessions for bookmarked records
        for (int i = 0; i < bookmarkSleepIndex.size(); ++i) {
            int bookmarkedIndex = bookmarkSleepIndex.get(i);
            long bookmarkedDate = preProcessedActivities.get(bookmarkedIndex).getStartTime();
            // Skipping these means a new session never starts before the previously accepted one
            // ends.
            if (null != oldSleepObj && (bookmarkedDate < oldSleepObj.getEndTime())) {
                continue;
            }

            // Fit the bookmark point into the computed sleep pattern series by choosing the pattern
            // which is immediate after the bookmark will be selected by default
            int bestSelectedWakeSession = -1;
            // Upper bound in minutes; wake sessions starting later than this after the bookmark
            // are never chosen.
            int dist = len + 1;

            boolean overlap = false;
            for (int j = 0; j < wakeSessions.size(); ++j) {
                WakeSession wakeSession = wakeSessions.get(j);
                long startDate = wakeSession.getStartTime();
                long endDate = wakeSession.getEndTime();

                // Bookmarked result falls in a long wake session
                if (bookmarkedDate >= startDate && bookmarkedDate <= endDate &&
                        (endDate - bookmarkedDate) / 60 > 60) {
                    // Because of integer division, more than 60 whole minutes must remain. A
                    // 61-minute remainder cancels the session; 60 does not.
                    overlap = true;
                    break;
                }

                // Select the candidate wake session which is immediate after the bookmark
                if (startDate > bookmarkedDate && (startDate - bookmarkedDate) / 60 < dist) {
                    // Strictly after the bookmark; the nearest such session wins.
                    bestSelectedWakeSession = j;
                    dist = (int)((startDate - bookmarkedDate) / 60);
                }
            }

            // No overlapping with existing wake session
            if (!overlap) {
                // Generating sleep sessions from bookmarks
                SleepRawData timelineObj = new SleepRawData();
                timelineObj.setBookmarkTime(bookmarkedDate);

                // Generate the start point
                startIndex = bookmarkedIndex;
                // The session starts at the first non-AWAKE minute at or after the bookmark. If
                // there is none, it stays at the bookmark.
                for (int j = bookmarkedIndex; j < len; ++j) {
                    if (lastSleepSeq[j] != AWAKE) {
                        startIndex = j;
                        break;
                    }
                }

                timelineObj.setStartTime(preProcessedActivities.get(startIndex).getStartTime());

                // Generate the end point
                int sessionEndIndex;
                if (bestSelectedWakeSession >= 0) {
                    // Ends one minute before the chosen wake session.
                    sessionEndIndex = wakeSessions.get(bestSelectedWakeSession).getStartIndex() - 1;
                } else {
                    // Without a later wake session, the end falls back to the last non-AWAKE
                    // minute found during wake collection.
                    sessionEndIndex = Math.min(endIndex, len - 1);
                }
                // endIndex is -1 when every minute is awake.
                sessionEndIndex = Math.max(0, sessionEndIndex);

                timelineObj.setEndTime(preProcessedActivities.get(sessionEndIndex).getEndTime());

                // Catches an end at or before the start, such as a wake session beginning right at
                // the session start.
                if (timelineObj.getEndTime() <= timelineObj.getStartTime()) {
                    continue;
                }

                // Calculate the sleep and deep sleep minutes
                int countSleepMinutes = 0;
                int countDeepSleepMinutes = 0;

                // Determine the left and right limit of wake period.
                // In parallel, calculate the total sleep minutes and the count of bookmark states
                // within the left limit of the wake period
                int leftLimit = -1;
                int rightLimit = -1;
                int leftLimitIndex = -1;
                int rightLimitIndex = -1;
                int bookmarkStateCount = 0;
                // Scans backward from the end. rightLimit becomes the first index of the last
                // AWAKE run that follows sleep, and leftLimit the first index of the last
                // non-AWAKE run that follows awake. leftLimitIndex and rightLimitIndex are the
                // last AWAKE and last non-AWAKE minutes. Raw (sleepSeq) AWAKE minutes are counted
                // from the end down to leftLimit.
                for (int j = sessionEndIndex; j >= startIndex; --j) {
                    if (lastSleepSeq[j] == AWAKE) {
                        if (leftLimitIndex < 0) {
                            leftLimitIndex = j;
                        }

                        if (rightLimitIndex >= 0 && leftLimit < 0) {
                            leftLimit = j + 1;
                        }
                    } else {
                        if (rightLimitIndex < 0) {
                            rightLimitIndex = j;
                        }

                        if (leftLimitIndex >= 0 && rightLimit < 0) {
                            rightLimit = j + 1;
                        }

                        // Calculate the sleep minutes
                        ++countSleepMinutes;

                        // Calculate the deep sleep minutes
                        if (lastSleepSeq[j] == DEEP_SLEEP) {
                            ++countDeepSleepMinutes;
                        }
                    }

                    if (sleepSeq[j] == AWAKE && leftLimit < 0) {
                        ++bookmarkStateCount;
                    }
                }

                // No awake minute precedes the last sleep run, so that run reaches the session
                // start.
                if (rightLimitIndex >= 0 && leftLimit < 0) {
                    leftLimit = startIndex;
                }

                // No sleep minute precedes the last awake run, so that run reaches the session
                // start.
                if (leftLimitIndex >= 0 && rightLimit < 0) {
                    rightLimit = startIndex;
                }

                // Check the bookmark states within the left limit of wake period
                if (leftLimit >= 0) {
                    // Skip bookmark states after left limit
                    int leftScanIndex = leftLimit;
                    // Removes from the count the run of raw AWAKE minutes that begins at
                    // leftLimit.
                    while ((sleepSeq[leftScanIndex] == AWAKE) && (leftScanIndex + 1 < len)) {
                        ++leftScanIndex;
                        --bookmarkStateCount;
                    }
                }

                // Check the bookmark states before right limit of wake period
                if (rightLimitIndex >= 0) {
                    // Skip bookmark states before right limit
                    int rightScanIndex = rightLimitIndex;
                    // Removes from the count the run of raw AWAKE minutes that ends at the last
                    // non-AWAKE minute.
                    while ((sleepSeq[rightScanIndex] == AWAKE) && (rightScanIndex - 1 >= 0)) {
                        --rightScanIndex;
                        --bookmarkStateCount;
                    }
                }

                timelineObj.setSleepMinutes(countSleepMinutes);
                timelineObj.setDeepSleepMinutes(countDeepSleepMinutes);

                // Cuts the session back to rightLimit when the tail from there is at most a
                // quarter of the session and fewer than 2 raw awake minutes were counted. Example:
                // a 40-minute tail in a 200-minute session (40 ≤ 50) is cut.
                if (leftLimit >= 0 && rightLimit >= 0 &&
                        (sessionEndIndex - rightLimit + 1) <= (0.25 * (sessionEndIndex - startIndex + 1)) &&
                        bookmarkStateCount < 2) {
                    // The new end is rightLimit itself, the first minute of the trailing awake
                    // run, so minutes are recounted up to it.
                    sessionEndIndex = rightLimit;
                    timelineObj.setEndTime(preProcessedActivities.get(rightLimit).getEndTime());
                    // Recalculate the sleep and deep sleep minutes
                    countSleepMinutes = 0;
                    countDeepSleepMinutes = 0;
                    for (int j = sessionEndIndex; j >= startIndex; --j) {
                        if (lastSleepSeq[j] != AWAKE) {
                            ++countSleepMinutes;

                            // Calculate the deep sleep minutes
                            if (lastSleepSeq[j] == DEEP_SLEEP) {
                                ++countDeepSleepMinutes;
                            }
                        }
                    }

                    timelineObj.setSleepMinutes(countSleepMinutes);
                    timelineObj.setDeepSleepMinutes(countDeepSleepMinutes);
                }

                // Skip the session when the right limit is missing or at the start and there are
                // fewer than 2 bookmark states
                if ((rightLimit >= 0 && rightLimit == startIndex && bookmarkStateCount < 2) ||
                        (rightLimit < 0 && bookmarkStateCount < 2)) {
                    continue;
                }

                // Validations based on record duration and sleep period
                long duration = (timelineObj.getEndTime() - timelineObj.getStartTime()) / 60;

                //    1.Sleep duration onto the timeline and total sleep duration is over 2.5 hours;
                //    2.Sleep duration onto the timeline or total recorded duration is less than 20 hours;
                //    3.Total sleep duration is over 50% of the total recorded hours.
                if (timelineObj.getSleepMinutes() > SleepTrackingParamSet.minimumSleepLengthInMinutesToBeReported && timelineObj.getSleepMinutes() <= SleepTrackingParamSet.maximumSleepLengthInMinutesToBeReported &&
                        (100.0 * timelineObj.getSleepMinutes() / duration > SleepTrackingParamSet.minimumSleepPercentage)) {
                    // sleep state changes
                    List<long[]> sleepStateChanges = new ArrayList<>();
                    long startTimestamp = timelineObj.getStartTime();
                    // Each entry is {timestamp in seconds, state}. The first gives the state at
                    // the session start; each later entry marks a change, placed at 60 seconds per
                    // index from the start.
                    sleepStateChanges.add(new long[]{startTimestamp, lastSleepSeq[startIndex]});

                    for (int j = startIndex; j < sessionEndIndex; ++j) {
                        if (lastSleepSeq[j] != lastSleepSeq[j + 1]) {
                            // Example: a change at j + 1 - startIndex = 2 is stamped
                            // startTimestamp + 120.
                            sleepStateChanges.add(new long[]{startTimestamp + (j + 1 - startIndex) * 60, lastSleepSeq[j + 1]});
                        }
                    }

                    timelineObj.setSleepStateChanges(sleepStateChanges);
                    newSleepRawData.add(timelineObj);
                    // Later bookmarks before this session's end are now skipped.
                    oldSleepObj = timelineObj;
                }
            }
        }

        int arrayIndex = 0;
        for (Activity preProcessedActivity : preProcessedActivities) {
            // Replaces the variance-based state with the final AWAKE, SLEEP or DEEP_SLEEP state.
            preProcessedActivity.setSleepState(lastSleepSeq[arrayIndex]);
            ++arrayIndex;
        }
        return newSleepRawData;
    }

    private static void printSleepStates(byte[] f, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            if (i % 10 == 0) {
                sb.append(" ");
            }

            if (i % 60 == 0) {
                sb.append(String.format("\n% 5d:", i));
            }

            if (f[i] == AWAKE) {
                sb.append("+");
            } else if (f[i] == SLEEP) {
                sb.append("-");
            } else {
                sb.append("_");
            }
        }
        Log.d("", sb.toString());
    }

    /**
     * Turns SLEEP runs longer than 120 minutes into AWAKE in place; a run of 120 is kept and 121
     * is reverted. Any non-SLEEP state ends a run. Reverted runs are returned as inclusive {start,
     * end} pairs.
     */
    private static List<int[]> removeTooLongSleepSegments(byte[] seq, int len) {
        List<int[]> segments = new ArrayList<>();

        int leftIndex = -1;
        int rightIndex = -1;

        for (int i = 0; i < len; ++i) {
            if (seq[i] == SLEEP) {
                if (leftIndex < 0) {
                    leftIndex = i;
                }
            } else {
                rightIndex = i;
                if (leftIndex >= 0) {
                    // rightIndex is exclusive, so this difference is the run length.
                    if (rightIndex - leftIndex > 120) {
                        segments.add(new int[]{leftIndex, rightIndex - 1});

                        // Reverse to AWAKE
                        for (int j = leftIndex; j < rightIndex; ++j) {
                            seq[j] = AWAKE;
                        }
                    }

                    leftIndex = -1;
                }
            }
        }

        // Check the segment at the end
        if (leftIndex >= 0) {
            if (len - leftIndex > 120) {
                segments.add(new int[]{leftIndex, len - 1});

                // Reverse to AWAKE
                for (int j = leftIndex; j < len; ++j) {
                    seq[j] = AWAKE;
                }
            }
        }

        return segments;
    }

    /**
     * Rewrites, in place, every run of keyState shorter than threshold to revertState, including
     * runs touching either end of the array. Any other state ends a run. With threshold 5, a
     * 4-minute run is reverted and a 5-minute run kept.
     */
    private static void revertShortSegmentsWithLengthLessThan(int threshold, byte keyState, byte revertState, byte[] seq, int len) {
        // Revert segments of keyState shorter than the threshold
        int startIndex = -1;
        int endIndex = -1;
        for (int i = 0; i < len; ++i) {
            if (seq[i] == keyState) {
                if (startIndex < 0) {
                    startIndex = i;
                }
            } else {
                endIndex = i;

                if (startIndex >= 0) {
                    if (endIndex - startIndex < threshold) {
                        // Reverse to revertState
                        for (int j = startIndex; j < endIndex; ++j) {
                            seq[j] = revertState;
                        }
                    }

                    startIndex = -1;
                }
            }
        }

        // Check the segment at the end
        if (startIndex >= 0) {
            if (len - startIndex < threshold) {
                for (int j = startIndex; j < len; ++j) {
                    seq[j] = revertState;
                }
            }
        }
    }

    /**
     * Marks SLEEP minutes whose awake density is below the threshold as DEEP_SLEEP. Deep runs
     * shorter than MIN_SLEEP_LENGTH are then turned back to SLEEP. A deep run ends at the first
     * unmarked minute, so it never extends past its SLEEP run.
     */
    private static void updateDeepSleepStates(byte[] seq, int len, float[] deepSleepProbabilitySeq) {
        // About 1.003. One awake minute contributes at most 1, so a minute near a single awake
        // minute can still become deep. Two close ones push it over, e.g. distances 1 and 2 give
        // 0.98 + 0.92.
        final float DEEP_SLEEP_PROBABILITY_THRESHOLD = (float)(0.4f * Math.sqrt(2 * Math.PI));

        int startIndex = -1;
        int endIndex = -1;
        for (int i = 0; i < len; ++i) {
            if ((deepSleepProbabilitySeq[i] < DEEP_SLEEP_PROBABILITY_THRESHOLD) && (seq[i] == SLEEP)) {
                seq[i] = DEEP_SLEEP;
                if (startIndex < 0) {
                    startIndex = i;
                }
            } else {
                endIndex = i;

                if (startIndex >= 0) {
                    if (endIndex - startIndex < MIN_SLEEP_LENGTH) {
                        for (int j = startIndex; j < endIndex; ++j) {
                            seq[j] = SLEEP;
                        }
                    }

                    startIndex = -1;
                }
            }
        }

        // Check the segment at the end
        if (startIndex >= 0) {
            if (len - startIndex < MIN_SLEEP_LENGTH) {
                for (int j = startIndex; j < len; ++j) {
                    seq[j] = SLEEP;
                }
            }
        }
    }

    /**
     * Adds to kdeSeq a Gaussian weight a^(d²) = exp(-d²/(2·bandwidth²)) from every AWAKE entry
     * within halfWindowWidth. Values accumulate, so kdeSeq must start at zero. With bandwidth 5:
     * halfWindowWidth = round(4·√5) = 9 and a = exp(-0.02) ≈ 0.980, giving weight ≈ 0.98 at
     * distance 1 and ≈ 0.20 at distance 9.
     */
    private static void applyKde(byte[] seq, int len, int bandwidth, float[] kdeSeq) {
        // Apply KDE to aid with deep sleep detection
        int t = 4;
        int halfWindowWidth = (int)Math.round(t * Math.sqrt(bandwidth));
        float a = (float)Math.exp(-0.5 / (bandwidth * bandwidth));

        for (int i = 0; i < len; i++) {
            // Apply on the awake state
            if (seq[i] == AWAKE) {
                int fromIndex = Math.max(0, i - halfWindowWidth);
                int toIndex = Math.min(len - 1, i + halfWindowWidth);

                for (int j = fromIndex; j <= toIndex; j++) {
                    // Includes the AWAKE entry itself with weight 1. The compound assignment
                    // narrows the double from Math.pow to float.
                    kdeSeq[j] += (Math.pow(a, (i - j) * (i - j)));
                }
            }
        }
    }
}
