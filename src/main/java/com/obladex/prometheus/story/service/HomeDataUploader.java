/*
 * Turns synced activity, graph and sleep requests into per-day records stored locally, then
 * uploads the stored requests to the server one at a time. The save methods load or create the day
 * for each request and add the new data to its totals. They persist the day and its sessions,
 * build the request JSON and store the request as pending; activity and sleep also refresh the
 * daily summary, and activity adds a goal event to the timeline. The upload methods load all
 * pending requests of one kind into a queue and send the head; each success listener deletes that
 * request and sends the next, while an error clears the queue.
 */
package com.obladex.prometheus.story.service;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.DistanceFactor;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.GraphDayQueryManager;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.enums.EventType;
import com.obladex.prometheus.story.model.ActivitySessionRequest;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.model.GraphItem;
import com.obladex.prometheus.story.model.GraphSessionRequest;
import com.obladex.prometheus.story.model.SleepSessionRequest;
import com.obladex.prometheus.story.request.ActivityDayRequest;
import com.obladex.prometheus.story.request.GraphDayRequest;
import com.obladex.prometheus.story.request.SleepDayRequest;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HomeDataUploader {

    private static final String TAG = "HomeDataUploader";

    /**
     * Created on first use by getDefault under the class lock; the private constructor keeps this
     * the only instance.
     */
    private static HomeDataUploader sDefaultInstance;

    private ActivityDayQueryManager activityDayQueryManager;
    private SleepDayQueryManager sleepDayQueryManager;
    private GraphDayQueryManager graphDayQueryManager;

    private QueryManagerX queryManager;

    /**
     * Pending-upload queues, replaced by each batch upload call; the head is the request in flight
     * and stays queued until its listener polls it on success.
     */
    private Queue<ActivitySessionRequest> activitySessionRequestQueue;
    private Queue<GraphSessionRequest> graphSessionRequestQueue;
    private Queue<SleepSessionRequest> sleepSessionRequestQueue;

    /**
     * Timestamps of activity requests already sent in the current batch; the success listener
     * drops any later queued request whose timestamp is in this list, without sending it.
     */
    private ArrayList<Long> requestTimestamps;

    /**
     * Taken only by the three batch upload methods; the listeners and the single-request uploads
     * run without it.
     */
    private Object lock = new Object();

    /**
     * Set by calculateAchievement when this request recorded the hit-goal time, and read by
     * updateTimelineDay, so both must run for the same request before the next
     * calculateAchievement resets it.
     */
    private boolean goalHitInBatch;

    private HomeDataUploader() {
        activityDayQueryManager = ActivityDayQueryManager.getInstance();
        sleepDayQueryManager = SleepDayQueryManager.getInstance();
        graphDayQueryManager = GraphDayQueryManager.getInstance();

        queryManager = QueryManagerX.getInstance();
    }

    /**
     * Adds a request's activities to the day's duration, points, steps and distance, then
     * recomputes calories from the new totals. hitGoal reflects the points before this batch, so
     * the timestamp is set at the activity whose running sum first reaches the goal, and only if
     * none is stored. Example: day at 80 points, goal 100, activities of 15 and 10 points give
     * running totals 95 then 105, so the second activity's end time is stored.
     */
    private void calculateAchievement(List<Activity> activities, ActivityDay activityDay, DistanceFactor distanceFactor, CalorieFactor calorieFactor) {
        Log.d(TAG, "calculateAchievement");

        int activitySeconds = 0;
        int activityPoints = 0;
        int activitySteps = 0;
        double activityDistance = 0;
        double userHeight = ProfileService.getInstance().getCurrentProfile().getHeight();
        int dayPoints = activityDay.getPoints();
        int goalPoints = activityDay.getGoal();
        boolean hitGoal = (dayPoints >= goalPoints);
        // Reset on every call so the flag describes only this request.
        goalHitInBatch = false;

        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            activitySeconds += (int) (activity.getEndTime() - activity.getStartTime());
            activityPoints += (int) activity.getPoint();
            activitySteps += activity.getBipedalCount();
            // Distance is summed in feet here and converted to miles once, when added to the day.
            activityDistance += AlgorithmUtil.calculateDistanceInFeetFromActivity(activity, userHeight, distanceFactor);
            if ((!hitGoal) && (activityPoints + activityDay.getPoints()) >= activityDay.getGoal() && 0 == activityDay.getHitGoalTimestamp()) {
                activityDay.setHitGoalTimestamp(activity.getEndTime());
                goalHitInBatch = true;
                Log.d(TAG, "set hit goal time stamp " + activity.getEndTime());
            }
        }

        Log.d(TAG, "Activities points: " + activityPoints + "\n" + "Activities seconds: " + activitySeconds + "\n" + "Activities steps: " + activitySteps);

        // Batch totals are added to the values already stored for the day, not assigned.
        activityDay.setDuration(activitySeconds + activityDay.getDuration());
        activityDay.setPoints(activityPoints + activityDay.getPoints());
        activityDay.setSteps(activitySteps + activityDay.getSteps());
        activityDay.setDistance(activityDay.getDistance() + UnitConverter.convertFeetToMile(activityDistance));

        // Runs after the totals are set, so calories are based on the updated day.
        AlgorithmUtil.calulateCalories(activityDay, calorieFactor);
    }

    /**
     * Loads the stored day for the request's date, or starts a new one whose goal comes from the
     * last settings. It then appends the request's sessions and adds its activity totals. The
     * timezone offset and triple-tap default are overwritten on every call, so the newest
     * request's values win.
     */
    private ActivityDay calculateActivityDay(ActivitySessionRequest request, DistanceFactor distanceFactor, CalorieFactor calorieFactor) {
        Log.d(TAG, "calculateActivityDay");

        ActivityDay activityDay;
        DayRange dayRange = request.dayRange;
        Settings settings = SettingsService.getInstance().getLastSettings();

        activityDay = activityDayQueryManager.findActivityDayByDay(dayRange.day);
        if (null == activityDay) {
            activityDay = new ActivityDay();
            activityDay.setDate(dayRange.day);
            activityDay.setGoal(settings.getActivityGoal());
            activityDay.setSessions(new ArrayList<>());
        }

        activityDay.setTimezoneOffset(dayRange.timezoneOffset);
        activityDay.setDefaultTripleTap(settings.getDefaultTripleTap());
        activityDay.getSessions().addAll(request.sessions);

        calculateAchievement(request.activities, activityDay, distanceFactor, calorieFactor);

        return activityDay;
    }

    /**
     * Loads or creates the graph day, buckets the request's activities into graph items and
     * appends only those at or after the last stored item's timestamp. request.graphItems is set
     * to exactly the appended items.
     */
    private GraphDay calculateGraphDay(GraphSessionRequest request) {
        Log.d(TAG, "calculateGraphDay");

        GraphDay graphDay;
        DayRange dayRange = request.dayRange;
        List<GraphItem> cutted_graph_items = new ArrayList<>();

        graphDay = graphDayQueryManager.findGraphDayByDate(dayRange.day);
        if (null == graphDay) {
            graphDay = new GraphDay();
            graphDay.setDate(dayRange.day);
            graphDay.setItems(new ArrayList<GraphItem>());
        }
        graphDay.setTimezoneOffset(dayRange.timezoneOffset);

        List<GraphItem> local_items = graphDay.getItems();
        List<GraphItem> remote_items = createGraphItemOfRange(request.dayRange, request.activities);

        int local_size = local_items.size();
        // With no stored items the whole remote list becomes the day's list.
        if (local_size == 0) {
            cutted_graph_items = remote_items;
            graphDay.setItems(remote_items);
        } else {
            // The last stored item is taken as the latest, so stored items are expected in
            // timestamp order.
            int last_timestamp = local_items.get(local_size - 1).getTimestamp();
            cutted_graph_items = cutGraphList(last_timestamp, remote_items);
            graphDay.getItems().addAll(cutted_graph_items);
        }
        request.graphItems = cutted_graph_items;

        return graphDay;
    }

    /**
     * Loads or creates the sleep day and stamps each new session with the request's sync start
     * time. It adds the summed awake, light, deep and total sleep durations to the stored ones,
     * then appends the sessions. Example: stored deep sleep 3600 plus sessions of 1200 and 600
     * gives 5400.
     */
    private SleepDay calculateSleepDay(SleepSessionRequest request) {
        Log.d(TAG, "calculateSleepDay");

        SleepDay sleepDay;
        DayRange dayRange = request.dayRange;
        Settings settings = SettingsService.getInstance().getLastSettings();
        sleepDay = sleepDayQueryManager.findSleepDayByDate(dayRange.day);
        if (null == sleepDay) {
            sleepDay = new SleepDay();
            sleepDay.setDate(dayRange.day);
            sleepDay.setGoal(settings.getSleepGoal());
            sleepDay.setSessions(new ArrayList<SleepSession>());
        }
        sleepDay.setTimezoneOffset(dayRange.timezoneOffset);
        // Like the timezone, taken from the current settings on every call, even for an existing
        // day.
        sleepDay.setAutosleepState(settings.isAutoSleepState());

        List<SleepSession> sleepDaySessions = sleepDay.getSessions();
        int awakeDuration = 0;
        int lightSleepDuration = 0;
        int deepSleepDuration = 0;
        int sleepDuration = 0;

        for (SleepSession session : request.sessions) {
            session.setSyncStartTime(request.syncStartTime);
            awakeDuration += session.getAwakeDuration();
            lightSleepDuration += session.getLightSleepDuration();
            deepSleepDuration += session.getDeepSleepSecs();
            sleepDuration += session.getSleepDuration();
        }

        sleepDay.setAwakeDuration(sleepDay.getAwakeDuration() + awakeDuration);
        sleepDay.setLightSleepDuration(sleepDay.getLightSleepDuration() + lightSleepDuration);
        sleepDay.setDeepSleepDuration(sleepDay.getDeepSleepDuration() + deepSleepDuration);
        sleepDay.setSleepDuration(sleepDay.getSleepDuration() + sleepDuration);
        sleepDaySessions.addAll(request.sessions);

        return sleepDay;
    }

    /**
     * The item's value is the bucket's points divided by the bucket length, so 450 points give
     * 0.5. The long time is narrowed to int for the timestamp.
     */
    private GraphItem createGraphItem(long create_time, float point) {
        GraphItem item = new GraphItem();
        item.setTimestamp((int) create_time);
        // 900 seconds = one quarter hour
        item.setValue(point / 900.0F);
        return item;
    }

    /**
     * Splits the day range into 900-second buckets from startTime and sums the points of
     * activities whose start falls in each bucket. Activities must be non-empty and sorted by
     * start time. Buckets ending before the first activity become zero items, and the loop stops
     * at the first bucket starting after the last activity's start. Example: startTime 0, first
     * activity at 2000: buckets 0 and 900 are zero, and bucket 1800 sums starts in [1800, 2700).
     */
    private List<GraphItem> createGraphItemOfRange(DayRange dayRange, List<Activity> activities) {
        List<GraphItem> temp_list = new ArrayList<>();

        for (long time = dayRange.startTime; time <= dayRange.endTime; time = time + 900L) {
            float sum = 0;
            long next_time = time + 900L;
            if (next_time < activities.get(0).getStartTime()) {
                temp_list.add(createGraphItem(time, 0));
                continue;
            }

            if (time > activities.get(activities.size() - 1).getStartTime()) {
                break;
            }

            for (Activity activity : activities) {
                if (activity.getStartTime() >= time && activity.getStartTime() < next_time) {
                    sum += activity.getPoint();
                } else if (activity.getStartTime() >= next_time) {
                    break;
                }
            }

            temp_list.add(createGraphItem(time, sum));
        }

        return temp_list;
    }

    /**
     * Returns the remote items from the first one whose timestamp is at or after last_timestamp,
     * so the item equal to it is kept. Example: last 1800 and remote 0, 900, 1800, 2700 give 1800
     * and 2700. If none qualifies the result is empty. The result is a subList view backed by
     * remote_items.
     */
    private List<GraphItem> cutGraphList(int last_timestamp, List<GraphItem> remote_items) {
        int index = 0;
        for (GraphItem item : remote_items) {
            if (item.getTimestamp() >= last_timestamp) {
                break;
            }
            index++;
        }
        return remote_items.subList(index, remote_items.size());
    }

    /**
     * Synchronizing on the class keeps two threads from each building an instance on first call.
     */
    public static HomeDataUploader getDefault() {
        synchronized (HomeDataUploader.class) {
            if (null == sDefaultInstance) {
                sDefaultInstance = new HomeDataUploader();
            }
            return sDefaultInstance;
        }
    }

    private List<GraphItem> mergeGraphList(List<GraphItem> local_items, List<GraphItem> remote_items) {
        List<GraphItem> temp_list = new ArrayList<>();
        int interval = 2020;

        for (GraphItem remote_item : remote_items) {
            long next_timestamp = remote_item.getTimestamp() + interval;
            if (next_timestamp < local_items.get(0).getTimestamp() ||
                    remote_item.getTimestamp() > local_items.get(local_items.size() - 1).getTimestamp()) {
                temp_list.add(remote_item);
                continue;
            }
            double sum = 0;

            for (GraphItem local_item : local_items) {
                if (local_item.getTimestamp() >= remote_item.getTimestamp() &&
                        local_item.getTimestamp() < next_timestamp) {
                    sum += local_item.getValue();
                } else if (local_item.getTimestamp() >= next_timestamp) {
                    break;
                }
            }

            sum += remote_item.getValue();
            remote_item.setValue(sum);
        }

        return temp_list;
    }

    private void saveRetryRequest(VolleyError error) {
        Log.d(TAG, "saveRetryRequest");
        ShineRequestError shineRequestError = (ShineRequestError) error;
        if (null != shineRequestError.failedPostRequest) {
            queryManager.save(shineRequestError.failedPostRequest);
        }
    }

    /**
     * Copies the day's goal, calories, distance, points and steps into the daily summary for that
     * date and saves it with its update flag cleared.
     */
    private void updateDailySummary(ActivityDay activityDay) {
        DailySummary summary = queryManager.findDailySummaryByDate(activityDay.getDate(), true);
        summary.setActivityGoal(activityDay.getGoal());
        summary.setCalories(activityDay.getCalories());
        summary.setDistance(activityDay.getDistance());
        summary.setPoints(activityDay.getPoints());
        summary.setSteps(activityDay.getSteps());
        summary.setUpdate(false);

        queryManager.save(summary);
    }

    /**
     * Records a hit-goal event only when the day's points reach its goal. If no timeline day
     * exists, one is created with the activity day's date and offset, and the event is added
     * whatever goalHitInBatch holds. The event carries the stored hit-goal time and the day's
     * total points.
     */
    private void updateTimelineDay(ActivityDay activityDay) {
        if (activityDay.getPoints() >= activityDay.getGoal()) {
            // The same date is passed as start and end to look up only this day; the first match
            // is used.
            List<TimelineDay> timelineDays = queryManager.findTimelineDay(activityDay.getDate(), activityDay.getDate());
            if (!CollectionUtils.isEmpty(timelineDays)) {
                // For an existing timeline day, the goal event is added only when the hit-goal time
                // was recorded in this batch.
                if (goalHitInBatch) {
                    TimelineDay timelineDay = timelineDays.get(0);
                    Log.d(TAG, "add notable timeline session");
                    TimelineSession timelineSession = new TimelineSession();
                    timelineSession.setTimestamp(activityDay.getHitGoalTimestamp());
                    timelineSession.setEventType(EventType.HIT_GOAL);
                    timelineSession.setPoint(activityDay.getPoints());
                    timelineSession.setTimelineDay(timelineDay);
                    queryManager.save(timelineSession);
                }
            } else {
                TimelineDay timelineDay = TimelineDay.createEmptyInstance();
                timelineDay.setDate(activityDay.getDate());
                timelineDay.setTimezoneOffset(activityDay.getTimezoneOffset());
                // The new day is saved before the session that refers to it.
                queryManager.save(timelineDay);
                Log.d(TAG, "add notable timeline session, timestamp " + activityDay.getHitGoalTimestamp() + " time zone offset " + activityDay.getTimezoneOffset());
                TimelineSession timelineSession = new TimelineSession();
                timelineSession.setTimestamp(activityDay.getHitGoalTimestamp());
                timelineSession.setEventType(EventType.HIT_GOAL);
                timelineSession.setPoint(activityDay.getPoints());
                timelineSession.setTimelineDay(timelineDay);
                queryManager.save(timelineSession);
            }
        }
    }

    /**
     * For each request with sessions, computes and saves the day and its sessions, builds the
     * request JSON and saves the request as pending for uploadActivitySessions. It then updates
     * the daily summary and timeline. The distance and calorie factors are read once for the whole
     * list.
     */
    public void saveActivityDay(List<ActivitySessionRequest> activitySessionRequestList) {
        Log.d(TAG, "save activity day");

        DistanceFactor distanceFactor = FactorManager.readDistanceFactorsFromPreferences();
        CalorieFactor calorieFactor = FactorManager.readCalorieFactorsFromPreferences();

        for (ActivitySessionRequest request : activitySessionRequestList) {
            // Requests without sessions are skipped entirely, leaving nothing pending for upload.
            if (CollectionUtils.isEmpty(request.sessions)) {
                continue;
            }

            ActivityDay activityDay = calculateActivityDay(request, distanceFactor, calorieFactor);

            activityDay.setUpdate(false);
            activityDayQueryManager.saveActivityDay(activityDay);
            activityDayQueryManager.saveActivitySessions(activityDay, request.sessions);

            request.buildJson();
            activityDayQueryManager.saveActivitySessionRequest(request);

            updateDailySummary(activityDay);
            // Must follow calculateActivityDay for this same request, since it reads the
            // goalHitInBatch flag set there.
            updateTimelineDay(activityDay);
        }
    }

    /**
     * Same flow for graph data. Requests with no activities are skipped, which also keeps
     * createGraphItemOfRange from reading the first element of an empty list.
     */
    public void saveGraphDay(List<GraphSessionRequest> graphSessionRequestList) {
        Log.d(TAG, "save graph day");

        for (GraphSessionRequest request : graphSessionRequestList) {
            if (CollectionUtils.isEmpty(request.activities)) {
                continue;
            }

            GraphDay graphDay = calculateGraphDay(request);

            graphDayQueryManager.saveGraphDay(graphDay);

            // Runs after calculateGraphDay has set request.graphItems to the newly appended items.
            request.buildJson();
            graphDayQueryManager.saveGraphSessionRequest(request);
        }
    }

    /**
     * For each request with sessions, saves the sleep day and its sessions and stores the request
     * as pending. It then copies the goal, deep sleep and total sleep into the daily summary for
     * that date.
     */
    public void saveSleepDay(List<SleepSessionRequest> sleepSessionRequestList) {
        Log.d(TAG, "save sleep day");

        for (SleepSessionRequest request : sleepSessionRequestList) {
            if (CollectionUtils.isEmpty(request.sessions)) {
                continue;
            }

            SleepDay sleepDay = calculateSleepDay(request);
            sleepDayQueryManager.saveSleepDay(sleepDay);
            sleepDayQueryManager.saveSleepSessions(sleepDay, request.sessions);

            request.buildJson();
            sleepDayQueryManager.saveSleepSessionRequest(request);

            DailySummary summary = queryManager.findDailySummaryByDate(sleepDay.getDate(), true);
            summary.setSleepGoal(sleepDay.getGoal());
            summary.setDeepSleepDuration(sleepDay.getDeepSleepDuration());
            summary.setSleepDuration(sleepDay.getSleepDuration());
            queryManager.save(summary);
        }
    }

    /**
     * Starts a batch upload: replaces the queue and the sent-timestamp list, loads every pending
     * activity request and sends only the head, leaving insertActivityDayListener to continue the
     * chain. With no pending requests it returns with an empty queue. The head is read with
     * element, not poll, so it stays queued while in flight and the single-request overload sees
     * the batch as busy.
     */
    public void uploadActivitySessions() {
        synchronized (lock) {
            Log.d(TAG, "upload activity sessions");

            activitySessionRequestQueue = new ConcurrentLinkedQueue<>();
            requestTimestamps = new ArrayList<>();
            List<ActivitySessionRequest> requests = activityDayQueryManager.findAllActivitySessionRequests();

            if (CollectionUtils.isEmpty(requests)) {
                Log.d(TAG, "no activity session request found");
                return;
            }

            for (ActivitySessionRequest request : requests) {
                Log.d(TAG, "Add activity session to queue, timestamp " + request.timestamp);
                activitySessionRequestQueue.offer(request);
            }

            if (!activitySessionRequestQueue.isEmpty()) {
                ActivitySessionRequest request = activitySessionRequestQueue.element();
                if (null != request) {
                    // Recorded so that a later queued request with the same timestamp is dropped
                    // instead of sent.
                    requestTimestamps.add(request.timestamp);
                    APIClientX.StoryAPI.batchInsertActivityDay(request, insertActivityDayListener);
                }
            }
        }
    }

    /**
     * Sends one request outside the batch, but only when no batch queue holds requests. Otherwise
     * the listener's error callback is called with a null error and nothing is sent. It does not
     * take the lock.
     */
    public void uploadActivitySessions(ActivitySessionRequest request, RequestListener<ActivityDayRequest> listener) {
        if (activitySessionRequestQueue != null && activitySessionRequestQueue.size() != 0) {
            listener.onErrorResponse(null);
            return;
        }
        APIClientX.StoryAPI.batchInsertActivityDay(request, listener);
    }


    /**
     * Same batch pattern for graph requests, without the duplicate-timestamp check;
     * insertGraphDayListener sends the rest.
     */
    public void uploadGraphSessions() {
        synchronized (lock) {
            graphSessionRequestQueue = new ConcurrentLinkedQueue<>();
            List<GraphSessionRequest> requests = graphDayQueryManager.findAllGraphSessionRequests();

            if (CollectionUtils.isEmpty(requests)) {
                Log.d(TAG, "no graph sessions found");
                return;
            }

            for (GraphSessionRequest request : requests) {
                Log.d(TAG, "Add graph session to queue, timestamp " + request.timestamp);
                graphSessionRequestQueue.offer(request);
            }

            if (!graphSessionRequestQueue.isEmpty()) {
                GraphSessionRequest request = graphSessionRequestQueue.element();
                if (null != request) {
                    APIClientX.StoryAPI.batchInsertGraphDay(request, insertGraphDayListener);
                }
            }
        }
    }

    /**
     * Same batch pattern for sleep requests; insertSleepDayListener sends the rest.
     */
    public void uploadSleepSessions() {
        synchronized (lock) {
            Log.d(TAG, "upload sleep session");

            sleepSessionRequestQueue = new ConcurrentLinkedQueue<>();
            List<SleepSessionRequest> requests = sleepDayQueryManager.findAllSleepSessionRequests();

            if (CollectionUtils.isEmpty(requests)) {
                Log.d(TAG, "no sleep session request found");
                return;
            }

            for (SleepSessionRequest request : requests) {
                Log.d(TAG, "Add sleep session to queue, timestamp " + request.timestamp);
                sleepSessionRequestQueue.offer(request);
            }

            if (!sleepSessionRequestQueue.isEmpty()) {
                SleepSessionRequest request = sleepSessionRequestQueue.element();
                if (null != request) {
                    APIClientX.StoryAPI.batchInsertSleepDay(request, insertSleepDayListener);
                }
            }
        }
    }

    /**
     * Like the activity overload: reports an error with null while a sleep batch is queued,
     * otherwise sends the request directly.
     */
    public void uploadSleepSessions(SleepSessionRequest request, RequestListener<SleepDayRequest> listener) {
        if (sleepSessionRequestQueue != null && sleepSessionRequestQueue.size() != 0) {
            listener.onErrorResponse(null);
            return;
        }
        APIClientX.StoryAPI.batchInsertSleepDay(request, listener);
    }


    /**
     * Drives the activity batch. Each success removes the sent request from the queue and the
     * database, skips and deletes queued requests already sent in this batch, and sends the next
     * one.
     */
    private RequestListener<ActivityDayRequest> insertActivityDayListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onResponse(ActivityDayRequest response) {
            Log.d(TAG, "insertActivityDayListener onResponse ");
            // The head is the request just acknowledged; its stored copy is deleted by its
            // timestamp.
            activityDayQueryManager.deleteActivitySessionRequest(activitySessionRequestQueue.poll().timestamp);

            if (!activitySessionRequestQueue.isEmpty()) {
                ActivitySessionRequest request = activitySessionRequestQueue.element();
                // Loops because several queued entries in a row may share sent timestamps; request
                // becomes null when the queue runs out.
                while (null != request && requestTimestamps.contains(request.getTimestamp())) {
                    Log.d(TAG, "duplicate session, should not send to server");
                    activityDayQueryManager.deleteActivitySessionRequest(activitySessionRequestQueue.poll().timestamp);
                    request = null;
                    if (!activitySessionRequestQueue.isEmpty()) {
                        request = activitySessionRequestQueue.element();
                    }
                }
                if (null != request) {
                    requestTimestamps.add(request.timestamp);
                    APIClientX.StoryAPI.batchInsertActivityDay(request, insertActivityDayListener);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Clearing stops the chain and frees the single-request overload. The stored requests
            // are not deleted, so the next batch call reloads them.
            activitySessionRequestQueue.clear();
        }
    };

    /**
     * Sleep chain: each success deletes the acknowledged request by timestamp and sends the next
     * queued one.
     */
    private RequestListener<SleepDayRequest> insertSleepDayListener = new RequestListener<SleepDayRequest>() {
        @Override
        public void onResponse(SleepDayRequest response) {
            Log.d(TAG, "insertSleepDayListener onResponse");
            sleepDayQueryManager.deleteSleepSessionRequest(sleepSessionRequestQueue.poll().timestamp);

            if (!sleepSessionRequestQueue.isEmpty()) {
                SleepSessionRequest request = sleepSessionRequestQueue.element();
                if (null != request) {
                    APIClientX.StoryAPI.batchInsertSleepDay(request, insertSleepDayListener);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Stops the chain; unsent requests stay stored for the next batch call.
            sleepSessionRequestQueue.clear();
        }
    };

    /**
     * Graph chain, working like the sleep listener: delete the acknowledged request, then send the
     * next.
     */
    private RequestListener<GraphDayRequest> insertGraphDayListener = new RequestListener<GraphDayRequest>() {
        @Override
        public void onResponse(GraphDayRequest response) {
            Log.d(TAG, "insertGraphDayListener onResponse");
            graphDayQueryManager.deleteGraphSessionRequest(graphSessionRequestQueue.poll().timestamp);

            if (!graphSessionRequestQueue.isEmpty()) {
                GraphSessionRequest request = graphSessionRequestQueue.element();
                if (null != request) {
                    APIClientX.StoryAPI.batchInsertGraphDay(request, insertGraphDayListener);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Stops the graph chain; unsent requests stay stored and are reloaded by the next
            // uploadGraphSessions.
            graphSessionRequestQueue.clear();
        }
    };
}
