/*
 * Turns sleep records into sleep-session timeline items and picks out stored sessions that belong
 * to a given day or goal period. Both creation methods build one TimeLineItem per record,
 * optionally persist each one, then pass the whole batch to AggregateService to update weekly and
 * monthly sleep totals. The query path fetches sleep items from a window that opens one day before
 * a goal's start. It then keeps only the items whose effective start and end pass
 * isCurrentDaySleepSession. All times are epoch seconds, matching the second-based offsets and the
 * 86400 lookback.
 */
package com.obladex.prometheus.services;

import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.SleepRawData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.TimelineItemTimezoneData;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;

import java.util.ArrayList;
import java.util.List;

public class SleepCalculationManager {

    /**
     * A session may start up to 4 hours (14400 s) before or 6 hours (21600 s) after the day start
     * and still count for that day. These fields are not final, so changing them affects every
     * check.
     */
    public static long SLEEP_SESSION_LEFT_OFFSET = 4 * 60 * 60;
    public static long SLEEP_SESSION_RIGHT_OFFSET = 6 * 60 * 60 ;

    private final QueryManager queryManager;

    private static SleepCalculationManager sDefaultInstance = null;

    /**
     * Lazily creates a shared instance; the public constructor still allows separate instances.
     */
    public static SleepCalculationManager getDefault() {
        if (sDefaultInstance == null) {
            sDefaultInstance = new SleepCalculationManager();
        }
        return sDefaultInstance;
    }

    public SleepCalculationManager() {
        queryManager = QueryManager.getInstance();
    }

