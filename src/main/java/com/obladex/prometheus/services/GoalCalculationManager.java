/*
 * Builds, looks up, merges and deduplicates daily goals on top of QueryManager, ActivityService
 * and ProfileService, which are fetched once when the single shared instance is made. New goals
 * take their start, end and offset from the caller and get a random local id. They copy the goal
 * value, auto-sleep state and last triple-tap type from the latest stored goal, or from a
 * profile-based default when none is stored. Lookups can fall back to creating a goal for the
 * local day, and server copies replace local rows through QueryManager. Times are epoch seconds,
 * as the conversions to milliseconds show.
 */
package com.obladex.prometheus.services;

import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.ProgressData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelineItemTimezoneData;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class GoalCalculationManager {

    private static final String TAG = "GoalCalculationManager";
    /**
     * Created lazily by getDefault under a lock on the class, so concurrent first calls share one
     * instance.
     */
    private static GoalCalculationManager sDefaultInstance = null;
    private QueryManager queryManager;
    private ActivityService activityService;
    private ProfileService profileService;

    private GoalCalculationManager() {
        queryManager = QueryManager.getInstance();
        profileService = ProfileService.getInstance();
        activityService = ActivityService.getInstance();
    }

    public static GoalCalculationManager getDefault() {
        synchronized (GoalCalculationManager.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new GoalCalculationManager();
            }

            return sDefaultInstance;
        }
    }

    /**
     * Returns null when no activities fall in the range. Otherwise a new goal is made without the
     * empty-goal calorie step, and its progress data is replaced by the totals ActivityService
     * computes from the activities. The goal is not saved here.
     */
    public Goal createDeltaGoalFromActivities(long startTime, long endTime, int timezoneOffset) {
        List activities = activityService.findActivitiesClear(startTime, endTime);
        if (activities.size() == 0) {
            return null;
        }
        Log.d(TAG, String.format("createDeltaGoalFromActivities:get %d raw data from local", activities.size()));
        Goal goal = createGoal(startTime, endTime, timezoneOffset, false);
        ProgressData progressData = goal.getProgressData();
        progressData = activityService.calculateActivitiesForProgressData(activities, progressData);
        goal.setProgressData(progressData);
        return goal;
    }

    public Goal createGoal(long startTime, long endTime, int timeZoneOffsetInSeconds, boolean isEmpty) {
        Goal goal = new Goal();
        goal.setStartTime(startTime);
        goal.setEndTime(endTime);
        goal.setLocalId(UUID.randomUUID().toString());
        goal.setTimeZoneOffsetInSeconds(timeZoneOffsetInSeconds);

        // Only goals created as empty run GoalUtil.getCalories, and they do so before the goal
        // value is copied from the latest goal.
        if (isEmpty) {
            GoalUtil.getCalories(goal);
        }
        Goal latestGoal = getLatestGoal();
        goal.setGoalValue(latestGoal.getGoalValue());
        goal.setAutoSleepState(latestGoal.getAutoSleepState());
        // A nonzero last triple-tap type is carried over as the single change entry, stamped at
        // the new goal's start; type 0 leaves the list unset.
        int type = getEventType(latestGoal);
        if (type != 0) {
            List<TripleTapTypeChanges> changesList = new ArrayList<>();
            changesList.add(new TripleTapTypeChanges(startTime, type));
            goal.setTripleTapTypeChanges(changesList);
        }
        return goal;
    }

    public void forceToUpdate(Goal goal) {
        queryManager.forceUpdateGoal(goal);
    }

    /**
     * A stored goal covering the timestamp is returned as is, and with an open range a miss
     * returns null. With a closed range a goal spanning the timestamp's local day is created. Only
     * when notifyServer is set is it flagged for update, given its JSON fields and saved.
     */
    public Goal getDisplayGoal(long timestamp, boolean isClosedRange, boolean notifyServer) {
        Goal goal = queryManager.findGoalByTime(timestamp);
        if (goal != null || !isClosedRange) {
            return goal;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(timestamp * 1000L);
        DayRange range = DateUtil.getTimeIntervalSince1970(calendar);
        // a newly created goal uses the current timezone offset
        goal = createGoal(range.startTime, range.endTime, PrometheusUtils.CURRENT_TIMEZONE_OFFSET, true);
        if (notifyServer) {
            goal.setNeedUpdate(true);
            goal.buildJsonFields();
            DatabaseHelper.getHelper().save(goal);
        }
        return goal;
    }

    /**
     * Returns the activity type of the entry at the end of the list, or 0 when the goal has no
     * entries.
     */
    public int getEventType(Goal goal) {
        List<TripleTapTypeChanges> changesList = goal.getTripleTapTypeChanges();
        if (changesList != null && changesList.size() > 0) {
            return changesList.get(changesList.size() - 1).getActivityType();
        }
        return 0;
    }

    /**
     * When nothing is stored, the fallback takes its goal value from the current profile's goal
     * level and auto-sleep state 1. It is not saved.
     */
    public Goal getLatestGoal() {
        Goal goal = queryManager.getLatestGoal();
        if (goal == null) {
            goal = new Goal();
            goal.setGoalValue(AlgorithmUtil.realPointForGoalLevel(profileService.getCurrentProfile().getGoalLevel()));
            goal.setAutoSleepState(1);
        }
        return goal;
    }

    /**
     * When no goal is found, returns an unsaved goal spanning the current local day at the
     * device's present offset; startTime plays no part in the fallback.
     */
    public Goal getNearestRightGoal(long startTime) {
        Goal goal = queryManager.getLatestRightGoal(startTime);
        if(goal == null){
            goal = new Goal();
            Calendar calendar = Calendar.getInstance();
            DayRange range = DateUtil.getTimeIntervalSince1970(calendar);
            goal.setStartTime(range.startTime);
            goal.setEndTime(range.endTime);
            goal.setTimeZoneOffsetInSeconds(DateUtil.getTimeZoneOffset(TimeZone.getDefault(), Calendar.getInstance().getTimeInMillis()));
            return goal;
        }else{
            return goal;
        }
    }

    public Goal getTodayGoal(boolean isClosedRange) {
        long now = DateUtil.getCurrentTimeInSeconds();
        return getDisplayGoal(now, isClosedRange, true);
    }

    /**
     * True as soon as one stored time-travel item in the range records exactly this before and
     * after offset pair. The item data is cast to TimelineItemTimezoneData, so every item of this
     * type must carry that data.
     */
    public boolean haveTimezoneChangesSynced(long startTime, long endTime, int oldTimezoneOffset, int newTimezoneOffset) {
        // 6: timezone change timeline items
        List<TimeLineItem> itemList = queryManager.queryTimeLineItemsByType(startTime, endTime, TimelineItemTypeOptions.TIME_TRAVEL, true);
        if (itemList != null && itemList.size() > 0) {
            for (TimeLineItem item : itemList) {
                TimelineItemTimezoneData data = (TimelineItemTimezoneData) item.getData();
                if (data.getAfterTimeZoneOffset().equals(newTimezoneOffset) && data.getBeforeTimeZoneOffset().equals(oldTimezoneOffset)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHasGoalBefore(Goal goal) {
        // Subtracting one second asks for goals strictly before this goal's start.
        return queryManager.hasGoalBeforeTimestamp(goal.getStartTime() - 1);
    }

    /**
     * Adds goal2's distance, points, seconds and steps into goal1's progress and returns goal1
     * itself, changed in place. When goal1 has no progress it takes goal2's object; otherwise
     * goal2 must have progress data. Example: 3000 and 4500 steps merge to 7500.
     */
    public Goal mergeGoal(Goal goal1, Goal goal2) {
        if (goal2 == null) {
            return goal1;
        }

        Goal goal = goal1;
        ProgressData progress1 = goal.getProgressData();
        if (progress1 == null) {
            progress1 = goal2.getProgressData();
            goal.setProgressData(progress1);
        } else {
            BigDecimal distanceMiles = progress1.getDistanceMiles() == null ? goal2.getProgressData().getDistanceMiles() : progress1.getDistanceMiles().add(goal2.getProgressData().getDistanceMiles());
            progress1.setDistanceMiles(distanceMiles);
            progress1.setPoints(progress1.getPoints() + goal2.getProgressData().getPoints());
            progress1.setSeconds(progress1.getSeconds() + goal2.getProgressData().getSeconds());
            progress1.setSteps(progress1.getSteps() + goal2.getProgressData().getSteps());
        }

        // The old calorie is cleared before GoalUtil.getCalories runs on the merged totals, and
        // the progress JSON is rebuilt afterwards.
        goal.setCalorie(null);
        GoalUtil.getCalories(goal);
        goal.forceToRefreshProgressJson();
        return goal;
    }

    public void purgeLocalByServer(Goal goal) {
        queryManager.replaceGoalByUpdateAt(goal);
    }

    /**
     * Keeps the first goal seen for each start time, in list order, if its start is before its
     * end. Each later duplicate and each zero- or negative-length goal is deleted from storage.
     * Example: start times 100, 100, 200 with valid ends keep the first and third. The passed list
     * is rewritten in place.
     */
    public void removeDuplicatedGoal(List<Goal> goals) {
        if(goals == null || goals.size() == 0){
            return;
        }
        //use a map of start times to keep only distinct goals
        Map<String, Boolean> startTimeMap = new HashMap<>();
        List<Goal> distinctGoals = new ArrayList<Goal>();
        String checkKey;

        for(Goal goal : goals) {
            checkKey = String.valueOf(goal.getStartTime());
            if(!startTimeMap.containsKey(checkKey) && goal.getStartTime() < goal.getEndTime()) {
                distinctGoals.add(goal);
                startTimeMap.put(checkKey,true);
            }else{
                queryManager.delete(goal);
            }
        }
        goals.clear();
        goals.addAll(distinctGoals);
    }

    public void saveGoal(Goal goal) {
        goal.buildJsonFields();
        queryManager.save(goal);
    }

    /**
     * A null goal is ignored; otherwise it is handed to QueryManager.replaceGoal.
     */
    public void syncServerToLocal(Goal goal) {
        if (goal == null)
            return;
        queryManager.replaceGoal(goal);
    }

    /**
     * Unlike the single-goal overload, this routes each goal through replaceGoalByUpdateAt. The
     * list must not be null.
     */
    public void syncServerToLocal(List<Goal> goals) {
        for (Goal goal : goals) {
            purgeLocalByServer(goal);
        }
    }
}
