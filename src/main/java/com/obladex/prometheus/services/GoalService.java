/*
 * Keeps the goal timeline filled. Each search method records its query bounds in shared fields,
 * then either asks the server for goals or calls buildMissingGoals directly when offline or when
 * nothing more is on the server. The server listeners store the fetched goals locally and then
 * also call buildMissingGoals, tagged with a short event code. buildMissingGoals starts a
 * CreateMissingGoalTask only when none is pending. The task reads goals back from the local
 * database using the recorded bounds, passes them to createDisplayGoals and posts a
 * GoalSyncFinishedEvent on the main bus. createDisplayGoals walks back day by day, merges each
 * stored goal with data from local activities, saves the result and queues data sync requests when
 * online.
 */
package com.obladex.prometheus.services;

import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.event.GoalSyncFinishedEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.loadingmodules.DataSynchronizer;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.request.GoalsSearchRequest;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide singleton whose query-bound fields are shared by every caller and read later by the
 * background task, so a new search overwrites the bounds a pending task will use.
 */
public class GoalService {

    /**
     * Page size used by mergeSearchedGoalsWithCurrentGoals: once the current list reaches this
     * size, only half of it is kept when merging.
     */
    public static final int NUMBER_OF_GOALS_TO_SEARCH = 30;
    /**
     * Key under which saveLatestTimezoneId stores the time zone ID, inside the preference group
     * named by TAG.
     */
    public static final String PREF_LATEST_TIMEZONE_ID = "latest_timezone_id";
    private static final String TAG = "GoalService";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile GoalService service;
    private final GoalCalculationManager goalCalculationManager;
    private final QueryManager queryManager;
    /**
     * Non-null while a background rebuild is pending or running. It is cleared in onPostExecute or
     * onCancelled so that a later buildMissingGoals call can start a new one.
     */
    private CreateMissingGoalTask createMissingGoalTask = null;
    /**
     * Listener for range searches (event 3). On success it stores the fetched goals locally,
     * treating a missing list as empty; on failure it still rebuilds from local data.
     */
    private final RequestListener<GoalsSearchRequest> goalsInSearchListener = new RequestListener<GoalsSearchRequest>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error is cast to ShineRequestError to recover the request ID carried in
                    // customData, so the rebuild and its final event stay tied to the same
                    // request.
                    ShineRequestError shineRequestError = (ShineRequestError) error;
                    buildMissingGoals(shineRequestError.customData, (short) 3);
                    Log.w(TAG, "goalsSearchListener:search goal failed.", null);
                }

                @Override
                public void onResponse(GoalsSearchRequest request) {
                    List<Goal> goals = request.goals;
                    if (goals == null) {
                        goals = new ArrayList<Goal>();
                    }
                    goalCalculationManager.syncServerToLocal(goals);
                    buildMissingGoals(request.customData, (short) 3);
                }
            };
    /**
     * Listener for left searches (event 1), used by searchMoreLeftGoals whenever it reaches the
     * server.
     */
    private final RequestListener<GoalsSearchRequest> goalsSearchListener = new RequestListener<GoalsSearchRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ShineRequestError shineRequestError = (ShineRequestError) error;
            buildMissingGoals(shineRequestError.customData, (short) 1);
            Log.w(TAG, "goalsSearchListener:search goal failed.", null);
        }

        @Override
        public void onResponse(GoalsSearchRequest request) {
            List<Goal> goals = request.goals;
            goalCalculationManager.syncServerToLocal(goals);
            buildMissingGoals(request.customData, (short) 1);
        }
    };

    /**
     * Listener for pull-to-refresh, which tags its rebuild and final event with code 5.
     */
    private final RequestListener<GoalsSearchRequest> pullToRefreshListener = new RequestListener<GoalsSearchRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ShineRequestError shineRequestError = (ShineRequestError) error;
            buildMissingGoals(shineRequestError.customData, (short) 5);
            Log.w(TAG, "goalsSearchListener:search goal failed.", null);
        }

        @Override
        public void onResponse(GoalsSearchRequest request) {
            List<Goal> goals = request.goals;
            if (goals == null) {
                goals = new ArrayList<Goal>();
            }
            goalCalculationManager.syncServerToLocal(goals);
            buildMissingGoals(request.customData, (short) 5);
        }
    };

    /**
     * Listener for right searches (event 2), used by searchMoreRightGoals.
     */
    private final RequestListener<GoalsSearchRequest> earlierGoalsSearchListener = new RequestListener<GoalsSearchRequest>() {

        @Override
        public void onErrorResponse(final VolleyError error) {
            ShineRequestError shineRequestError = (ShineRequestError) error;
            buildMissingGoals(shineRequestError.customData, (short) 2);
            Log.w(TAG, "goalsSearchListener:search goal failed.", null);
        }

        @Override
        public void onResponse(final GoalsSearchRequest response) {
            List<Goal> goals = response.goals;
            if (goals == null) {
                goals = new ArrayList<Goal>();
            }
            goalCalculationManager.syncServerToLocal(goals);
            buildMissingGoals(response.customData, (short) 2);
            // Unlike the other listeners, this one posts a success event straight away, in
            // addition to the one the background rebuild it just started will post.
            postLoadSuccessEvent((short) 2, response.customData);
        }
    };

    /**
     * Query bounds in seconds, written by the search methods and read by CreateMissingGoalTask
     * when it loads local goals; clear resets both to 0.
     */
    private long goalQueryEndTime = 0;
    private long goalQueryStartTime = 0;

    /**
     * Orders goals by end time, oldest first. Equal end times compare as 0, so Collections.sort
     * keeps their relative order.
     */
    private final Comparator<Goal> goalAscComparator = new Comparator<Goal>() {

        @Override
        public int compare(final Goal lhs, final Goal rhs) {
            if (lhs.getEndTime() > rhs.getEndTime()) {
                return 1;
            } else if (lhs.getEndTime() < rhs.getEndTime()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    private GoalService() {
        goalCalculationManager = GoalCalculationManager.getDefault();
        queryManager = QueryManager.getInstance();
    }

    /**
     * The unlocked null check avoids synchronizing on every call, and the second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static GoalService getInstance() {
        if (service == null) {
            synchronized (GoalService.class) {
                if (service == null) {
                    service = new GoalService();
                }
            }
        }
        return service;
    }

    public static String getLatestTimezoneId() {
        return SharedPreferencesUtils.sharedInstance().getInfo(TAG,
                PREF_LATEST_TIMEZONE_ID, "");
    }

    /**
     * Combines a fresh page of goals with the list on screen. An empty or null search result gives
     * null. If the current list is empty or starts at the same time as the search result, the
     * search result is returned as is. Otherwise event 1 puts the searched goals first and appends
     * the head of the current list. Event 2 keeps the tail of the current list and appends
     * searched goals. Events 3 and 4 return the search result, and any other code gives null.
     */
    public static List<Goal> mergeSearchedGoalsWithCurrentGoals(List<Goal> searchedGoals,
            List<Goal> currentGoals, short goalSearchEvent) {
        List<Goal> goals;

        int searchedGoalLength = searchedGoals != null ? searchedGoals.size() : 0;
        int currentGoalLength = currentGoals != null ? currentGoals.size() : 0;
        if (searchedGoalLength == 0) {
            goals = null;
        } else {
            if (currentGoalLength != 0
                    && currentGoals.get(0).getStartTime() != searchedGoals.get(0).getStartTime()) {
                // Event types: 1 = left search, 2 = right search, 3 = search in range
                switch (goalSearchEvent) {
                    case 1:
                        goals = new ArrayList<Goal>(searchedGoals);
                        int end = currentGoalLength - 1;
                        // Example: with 40 current goals end becomes 20, so the merged list holds
                        // the searched goals plus current goals 0 to 20 (21 items); with 10
                        // current goals end is 9 and all of them are kept.
                        if (currentGoalLength >= NUMBER_OF_GOALS_TO_SEARCH) {
                            end = currentGoalLength / 2;
                        }
                        for (int i = 0; i <= end; i++) {
                            goals.add(currentGoals.get(i));
                        }
                        break;
                    case 2:
                        goals = new ArrayList<Goal>();

                        int start;
                        if (currentGoalLength < NUMBER_OF_GOALS_TO_SEARCH) {
                            start = 0;
                        } else {
                            // Example: with 40 current goals start is 20, keeping items 20 to 39;
                            // below 30 goals the whole current list is kept.
                            start = currentGoalLength / 2;
                        }

                        for (int i = start; i < currentGoalLength; i++) {
                            goals.add(currentGoals.get(i));
                        }

                        for (int i = 0; i < searchedGoals.size(); i++) {
                            Goal goal = searchedGoals.get(i);
                            goals.add(goal);
                            // Searched goals are appended only up to and including the one that
                            // covers the current time, so nothing after today's goal is added.
                            if (GoalUtil.isTodayGoal(goal)) {
                                break;
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        goals = searchedGoals;
                        break;
                    default:
                        goals = null;
                }
            } else {
                goals = searchedGoals;
            }
        }
        return goals;
    }

    /**
     * Starts the background rebuild for this event or, when a task already exists, posts a failure
     * event for it instead of queuing a second one. The task captures goalQueryEndTime now as its
     * display end time, but it reads both query bounds again when it runs.
     */
    private void buildMissingGoals(String customData, short goalSearchEvent) {
        if (createMissingGoalTask == null) {
            createMissingGoalTask = new CreateMissingGoalTask(null, goalQueryEndTime,
                    goalSearchEvent, customData);
            createMissingGoalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    , (Void) null);
        } else {
            postLoadFailedEvent(goalSearchEvent);
        }
    }

    /**
     * The failure event carries no request ID, unlike the success event and the task's own event.
     */
    private void postLoadFailedEvent(short goalSearchEvent) {
        GoalSyncFinishedEvent event = new GoalSyncFinishedEvent();
        event.setEventType(goalSearchEvent);
        event.setResult(false);
        PrometheusBus.main.post(event);
    }

    private void postLoadSuccessEvent(short type, String customData) {
        GoalSyncFinishedEvent event = new GoalSyncFinishedEvent();
        event.setEventType(type);
        event.setResult(true);
        event.setRequestId(customData);
        PrometheusBus.main.post(event);
    }

    public static void saveLatestTimezoneId(String timezoneId) {
        SharedPreferencesUtils.sharedInstance().saveInfo(TAG,
                PREF_LATEST_TIMEZONE_ID, timezoneId);
    }

    /**
     * Resets both query bounds, so later local reloads start from 0 until a search sets them
     * again.
     */
    public void clear() {
        goalQueryEndTime = 0;
        goalQueryStartTime = 0;
    }

    /**
     * Convert local goal items to displayed goal items.
     */
    public void createDisplayGoals(List<Goal> sourceGoals, long displayEndTime) {

        // Get the current goal based on timestamp
        Goal currentGoal = goalCalculationManager.getNearestRightGoal(displayEndTime);

        // Collects each visited day's goals in turn, newest day first, as the walk below goes back
        // in time.
        List<Goal> displayGoals = new ArrayList<Goal>();

        // Time zone of the current goal
        GoalProvider goalProvider = GoalProvider.getDefault();
        // The offset comes from the goal returned by getNearestRightGoal for displayEndTime, so
        // the first day is cut in that goal's time zone.
        TimeZone currentTimeZone = DateUtil.getTimeZoneByOffset(goalProvider.getCurrentGoalTimeZoneOffset(currentGoal));

        // Start time is local time
        Calendar displayStartTime = Calendar.getInstance(currentTimeZone);
        // displayEndTime is in seconds, hence the conversion to milliseconds for Calendar.
        displayStartTime.setTimeInMillis(displayEndTime * 1000);
        // timeRange is the day that contains displayEndTime; it is recomputed for each earlier day
        // at the end of the loop.
        DayRange timeRange = DateUtil.getTimeIntervalSince1970(displayStartTime);

        int currentOffset = DateUtil.getTimeZoneOffset(currentTimeZone, currentGoal.getStartTime());

        // The shared default provider is handed sourceGoals, so the per-day lookups below read
        // from that list.
        goalProvider = getGoalProvider(sourceGoals);
        if (sourceGoals.size() > 0) {
            // The last source goal is the oldest one
            long oldestTime = sourceGoals.get(sourceGoals.size() - 1).getStartTime();

            // Walk back one day at a time until the day of the oldest goal, construct the goals for each day
            while ((displayStartTime.getTimeInMillis() + 86399000L) >= oldestTime * 1000) {
                // The loop continues while the cursor plus just under a day (86399000 ms) still
                // reaches the oldest goal's start. Example: with the oldest goal 30 hours before
                // the cursor, the cursor, the cursor minus 24 h and the cursor minus 48 h pass,
                // while minus 72 h fails, so three days are visited unless a lookup returns null
                // first.
                Log.d("shine.evlaria.debug.goal", String.format("current timezone: %s, offset: %d", currentTimeZone.getID(), currentOffset));
                // Lookups use currentOffset, which follows the time zone of the goals found on
                // later days, so a zone change between days carries over to the earlier days.
                List<Goal> goals = goalProvider.getGoalsFromDateInRightTimezone(timeRange, currentOffset);

                // No goals found for this day: stop
                if (goals == null) {
                    // A null result ends the whole walk. An empty list instead lets it step back
                    // to the previous day.
                    Log.d(TAG, "No data found for goal, end the flow", timeRange);
                    break;
                }
                for (Goal goal : goals) {
                    // 1. create the delta goal from local and merge with the goal with server
                    Goal dirtyGoal = goalCalculationManager.createDeltaGoalFromActivities(goal.getStartTime(),
                            goal.getEndTime(), goal.getTimeZoneOffsetInSeconds());

                    // dirtyGoal is built from local activities inside this goal's time window, and
                    // mergeGoal combines it with the stored goal.
                    Goal mergedGoal = goalCalculationManager.mergeGoal(goal, dirtyGoal);

                    // 2. if goal is already on the server and has not changed, no need to sync it.
                    if (!StringUtils.isBlank(mergedGoal.getServerId())
                            && dirtyGoal == null
                            && !mergedGoal.isNeedUpdate()) {
                        // Skipping only bypasses syncing and graph work for this goal; the goal is
                        // still added to displayGoals after the loop.
                        continue;
                    }

                    //3. sync the merged goal to service and local.
                    goalCalculationManager.syncServerToLocal(mergedGoal);

                    // Only a goal that gained local activity data here refreshes its graph items,
                    // marks those activities used and adds the delta to the weekly and monthly
                    // totals.
                    if (dirtyGoal != null) {
                        // create graph items and update the total weekly/monthly points of client side immediately
                        // without syncing back from server
                        ActivityService.getInstance().buildActivityGraphItems(mergedGoal);

                        // update the activity's status to a used one
                        ActivityService.getInstance().updateActivityStatusToUsed(mergedGoal.getStartTime(),
                                mergedGoal.getEndTime());
                        AggregateService.getDefault().updateLocalWeeklyAndMonthlyPoints(dirtyGoal);
                    }
                }

                // If the goal's offset has changed, use the new time zone for the following days
                if (goals != null && goals.size() > 0) {
                    // The day's first goal decides the offset for the days before it. When the
                    // offset differs, the time zone is rebuilt from it and used for the next day's
                    // range.
                    int goalOffset = goalProvider.getCurrentGoalTimeZoneOffset(goals.get(0));
                    if (goalOffset != currentOffset) {
                        currentOffset = goalOffset;
                        currentTimeZone = DateUtil.getTimeZoneByOffset(currentOffset);
                    }
                }
                displayGoals.addAll(goals);
                // The day's goals were already copied into displayGoals, so emptying this list
                // does not change the result.
                goals.clear();

                // Get yesterday goals
                displayStartTime.add(Calendar.DAY_OF_MONTH, -1);
                // The calendar has just stepped back one day; the range is computed in
                // currentTimeZone, which may have changed above.
                timeRange = DateUtil.getTimeIntervalSince1970(displayStartTime, currentTimeZone);
            }
        }

        // When there is no goal at all, create a default goal to display
        if (displayGoals.size() == 0 && !queryManager.isExistingAnyGoal()) {
            // Create a default goal
            Goal todayGoal = goalCalculationManager.createGoal(timeRange.startTime,
                    timeRange.endTime, currentOffset, true);
            // Reached only when nothing was collected and the database holds no goal at all.
            // timeRange is the last range computed, which is the day of displayEndTime if the walk
            // never stepped back.
            Log.d("GoalService", "There is no displayed goal, will create a default goal to display", todayGoal);
            // This is the flag the skip test above checks, so the new goal is not treated as
            // unchanged.
            todayGoal.setNeedUpdate(true);
            goalCalculationManager.syncServerToLocal(todayGoal);
            displayGoals.add(todayGoal);
        }

        // Sync requests are queued only when the network is available; offline, nothing is queued.
        if (PrometheusUtils.isNetworkAvailable()) {
            // Queue the data sync requests
            DataSynchronizer.sharedInstance().addDataSyncRequest(1);
            DataSynchronizer.sharedInstance().addDataSyncRequest(2);
            DataSynchronizer.sharedInstance().addDataSyncRequest(3);
        }
    }

    public GoalCalculationManager getGoalCalculationManager() {
        return goalCalculationManager;
    }

    /**
     * Returns the shared default provider after replacing its goal list, so every caller sees the
     * same provider state.
     */
    public GoalProvider getGoalProvider(List<Goal> currentGoals) {
        GoalProvider goalProvider = GoalProvider.getDefault();
        goalProvider.setGoals(currentGoals);
        return goalProvider;
    }

    /**
     * Offline, it rebuilds from local data with event 5 and returns false. Otherwise it returns
     * true once the server search is sent, and the rebuild follows in the listener.
     */
    public boolean pullToRefreshGoals(String requestID, long endTime) {
        this.goalQueryEndTime = endTime;
        if (!PrometheusUtils.isNetworkAvailable()) {
            buildMissingGoals(requestID, (short) 5);
            return false;
        }
        APIClient.DataAPI.searchGoal(requestID, goalQueryEndTime, pullToRefreshListener);
        return true;
    }

    public List<Goal> searchGoalsBetweenTimesFromLocal(long startTime, long endTime) {
        return queryManager.searchGoalIn(startTime, endTime);
    }

    /**
     * Overwrites the shared query end time, loads up to goalCount local goals in descending order
     * from that time, then re-sorts them oldest first by end time.
     */
    public List<Goal> searchLeftGoalsFromLocal(long goalQueryEndTime, Long goalCount) {
        this.goalQueryEndTime = goalQueryEndTime;
        List<Goal> goals;
        goals = queryManager.searchGoalsByDesc(this.goalQueryEndTime, goalCount);
        int responseSize = goals.size();
        Log.d("shine.evlaria.debug.goal.search",
                String.format("searchGoalsByDesc: search local goals from end time[%d]: size: %d, the latest item is: [%d,%d]",
                        goalQueryEndTime, responseSize, responseSize > 0 ? goals.get(0).getStartTime() : 0, responseSize > 0 ? goals.get(0).getEndTime() : 0));

        Collections.sort(goals, goalAscComparator);

        return goals;
    }

    /**
     * Searches a bounded window on the server (event 3). The background task uses the same stored
     * bounds to reload that window from the local database.
     */
    public boolean searchMoreGoalIn(String customerData, long startTime, long endTime) {
        this.goalQueryStartTime = startTime;
        this.goalQueryEndTime = endTime;
        if (!PrometheusUtils.isNetworkAvailable()) {
            buildMissingGoals(customerData, (short) 3);
            return false;
        }
        APIClient.DataAPI.searchGoal(customerData, this.goalQueryStartTime, this.goalQueryEndTime, goalsInSearchListener);
        return true;
    }

    /**
     * searchFloorDirection is the event code used when the server is not queried. A server
     * response instead goes through goalsSearchListener, which uses event 1. The method returns
     * false whenever no request is sent.
     */
    public boolean searchMoreLeftGoals(String customerData, long goalEndTime
            , short searchFloorDirection
            , boolean hasMoreGoalOnServer) {
        this.goalQueryEndTime = goalEndTime;
        boolean result = true;
        if (!PrometheusUtils.isNetworkAvailable()) {
            buildMissingGoals(customerData, searchFloorDirection);
            result = false;
        } else {
            if (!hasMoreGoalOnServer) {
                buildMissingGoals(customerData, searchFloorDirection);
                result = false;
            } else {
                if (RefreshManager.isTimezoneChanged()) {
                    // After a time zone change the end bound is moved 86399 seconds (one day minus
                    // one second) later; the background task's default case widens its local query
                    // by the same amount.
                    APIClient.DataAPI.searchGoal(customerData, goalQueryEndTime + 86400L - 1, goalsSearchListener);
                } else {
                    APIClient.DataAPI.searchGoal(customerData, goalQueryEndTime, goalsSearchListener);
                }
            }
        }

        return result;
    }

    /**
     * Right searches query the server from startTime with no end bound, and the rebuild then loads
     * up to 30 local goals starting from that time.
     */
    public boolean searchMoreRightGoals(String customerData, long startTime) {
        this.goalQueryStartTime = startTime;
        if (!PrometheusUtils.isNetworkAvailable()) {
            buildMissingGoals(customerData, (short) 2);
            return false;
        }
        APIClient.DataAPI.searchGoal(customerData, goalQueryStartTime, (Long) null, earlierGoalsSearchListener);
        return true;
    }

    /**
     * Unlike searchLeftGoalsFromLocal, this returns the query's own order and changes no shared
     * bounds.
     */
    public List<Goal> searchMoreRightGoalsFromLocal(long endTime, long goalCount) {
        return queryManager.searchGoalStartFrom(endTime, goalCount);
    }

    /**
     * Inner, non-static task, so it can read the outer query bounds and clear
     * createMissingGoalTask when done. doInBackground returns an empty string on success and null
     * when any exception is thrown, and onPostExecute turns that into the event's result flag.
     */
    public class CreateMissingGoalTask extends AsyncTask<Void, Void, String> {
        /**
         * Shadows the outer TAG, so errors logged in this task use this tag.
         */
        public static final String TAG = "CreateDisplayGoalTask";
        /**
         * Upper bound on the goals read from the local database per rebuild, equal to
         * NUMBER_OF_GOALS_TO_SEARCH.
         */
        private static final long GOAL_LOADED_COUNT = 30;
        private List<Goal> mSourceGoals;
        /**
         * Display end time in seconds, captured when the task is built and passed to
         * createDisplayGoals.
         */
        private long mEndTime;
        private String requestId;
        private short goalSearchEvent;

        public CreateMissingGoalTask(List<Goal> sourceGoals, long endTime,
                short goalSearchEvent, String requestId) {
            mSourceGoals = sourceGoals;
            mEndTime = endTime;
            this.requestId = requestId;
            this.goalSearchEvent = goalSearchEvent;
        }

        @Override
        protected String doInBackground(Void... param) {

            try {
                // Load the goals from the local database when none were given
                if (mSourceGoals == null) {
                    // Codes 2 and 3 read by start time and by window respectively. Every other
                    // code, including 1 and 5, reads newest first from the query end time.
                    switch (goalSearchEvent) {

                        case 2:
                            mSourceGoals = queryManager.searchGoalStartFrom(goalQueryStartTime,
                                    GOAL_LOADED_COUNT);
                            if (mSourceGoals.size() > 0) {
                                // Reversed so the list matches createDisplayGoals, which takes the
                                // last element as the oldest goal.
                                Collections.reverse(mSourceGoals);
                            }
                            break;

                        case 3:
                            mSourceGoals = queryManager
                                    .searchGoalIn(goalQueryStartTime, goalQueryEndTime);
                            if (mSourceGoals.size() > 0) {
                                Collections.reverse(mSourceGoals);
                            }
                            break;

                        default:
                            if (RefreshManager.isTimezoneChanged()) {
                                mSourceGoals = queryManager.searchGoalsByDesc(goalQueryEndTime
                                        + 86400L - 1, GOAL_LOADED_COUNT);
                            } else {
                                mSourceGoals = queryManager.searchGoalsByDesc(goalQueryEndTime, GOAL_LOADED_COUNT);
                            }
                            break;

                    }
                }

                goalCalculationManager.removeDuplicatedGoal(mSourceGoals);

                final int responseSize = mSourceGoals.size();
                Log.d("shine.evlaria.debug.goal.search",
                        String.format("Before create displayGoals: goalQueryEndTime:%d, local items : %d, latest item [%d,%d], point is:%d",
                                goalQueryEndTime, responseSize, responseSize > 0 ? mSourceGoals.get(0).getStartTime() : 0, responseSize > 0 ? mSourceGoals.get(0).getEndTime() : 0,
                                responseSize > 0 ? mSourceGoals.get(0).getPoints() : 0));

                // createDisplayGoals runs here on the task's worker thread, including its database
                // writes and sync queueing.
                createDisplayGoals(mSourceGoals, mEndTime);

                queryManager.searchGoalsByDesc(goalQueryEndTime, GOAL_LOADED_COUNT);
                return "";
            } catch (Exception err) {
                err.printStackTrace();
                Log.e(TAG, err.getMessage());
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A cancelled task also frees the slot, but it posts no event.
            createMissingGoalTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Cleared first, so any buildMissingGoals call made after this point starts a new task
            // instead of posting a failure.
            createMissingGoalTask = null;

            GoalSyncFinishedEvent event = new GoalSyncFinishedEvent();
            event.setEventType(goalSearchEvent);
            event.setRequestId(requestId);
            // Success depends only on doInBackground finishing without an exception.
            event.setResult(result != null);
            PrometheusBus.main.post(event);
        }
    }
}