    /**
     * Edited times win over real times unless they are 0. convertDataField runs first so that
     * getData holds parsed session data. Example: with date D, a session from D-3h to D+7h counts
     * when D+7h is at most today, but a start at D-5h falls outside the 4-hour left offset and
     * returns false. Both range bounds are inclusive.
     */
    public static boolean isCurrentDaySleepSession(TimeLineItem item, long date, long today) {
        item.convertDataField();
        TimelimeItemSleepSessionData data = (TimelimeItemSleepSessionData)item.getData();
        if (data != null) {
            long endTime = data.getEditedEndTime() == 0 ? data.getRealEndTime(): data.getEditedEndTime();
            long startTime = data.getEditedStartTime() == 0 ? data.getRealStartTime(): data.getEditedStartTime();
            if (endTime >= date && endTime <= today &&
                    startTime >= date - SLEEP_SESSION_LEFT_OFFSET && startTime <= date + SLEEP_SESSION_RIGHT_OFFSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items come from querySleepSessionsOfGoal, whose filtering already parsed each item's data;
     * items without data are skipped.
     */
    public List<TimelimeItemSleepSessionData> buildSleepSessionsOfGoal(Goal goal) {
        List<TimeLineItem> sleepSessions = querySleepSessionsOfGoal(goal);
        List<TimelimeItemSleepSessionData> sleepSessionsData = new ArrayList<>();
        for (TimeLineItem item : sleepSessions) {
            if (item.getData() != null) {
                sleepSessionsData.add((TimelimeItemSleepSessionData)item.getData());
            }
        }

        return sleepSessionsData;
    }

    public List<TimeLineItem> createSleepTimelineItem(List<Activity> activities, List<Long> sleepIndexes, boolean saveDB) {
        // Returns null rather than an empty list when the input is missing or there are no sleep
        // indexes.
        if (activities == null || sleepIndexes == null || sleepIndexes.size() == 0) {
            return null;
        }

        List<SleepRawData> sleepSessions = SleepService.buildSleepAndWakeSessionsFromActivities(activities, sleepIndexes);
        List<TimeLineItem> sleepTimelineItems = new ArrayList<TimeLineItem>();
        for (SleepRawData sleep : sleepSessions) {
            TimeLineItem timelineItem = new TimeLineItem();
            timelineItem.setTimestamp(sleep.getStartTime());
            timelineItem.setItemType(TimelineItemTypeOptions.SLEEP_SESSION);
            timelineItem.setData(new TimelimeItemSleepSessionData(sleep));
            // Stores a JSON copy of the session data on the item so the saved row carries it.
            timelineItem.setTimeLineDataJson(PrometheusUtils.gson.toJson(timelineItem.getData()));
            sleepTimelineItems.add(timelineItem);
            if (saveDB) {
                queryManager.save(timelineItem);
            }
        }

        // Totals are updated for the whole batch, even when saveDB is false and nothing was
        // persisted.
        AggregateService.getDefault().updateLocalWeeklyAndMonthLySleepSeconds(sleepTimelineItems);
        return sleepTimelineItems;
    }

    /**
     * Unlike the other overload, this one does not set the JSON field and saves through
     * TimeLineItemService instead of the query manager.
     */
    public List<TimeLineItem> createSleepTimelineItem(List<com.obladex.algorithm.model.SleepRawData> SleepRawDatas, boolean saveDB) {
        List<TimeLineItem> sleepTimelineItems = new ArrayList<TimeLineItem>();
        for (com.obladex.algorithm.model.SleepRawData sleep : SleepRawDatas) {
            TimeLineItem timelineItem = new TimeLineItem();
            timelineItem.setTimestamp(sleep.mStartTime);
            timelineItem.setItemType(TimelineItemTypeOptions.SLEEP_SESSION);
            timelineItem.setData(new TimelimeItemSleepSessionData(sleep));
            sleepTimelineItems.add(timelineItem);
            if (saveDB) {
                TimeLineItemService.getInstance().saveItem(timelineItem);
            }
        }
        AggregateService.getDefault().updateLocalWeeklyAndMonthLySleepSeconds(sleepTimelineItems);
        return sleepTimelineItems;
    }

    /**
     * Always persists the item; there is no saveDB switch here. The offsets before and after the
     * change are kept in the item's data and its JSON copy.
     */
    public TimeLineItem createTimeZoneChangedTimeLineItem(long startTime, int afterOffset, int beforeOffset) {
        TimeLineItem timeLineItem = new TimeLineItem();
        // 6 is the time zone changed item type
        timeLineItem.setItemType(TimelineItemTypeOptions.TIME_TRAVEL);
        timeLineItem.setTimestamp(startTime);
        TimelineItemTimezoneData timezoneData = new TimelineItemTimezoneData();
        timezoneData.setAfterTimeZoneOffset(afterOffset);
        timezoneData.setBeforeTimeZoneOffset(beforeOffset);
        timeLineItem.setData(timezoneData);
        timeLineItem.setTimeLineDataJson(PrometheusUtils.gson.toJson(timezoneData));
        queryManager.save(timeLineItem);

        return timeLineItem;
    }

    /**
     * Here we filter the sleep sessions that less then startTime of start date or greater then endTime of end date.
     */
    public List<TimeLineItem> filterTimelineItems(List<TimeLineItem> timeLineItems, long startTime, long endTime) {
        // A null or empty input is returned as is, so callers may receive null.
        if (timeLineItems == null || timeLineItems.size() == 0) {
            return timeLineItems;
        }

        List<TimeLineItem> cands = new ArrayList<TimeLineItem>();
        for (TimeLineItem item : timeLineItems) {
            // endTime serves as the inclusive upper bound on a session's end.
            if (isCurrentDaySleepSession(item, startTime, endTime)) {
                cands.add(item);
            }
        }
        return cands;
    }

    public List<TimeLineItem> querySleepSessionsOfGoal(Goal goal) {
        long startTime = goal.getStartTime();
        long endTime = goal.getEndTime();
        // look back one full day so sessions starting the evening before are included
        List<TimeLineItem> timeLineItems = queryManager.queryTimeLineItemsByType(startTime - 86400L, endTime, TimelineItemTypeOptions.SLEEP_SESSION, false);

        // The one-day lookback only widens the fetch. The filter still drops sessions that start
        // more than 4 hours before the goal start or end before it. For a goal starting at S, a
        // session running from S-2h to S+6h is kept, but one ending before S is not.
        return getDefault().filterTimelineItems(timeLineItems, startTime, endTime);
    }
}
