/*
 * Splits a list of activities sorted by start time into sessions, each an inclusive index range.
 * smothenData opens a session when an activity's point rate reaches 10. It closes the session when
 * a decaying level goes negative, the rate drops sharply, or a gap of more than 120 seconds
 * appears. mergeAndFilterTooSmallSessions then joins sessions at most 120 seconds apart and drops
 * spans under 180 seconds. buildTagSessionsFromActivities adds one group per tag pair and cuts the
 * regular sessions around them, while groupActivities skips tagging. The two request builders copy
 * their inputs into request objects.
 */
package com.obladex.prometheus.tagging;

import android.util.Log;

import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.story.model.ActivitySessionRequest;
import com.obladex.prometheus.story.model.GraphSessionRequest;
import com.obladex.prometheus.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivitySessionBuilder {
    /**
     * Lazily created shared instance; every method works only on locals and constants, so one
     * instance serves all callers.
     */
    private static ActivitySessionBuilder builder;

    private static final String LOG_TAG = "TimelineItemImporter";
    private static final double ACTIVITY_DECAY_FACTOR = 1.3d;
    private static final double ACTIVITY_LEVEL_INIT = -1.0d;
    private static final double ACTIVITY_LEVEL_NEW = 10.0d;
    /**
     * Gaps count from one past the previous end second, so an end at 1000 and a next start at 1121
     * give 120, which still counts as joined.
     */
    private static final long GAP_THRESHOLD_IN_SECONDS_TO_MERGE = 120;
    /**
     * Span length runs from the first start to one past the last end; shorter untagged spans are
     * dropped.
     */
    private static final long SESSION_MIN_DURATION_IN_SECONDS = 180;

    private ActivitySessionBuilder() {
    }

    /**
     * Creation is synchronized on the class so concurrent first calls receive the same instance.
     */
    public static ActivitySessionBuilder defaultBuilder() {
        synchronized (ActivitySessionBuilder.class) {
            if (builder == null) {
                builder = new ActivitySessionBuilder();
            }
            return builder;
        }
    }

    /**
     * Detects raw sessions from a decaying activity level computed over the point rate of each activity.
     */
    private List<ActivityGroup> smothenData(List<Activity> activities) {
        Log.d(LOG_TAG, "smothen Data");
        // The level starts at -1, the floor it is clamped to, and is reset to -1 whenever a
        // session closes.
        double activityLevel = ACTIVITY_LEVEL_INIT;
        int i = 0;
        Long sessionStartTime = null;
        List<ActivityGroup> sessionGroups = new ArrayList<>();
        int iStart = 0;
        Activity lastActivity = null;
        // Previous activity's point rate for the sharp-drop test; it starts at -1, so that test
        // cannot fire on the first activity.
        double pointRateForLastMinute = ACTIVITY_LEVEL_INIT;
        for (Activity a : activities) {
            Log.d(LOG_TAG, "Current activity " + a.getStartTime() + " " + a.getEndTime());
            if (lastActivity != null) {
                Log.d(LOG_TAG, "Previous activity " + lastActivity.getStartTime() + " " + lastActivity.getEndTime());
                // A gap of more than 120 seconds closes the open session at the previous activity;
                // the current activity may still open a new one further down.
                if (a.getStartTime() - (1 + lastActivity.getEndTime()) > GAP_THRESHOLD_IN_SECONDS_TO_MERGE) {
                    Log.d(LOG_TAG, "> gap threshold to merge");
                    Log.d(LOG_TAG, "Session starttime" + sessionStartTime);
                    if (sessionStartTime != null) {
                        int iEnd = i - 1;
                        Log.d(LOG_TAG, "iEnd" + iEnd);
                        sessionGroups.add(new ActivityGroup(iStart, iEnd));
                        Log.d(LOG_TAG, "New session" + iStart + " " + iEnd);
                        activityLevel = ACTIVITY_LEVEL_INIT;
                        sessionStartTime = null;
                    }
                }
            }
            // Adding one second makes the duration inclusive, so a zero-length activity does not
            // divide by zero; the check below still guards a non-positive result.
            double durationInMinutes = UnitConverter.convertSecondToMinute(1 + a.getDurationInSeconds());
            double currentPointRate = 0.0d;
            Log.d(LOG_TAG, "Activity duration" + durationInMinutes);
            if (durationInMinutes > 0.0d) {
                currentPointRate = a.getPoint() / durationInMinutes;
            }
            Log.d(LOG_TAG, "CurrentPointRate" + currentPointRate);
            // With a positive level L and rate r the new level is L + r - 1.3L, so L 20 and r 5
            // give -1 and close the session. Otherwise it becomes L + r - 1, e.g. -1 + 5 - 1 = 3.
            double raisedLevel = activityLevel + currentPointRate;
            if (activityLevel > 0.0d) {
                activityLevel *= ACTIVITY_DECAY_FACTOR;
            } else {
                activityLevel = 1.0d;
            }
            activityLevel = raisedLevel - activityLevel;
            Log.d(LOG_TAG, "ActivityLevel" + activityLevel);
            // Clamping to -1 keeps a long idle stretch from pushing the level far below zero.
            if (activityLevel < ACTIVITY_LEVEL_INIT) {
                activityLevel = ACTIVITY_LEVEL_INIT;
            }
            // A negative level closes the session at the previous activity, so the activity that
            // pulled the level down is left out.
            if (activityLevel < 0.0d && sessionStartTime != null) {
                int iEnd = i - 1;
                Log.d(LOG_TAG, "StopSession, iEnd" + iEnd);
                sessionGroups.add(new ActivityGroup(iStart, iEnd));
                Log.d(LOG_TAG, "New session" + iStart + " " + iEnd);
                activityLevel = ACTIVITY_LEVEL_INIT;
                sessionStartTime = null;
            } else if (pointRateForLastMinute <= 0.0d || currentPointRate <= 0.0d || currentPointRate >= ACTIVITY_LEVEL_NEW || currentPointRate / pointRateForLastMinute >= 0.2d || sessionStartTime == null) {
                if (sessionStartTime == null && currentPointRate >= ACTIVITY_LEVEL_NEW) {
                    sessionStartTime = Long.valueOf(a.getStartTime());
                    activityLevel = currentPointRate;
                    iStart = i;
                    Log.d(LOG_TAG, "Start new session, iStart" + i);
                }
            } else {
                // a sharp drop of the point rate ends the running session
                int iEnd = i - 1;
                Log.d(LOG_TAG, "StopSession, iEnd" + iEnd);
                sessionGroups.add(new ActivityGroup(iStart, iEnd));
                Log.d(LOG_TAG, "New session" + iStart + " " + iEnd);
                sessionStartTime = null;
                activityLevel = ACTIVITY_LEVEL_INIT;
            }
            i++;
            Log.d(LOG_TAG, "i++ " + i);
            lastActivity = a;
            // Recorded even when no session is running, so the drop test always compares adjacent
            // activities.
            pointRateForLastMinute = currentPointRate;
            Log.d(LOG_TAG, "Point rate for last minute " + pointRateForLastMinute);
        }
        // A session still open after the last activity ends at the last index.
        if (sessionStartTime != null) {
            int iEnd = activities.size() - 1;
            Log.d(LOG_TAG, "sessionStartTime=null iEnd = " + iEnd);
            sessionGroups.add(new ActivityGroup(iStart, iEnd));
            Log.d(LOG_TAG, "Start new session iStart = " + iStart + " " + iEnd);
        }
        return sessionGroups;
    }

    /**
     * Joins consecutive groups whose gap is at most 120 seconds and keeps only spans of at least
     * 180 seconds, returning new groups without activities or tags. Null or empty input gives an
     * empty list. It relies on the groups being in index order.
     */
    private List<ActivityGroup> mergeAndFilterTooSmallSessions(List<ActivityGroup> groups, List<Activity> activities) {
        Log.d(LOG_TAG, "merge and filter too small sessions");
        int groupSize = groups != null ? groups.size() : 0;
        List<ActivityGroup> finalGroups = new ArrayList<>();
        if (groupSize == 0) {
            return finalGroups;
        }
        // A single group skips the merge loop and is only checked for length.
        if (groupSize == 1) {
            int iStart = groups.get(0).getStartIndex();
            int iEnd = groups.get(0).getEndIndex();
            long duration = (1 + activities.get(iEnd).getEndTime()) - activities.get(iStart).getStartTime();
            Log.d(LOG_TAG, "=====size == 1");
            Log.d(LOG_TAG, "Duration = " + duration);
            if (duration >= SESSION_MIN_DURATION_IN_SECONDS) {
                finalGroups.add(new ActivityGroup(iStart, iEnd));
            }
            return finalGroups;
        }
        // iStart1..iEnd1 is the span being grown; each later group either extends it or, after a
        // gap over 120 seconds, flushes it and becomes the new span.
        int iStart1 = groups.get(0).getStartIndex();
        int iEnd1 = groups.get(0).getEndIndex();
        Log.d(LOG_TAG, "iStart1 = " + iStart1);
        Log.d(LOG_TAG, "iEnd1 = " + iEnd1);
        for (int i = 1; i < groupSize; i++) {
            int iStart2 = groups.get(i).getStartIndex();
            int iEnd2 = groups.get(i).getEndIndex();
            // For example, a span ending at 1000 and a group starting at 1101 give a gap of 100,
            // so the two merge.
            long gap = activities.get(iStart2).getStartTime() - (1 + activities.get(iEnd1).getEndTime());
            Log.d(LOG_TAG, "iStart2 = " + iStart2);
            Log.d(LOG_TAG, "iEnd2 = " + iEnd2);
            Log.d(LOG_TAG, "Gap = " + gap);
            if (gap <= GAP_THRESHOLD_IN_SECONDS_TO_MERGE) {
                Log.d(LOG_TAG, "Gap < GAP_THRESHOLD_IN_MINUTES_TO_MERGE, iEnd1 = iEnd2");
                iEnd1 = iEnd2;
            } else {
                Log.d(LOG_TAG, "Cant merge anymore");
                long duration = (1 + activities.get(iEnd1).getEndTime()) - activities.get(iStart1).getStartTime();
                Log.d(LOG_TAG, "Duration = " + duration);
                if (duration >= SESSION_MIN_DURATION_IN_SECONDS) {
                    finalGroups.add(new ActivityGroup(iStart1, iEnd1));
                    Log.d(LOG_TAG, "Create new session iStart = " + iStart1 + " iEnd = " + iEnd1);
                }
                iStart1 = iStart2;
                iEnd1 = iEnd2;
                Log.d(LOG_TAG, "iStart1 = iStart2 iEnd1 = iEnd2");
            }
        }
        // The loop never emits the last span, so it is flushed here.
        long duration = (1 + activities.get(iEnd1).getEndTime()) - activities.get(iStart1).getStartTime();
        Log.d(LOG_TAG, "Duration  " + duration);
        if (duration >= SESSION_MIN_DURATION_IN_SECONDS) {
            finalGroups.add(new ActivityGroup(iStart1, iEnd1));
            Log.d(LOG_TAG, "Add last session iStart = " + iStart1 + " iEnd = " + iEnd1);
        }
        return finalGroups;
    }

    /**
     * Cuts the regular sessions around the tagged sessions, then drops invalid ranges and
     * untagged sessions that are too short.
     */
    private List<ActivityGroup> spliteSessionsAndKillTooSmallSessions(List<ActivityGroup> regularGroups,
            List<ActivityGroup> tagGroups, List<Activity> activities) {
        // Without tags the regular groups come back as given, skipping the range and length filter
        // below.
        if (tagGroups.size() == 0) {
            return regularGroups;
        }
        List<ActivityGroup> mergedGroups = new ArrayList<>();
        // nextIndex is the first regular group not yet placed; both lists must be in index order
        // so each tag only scans forward from it.
        int nextIndex = 0;
        for (ActivityGroup tagGroup : tagGroups) {
            int iStart = tagGroup.getStartIndex();
            int iEnd = tagGroup.getEndIndex();
            boolean addTagGroup = true;
            int i = nextIndex;
            while (i < regularGroups.size()) {
                ActivityGroup regularGroup = regularGroups.get(i);
                if (regularGroup.getEndIndex() < iStart) {
                    // regular session lies completely before the tagged one
                    mergedGroups.add(regularGroup);
                    nextIndex = i + 1;
                    i++;
                    continue;
                }
                // A regular group lying wholly after the tag stays pending: nextIndex remains on
                // it and only the tag is added.
                if (regularGroup.getStartIndex() > iEnd) {
                    nextIndex = i;
                    mergedGroups.add(tagGroup);
                    addTagGroup = false;
                } else {
                    // The regular group starts at or before the tag. If the tag runs past its end,
                    // it is trimmed in place to end before the tag. Otherwise it is split, e.g.
                    // regular 0..20 with tag 5..8 gives 0..4, 5..8 and 9..20.
                    if (regularGroup.getStartIndex() <= iStart) {
                        if (iEnd > regularGroup.getEndIndex()) {
                            regularGroup.setEndIndex(iStart - 1);
                            mergedGroups.add(regularGroup);
                            mergedGroups.add(tagGroup);
                        } else {
                            ActivityGroup tailGroup = new ActivityGroup(iEnd + 1, regularGroup.getEndIndex());
                            regularGroup.setEndIndex(iStart - 1);
                            mergedGroups.add(regularGroup);
                            mergedGroups.add(tagGroup);
                            mergedGroups.add(tailGroup);
                        }
                    } else if (regularGroup.getEndIndex() >= iEnd) {
                        if (iStart < regularGroup.getStartIndex()) {
                            regularGroup.setStartIndex(iEnd + 1);
                            mergedGroups.add(tagGroup);
                            mergedGroups.add(regularGroup);
                        } else {
                            mergedGroups.add(new ActivityGroup(regularGroup.getStartIndex(), iStart - 1));
                            mergedGroups.add(tagGroup);
                            regularGroup.setStartIndex(iEnd + 1);
                            mergedGroups.add(regularGroup);
                        }
                    } else {
                        // A regular group lying inside the tag is dropped and only the tag is
                        // kept.
                        mergedGroups.add(tagGroup);
                    }
                    // Only the first overlapping regular group is handled for each tag; the next
                    // tag resumes the scan after it.
                    nextIndex = i + 1;
                    addTagGroup = false;
                }
                break;
            }
            // Still true when no regular group remains or all remaining ones lie before the tag,
            // so the tag is appended after them.
            if (addTagGroup) {
                mergedGroups.add(tagGroup);
            }
        }
        // regular sessions after the last tagged session
        for (int i = nextIndex; i < regularGroups.size(); i++) {
            mergedGroups.add(regularGroups.get(i));
        }
        List<ActivityGroup> finalGroups = new ArrayList<>();
        for (ActivityGroup group : mergedGroups) {
            int iStart = group.getStartIndex();
            int iEnd = group.getEndIndex();
            // Only ranges of at least two activities inside the list survive, which also drops tag
            // groups left at -1, -1. Untagged groups must also span 180 seconds; tagged ones are
            // kept at any length.
            if (iEnd > iStart && iStart >= 0 && iEnd < activities.size()) {
                long duration = 1 + activities.get(iEnd).getEndTime() - activities.get(iStart).getStartTime();
                if (group.getTagEvents() == null && duration < SESSION_MIN_DURATION_IN_SECONDS) {
                    continue;
                }
                // The copies keep the same tag event and activity list references; untagged copies
                // receive their activities later.
                ActivityGroup copy = new ActivityGroup(iStart, iEnd);
                copy.setTagEvents(group.getTagEvents());
                copy.setActivities(group.getActivities());
                finalGroups.add(copy);
            }
        }
        return finalGroups;
    }

    /**
     * Copies the inputs into a session request whose timestamp is the day range start, unlike the
     * graph request, which stamps the current time.
     */
    public ActivitySessionRequest buildActivitySessionRequest(List<Activity> activities, List<ActivitySession> sessions, DayRange dayRange, String deviceSerial) {
        ActivitySessionRequest req = new ActivitySessionRequest();
        req.activities = activities;
        req.date = dayRange.day;
        req.deviceSerial = deviceSerial;
        req.sessions = sessions;
        req.dayRange = dayRange;
        req.timestamp = dayRange.startTime;
        return req;
    }

    public GraphSessionRequest buildGraphDayRequest(List<Activity> activities, DayRange dayRange) {
        GraphSessionRequest request = new GraphSessionRequest();
        request.date = dayRange.day;
        request.activities = activities;
        request.dayRange = dayRange;
        request.timestamp = DateUtil.getCurrentTimeInSeconds();
        return request;
    }

    /**
     * Builds one group per tag pair whose second event is not fixed, then merges these with the
     * detected sessions. It relies on activities sorted by start time, tag pairs in time order and
     * each array holding at least two events.
     */
    public List<ActivityGroup> buildTagSessionsFromActivities(List<Activity> activities, List<TagEvent[]> tagTimes) {
        List<ActivityGroup> finalGroups;
        List<ActivityGroup> tagSessions = new ArrayList<>();
        // The scan position carries over between tag pairs, so activities already passed are not
        // revisited.
        int iIndexStart = 0;
        for (TagEvent[] tags : tagTimes) {
            if (!tags[1].isFixed()) {
                long ts1 = tags[0].getTaggedTimestamp();
                long ts2 = tags[1].getTaggedTimestamp();
                ActivityGroup sGroup = new ActivityGroup(-1, -1);
                List<Activity> activityList = new ArrayList<>();
                int iIndexEnd = iIndexStart;
                int iGroupStart = iIndexStart;
                // Activities starting before ts1 are skipped and those starting from ts1 through
                // ts2 are collected. The first one starting after ts2 closes the group at the
                // previous index and becomes the starting point for the next pair.
                while (true) {
                    if (iIndexEnd >= activities.size()) {
                        break;
                    } else if (activities.get(iIndexEnd).getStartTime() >= ts1) {
                        if (activities.get(iIndexEnd).getStartTime() > ts2) {
                            // A pair that collected no activity keeps -1, -1 and is removed by the
                            // final filter.
                            if (activityList.size() > 0) {
                                sGroup.setStartIndex(iGroupStart);
                                sGroup.setEndIndex(iIndexEnd - 1);
                            }
                            iGroupStart = iIndexEnd;
                            sGroup.setActivities(activityList);
                            sGroup.setTagEvents(tags);
                            tagSessions.add(sGroup);
                            break;
                        }
                        if (activityList.isEmpty()) {
                            iGroupStart = iIndexEnd;
                        }
                        activityList.add(activities.get(iIndexEnd));
                        iIndexEnd++;
                    } else {
                        iIndexEnd++;
                    }
                }
                iIndexStart = iGroupStart;
                // Running off the list records the group ending at the last index and moves the
                // scan to the end, so later pairs find nothing. Each pair therefore adds exactly
                // one group, either here or at the break above.
                if (iIndexEnd >= activities.size()) {
                    if (activityList.size() > 0) {
                        sGroup.setStartIndex(iGroupStart);
                        sGroup.setEndIndex(activities.size() - 1);
                    }
                    iIndexStart = activities.size();
                    sGroup.setActivities(activityList);
                    sGroup.setTagEvents(tags);
                    tagSessions.add(sGroup);
                }
            }
        }
        Log.d(LOG_TAG, "smothenData");
        List<ActivityGroup> regularSessions = smothenData(activities);
        Log.d(LOG_TAG, "MergeAndFilter");
        // Regular sessions are merged and length-filtered first, then cut around the tag groups.
        finalGroups = spliteSessionsAndKillTooSmallSessions(mergeAndFilterTooSmallSessions(regularSessions, activities), tagSessions, activities);
        for (ActivityGroup regularGroup : finalGroups) {
            // Tag groups already hold the activities collected above; only untagged groups receive
            // their inclusive index slice.
            if (regularGroup.getTagEvents() == null) {
                int iStart = regularGroup.getStartIndex();
                int iEnd = regularGroup.getEndIndex();
                List<Activity> actList = new ArrayList<>();
                for (int i = iStart; i <= iEnd; i++) {
                    actList.add(activities.get(i));
                }
                regularGroup.setActivities(actList);
            }
        }
        return finalGroups;
    }

    /**
     * Runs the same detection without tags: it smooths, merges and filters, then gives each group
     * its inclusive slice of activities.
     */
    public List<ActivityGroup> groupActivities(List<Activity> activities) {
        Log.d(LOG_TAG, "groupActivities");
        List<ActivityGroup> regularSessions = smothenData(activities);
        List<ActivityGroup> finalGroups = mergeAndFilterTooSmallSessions(regularSessions, activities);
        for (ActivityGroup regularGroup : finalGroups) {
            int iStart = regularGroup.getStartIndex();
            int iEnd = regularGroup.getEndIndex();
            List<Activity> actList = new ArrayList<>();
            for (int i = iStart; i <= iEnd; i++) {
                actList.add(activities.get(i));
            }
            regularGroup.setActivities(actList);
        }
        return finalGroups;
    }
}
