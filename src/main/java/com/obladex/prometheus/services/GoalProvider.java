/*
 * Picks the goals that belong to a day range from a list handed in through setGoals, allowing for
 * goals stored under a different timezone offset. A goal matches when its start, shifted by the
 * offset difference, falls in the range, or when now lies in both the range and the goal. With no
 * match, a new goal flagged for update is made. When the offset derived from the first match
 * differs from the current one, end times are moved, a new goal may be put first for today, and a
 * time-travel timeline item is saved unless one with the same offsets exists. The timezoneDetected
 * flag carries across calls until resetTimezoneDetect clears it.
 */
package com.obladex.prometheus.services;

import android.util.Log;

import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class GoalProvider {

    /**
     * Seconds in a day; all goal times here are epoch seconds.
     */
    private static final int ONE_DAY_INTERVAL = 86400;
    private static GoalProvider sDefaultInstance = null;
    /**
     * Stored by reference through setGoals; null means no list has been supplied.
     */
    private List<Goal> goals;
    private ActivityService activityService = ActivityService.getInstance();
    private TimeLineItemService timeLineItemService = TimeLineItemService.getInstance();
    private SleepCalculationManager sleepCalculationManager = SleepCalculationManager.getDefault();
    /**
     * Set when an offset change is handled; while it stays set, later changes on past days are not
     * processed.
     */
    private boolean timezoneDetected = false;

    private GoalProvider() {
    }

    public static GoalProvider getDefault() {
        synchronized (GoalProvider.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new GoalProvider();
            }
            return sDefaultInstance;
        }
    }

    /**
     * Derives the offset the goal now appears to have from how far its end sits from the end of
     * its local day, modulo one day. Example: stored offset 3600 and a day end 7200 s after the
     * goal's end give (7200 + 3600) % 86400 = 10800. When the two ends coincide, the stored 3600
     * comes back.
     */
    public int getCurrentGoalTimeZoneOffset(Goal goal) {
        TimeZone timeZone = DateUtil.getGoalsTimeZone(goal);
        Calendar currentDate = Calendar.getInstance(timeZone);
        currentDate.setTimeInMillis(goal.getStartTime() * 1000L);
        DayRange timeRange = DateUtil.getTimeIntervalSince1970(currentDate, timeZone);
        int tzOffset = (int)((timeRange.endTime + goal.getTimeZoneOffsetInSeconds() - goal.getEndTime()) % ONE_DAY_INTERVAL);
        return tzOffset;
    }

    public GoalService getGoalServcice() {
        return GoalService.getInstance();
    }

    public List<Goal> getGoalsFromDateInRightTimezone(DayRange dateRange, int currentTimeZoneOffset) {
        List<Goal> result = new LinkedList<>();

        // Returns null, not an empty list, when there is neither a qualifying goal nor any
        // activity before the range end.
        if (hasGoalBeforeTimeStamp(dateRange, currentTimeZoneOffset) || activityService.hasActivitiesBeforeTimestamp(dateRange.endTime)) {
            //find goal which may start in previous day goal but now tzoffset was changed so it start in current day
            long preDayDate = dateRange.startTime - ONE_DAY_INTERVAL;
            long nextDayDate = dateRange.startTime + ONE_DAY_INTERVAL;

            // Candidates start strictly within one day either side of the range start. The scan
            // stops at the first goal starting at or before the previous day, so goals after it in
            // the list are never examined.
            List<Goal> candidates = new ArrayList<>();
            if (goals != null) {
                for (Goal goal : goals) {
                    if (goal.getStartTime() > preDayDate && goal.getStartTime() < nextDayDate) {
                        candidates.add(goal);
                    } else if (goal.getStartTime() <= preDayDate) {
                        break;
                    }
                }
            }
            for (Goal goal : candidates) {
                // Example: current offset 7200 and goal offset 3600 give tzDif 3600, so a goal
                // stored at range start + 3600 counts as starting at the range start and matches.
                int tzDif = currentTimeZoneOffset - goal.getTimeZoneOffsetInSeconds();
                if (goal.getStartTime() - tzDif >= dateRange.startTime && goal.getStartTime() - tzDif < dateRange.endTime + 1) {
                    // the goal's start, shifted into the current timezone, lies within the range
                    result.add(goal);
                } else if (nowInSameDay(dateRange.startTime, dateRange.endTime, goal)) {
                    result.add(goal);
                }

            }
            // The placeholder spans the whole range at the current offset and is only flagged for
            // update, not saved here.
            if (result.size() == 0) {
                Log.d("shine.evlaria.debug.goal", String.format("can`t find goal for range:%d - %d", dateRange.startTime, dateRange.endTime));
                Goal goal = getGoalServcice().getGoalCalculationManager().createGoal(dateRange.startTime, dateRange.endTime, currentTimeZoneOffset, true);
                goal.setNeedUpdate(true);
                result.add(goal);
            } else {
                Goal currentGoal = result.get(0);
                Log.d("shine.evlaria.debug.goal", String.format("Find goal %d - %d for range:%d - %d", currentGoal.getStartTime(), currentGoal.getEndTime(), dateRange.startTime, dateRange.endTime));
                // Only the first matched goal is checked; tzChanged is its derived offset,
                // compared with the current one below.
                int tzChanged = getCurrentGoalTimeZoneOffset(currentGoal) % ONE_DAY_INTERVAL;
                // The range counts as today when its end equals PrometheusUtils.TODAY.endTime.
                if (dateRange.endTime == PrometheusUtils.TODAY.endTime) {
                    //************************************* this is today's goal, if timezone changed. *************************************
                    if (currentTimeZoneOffset != tzChanged) {
                        Log.d("shine.evlaria.debug.goal", String.format("timezone changed on today goal: %d - %d", currentGoal.getStartTime(), currentGoal.getEndTime()));
                        timezoneDetected = true;
                        long now = getNow();
                        // The goal's start, shifted by the offset difference, picks the case. At
                        // or past the next day's start, the end moves one day past the range.
                        // Inside the range, the end becomes the range end. Before the range, the
                        // goal is closed at now - 1 and a new goal from now to the range end is
                        // put first. In each case only endTime goes into the update fields.
                        int startTimeDiffAgainTimezoneOffset = currentTimeZoneOffset - currentGoal.getTimeZoneOffsetInSeconds();
                        if (currentGoal.getStartTime() - startTimeDiffAgainTimezoneOffset >= dateRange.startTime) {
                            if (currentGoal.getStartTime() - startTimeDiffAgainTimezoneOffset >= dateRange.startTime + ONE_DAY_INTERVAL) {
                                currentGoal.setEndTime(dateRange.endTime + ONE_DAY_INTERVAL);
                                Log.d("shine.evlaria.debug.goal", String.format("timezone changed back to another new day, use date range end time + one day %d set the end time", currentGoal.getEndTime()));
                            } else {
                                currentGoal.setEndTime(dateRange.endTime);
                                Log.d("shine.evlaria.debug.goal", String.format("timezone changed in the same day, use date range end time %d set the end time", currentGoal.getEndTime()));
                            }

                            LinkedHashMap update = new LinkedHashMap<>();
                            update.put("endTime", currentGoal.getEndTime());
                            currentGoal.setUpdateFields(update);
                            currentGoal.setNeedUpdate(true);
                        } else {
                            //the goal now starts before the range: close it and start a new goal from now
                            currentGoal.setEndTime(now - 1);
                            LinkedHashMap update = new LinkedHashMap<>();
                            update.put("endTime", currentGoal.getEndTime());
                            currentGoal.setUpdateFields(update);
                            currentGoal.setNeedUpdate(true);

                            Goal newTodaysGoal = getGoalServcice().getGoalCalculationManager().createGoal(now, dateRange.endTime, currentTimeZoneOffset, true);
                            newTodaysGoal.setNeedUpdate(true);
                            ((LinkedList<Goal>) result).addFirst(newTodaysGoal);
                            Log.d("shine.evlaria.debug.goal", String.format("timezone changed to the next day, use now - 1: %d set original goal end time and create a new goal: %d - %d", now - 1, now, dateRange.endTime));
                        }

                        // Skipped when an item in the range already records tzChanged as before
                        // and the current offset as after; otherwise an item stamped now - 1 is
                        // saved.
                        if (!getGoalServcice().getGoalCalculationManager().haveTimezoneChangesSynced(dateRange.startTime, dateRange.endTime, tzChanged, currentTimeZoneOffset)) {
                            TimeLineItem item = sleepCalculationManager.createTimeZoneChangedTimeLineItem(now - 1, currentTimeZoneOffset, tzChanged);
                            this.timeLineItemService.saveItem(item);
                            Log.d("shine.evlaria.debug.goal", String.format("update timezone changed timezone changed timeline item to server: %d - %d", tzChanged, currentTimeZoneOffset));
                        }
                    } else {
                        timezoneDetected = !timezoneDetected ? false : true;
                    }
                } else {
                    //************************************* this is not today's goal, if timezone changed. *************************************
                    if (currentTimeZoneOffset != tzChanged && !currentGoal.isNeedUpdate() && !timezoneDetected) {
                        Log.d("shine.evlaria.debug.goal", String.format("timezone changed not on today goal: %d - %d", currentGoal.getStartTime(), currentGoal.getEndTime()));
                        timezoneDetected = true;
                        currentGoal.setEndTime(dateRange.endTime);

                        LinkedHashMap update = new LinkedHashMap<>();
                        update.put("endTime", currentGoal.getEndTime());
                        currentGoal.setUpdateFields(update);
                        currentGoal.setNeedUpdate(true);

                        if (!getGoalServcice().getGoalCalculationManager().haveTimezoneChangesSynced(dateRange.startTime, dateRange.endTime, tzChanged, currentTimeZoneOffset)) {
                            // On a past day the timeline item is stamped at the range end instead
                            // of now - 1.
                            TimeLineItem item = sleepCalculationManager.createTimeZoneChangedTimeLineItem(dateRange.endTime, currentTimeZoneOffset, tzChanged);
                            this.timeLineItemService.saveItem(item);
                            Log.d("shine.evlaria.debug.goal", String.format("update timezone changed timezone changed timeline item to server: %d - %d", tzChanged, currentTimeZoneOffset));
                        }
                    } else {
                        timezoneDetected = !timezoneDetected ? false : true;
                    }
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    public long getNow() {
        return DateUtil.getCurrentTimeInSeconds();
    }

    /**
     * False when no list was supplied or it is empty. Otherwise true, unless the last goal in the
     * list, shifted by the offset difference, starts after the range start while now is not inside
     * both the range and that goal. Example: equal offsets and a last goal starting exactly at the
     * range start give true.
     */
    public boolean hasGoalBeforeTimeStamp(DayRange dateRange, int currentTimeZoneOffset) {
        boolean result = false;

        // if no goals, then all goals returned from goal provider will be empty,
        // goal provider will solely depend on activity service
        if (goals == null)
            return result;

        if (goals.size() > 0) {
            Goal theLastGoalToday = goals.get(goals.size() - 1);
            int currentTimezoneOffsetFromGoalToday = currentTimeZoneOffset - theLastGoalToday.getTimeZoneOffsetInSeconds();
            result = true;

            // if the last goal, shifted into the current timezone, starts after the range start,
            // it only counts when now lies within both the range and the goal
            if (theLastGoalToday.getStartTime() - currentTimezoneOffsetFromGoalToday > dateRange.startTime
                    && !nowInSameDay(dateRange.startTime, dateRange.endTime, theLastGoalToday))
                result = false;
        }

        return result;
    }

    /**
     * Both checks are inclusive. Now must lie in [start, end] and in the goal's [start, end], and
     * the goal is not consulted when now is outside the range.
     */
    public boolean nowInSameDay(long start, long end, Goal theLastGoalToday) {
        long now = getNow();
        if (end >= now && start <= now) {
            return now >= theLastGoalToday.getStartTime() && now <= theLastGoalToday.getEndTime();
        }
        return false;
    }

    /**
     * Clears the flag so the next past-day offset change is processed again.
     */
    public void resetTimezoneDetect() {
        this.timezoneDetected = false;
    }

    /**
     * Changes the caller later makes to this list show up in the lookups, since no copy is taken.
     */
    public void setGoals(List<Goal> goals) {
        this.goals = goals;
    }
}
