/*
 * Uploads locally stored goals, raw activity data and timeline items to the server, one kind of
 * sync at a time. Callers queue a request type through addDataSyncRequest, and a single-threaded
 * scheduler runs requestConsumer one second later. requestConsumer takes one type and starts the
 * matching sync. Each sync works through its items one upload at a time, moving on from the
 * request listener or from an AsyncTask that first writes the server result locally. Every sync
 * path ends by scheduling requestConsumer again, so request types are handled one after another
 * until the queue is empty and isRunning drops back to false.
 */
package com.obladex.prometheus.loadingmodules;

import android.os.AsyncTask;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.BookmarkData;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.RawActivity;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.request.ActivityRequest;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.TimeLineItemRequest;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.utils.QueryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class DataSynchronizer {

    /**
     * Delay in milliseconds before each run of requestConsumer, so each sync request starts at
     * least one second after the previous one finished.
     */
    private static final int DELAY_TIME = 1000;

    private static DataSynchronizer sharedInstance;
    /**
     * Single worker thread where requestConsumer and the sync entry points it calls run. Later
     * upload steps continue on listener and AsyncTask threads, which is why the queues below are
     * concurrent.
     */
    private final ScheduledExecutorService scheduler;
    private ActivityService activityService;
    private QueryManager queryManager;
    /**
     * Goal windows still to upload in the current raw-data sync; uploadRawDataToServer takes one
     * per call.
     */
    private Queue<ActivitySyncedGroup> rawDataSyncingQueue;
    /**
     * Goals still to upload in the current goal sync, drained one per listener callback.
     */
    private Queue<Goal> goalSyncingQueue;


    /**
     * Request types accepted by addDataSyncRequest and dispatched by requestConsumer.
     */
    public static final int DATA_SYNC_REQUEST_GOAL = 1;
    public static final int DATA_SYNC_REQUEST_RAW_DATA = 2;
    public static final int DATA_SYNC_REQUEST_TIMELINE = 3;

    /**
     * Pending request types in arrival order; duplicates are kept, so adding the same type twice
     * runs that sync twice.
     */
    private Queue<Integer> requestCacheQueue;
    /**
     * True while a consumer run is scheduled or a sync is in progress; compareAndSet keeps a
     * second consumer chain from being scheduled.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Handles one queued request per run; the sync it starts reschedules this runnable when it is
     * done.
     */
    private Runnable requestConsumer = new Runnable() {
        @Override
        public void run() {
            Integer type = requestCacheQueue.poll();
            if (type == null) {
                Log.d(TAG, "No sync request in Queue, stop");
                isRunning.set(false);
                // The queue is checked again after the flag is cleared: a request added between
                // the poll and set(false) saw isRunning still true and did not schedule, so
                // without this check it would wait until the next add.
                if (!requestCacheQueue.isEmpty() && isRunning.compareAndSet(false, true)) {
                    scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
                }
                return;
            }
            Log.d(TAG, "Get food to consume, type :" + type);
            switch (type) {
                case DATA_SYNC_REQUEST_GOAL:
                    syncGoals();
                    break;
                case DATA_SYNC_REQUEST_RAW_DATA:
                    syncRawData();
                    break;
                case DATA_SYNC_REQUEST_TIMELINE:
                    syncTimelineData();
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * Raw-data upload results; both branches continue with the next queued goal window.
     */
    private RequestListener<ActivityRequest> uploadActivityListener;
    private final RequestListener<TimeLineItemRequest> timeLineItemCreateListener;

    private static final String TAG = "DataSynchronizer";
    private DataSynchronizer() {
        uploadActivityListener = new RequestListener<ActivityRequest>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ShineRequestError requestError = (ShineRequestError)error;
                Log.d(TAG, "Sync raw data: upload raw data failed:" + requestError.customData);
                // A duplicate upload carries its range in customData as "start-end", e.g.
                // "1000-2000". That range is treated as uploaded, so the local rows are marked and
                // cleared instead of being sent again.
                if("Duplicate request".equals(requestError.debugMsg)){
                    String[] splitMsg = requestError.customData.split("-");
                    long startTime = Long.parseLong(splitMsg[0]);
                    long endTime = Long.parseLong(splitMsg[1]);
                    handleAfterUploadRawData(startTime, endTime);
                }

                // Runs on the listener's thread whatever the error, so a failed group is dropped
                // from this sync rather than retried.
                uploadRawDataToServer();
            }

            @Override
            public void onResponse(ActivityRequest response) {
                Log.d(TAG, "Sync raw data: upload raw data success:" + response.startTime);
                // Local cleanup runs on a pool thread; the next upload starts from its
                // onPostExecute.
                ActivitySyncFinishedTask task = new ActivitySyncFinishedTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
            }
        };
        // One upload covers all pending timeline items, so either outcome ends the timeline sync
        // by rescheduling the consumer; on success this happens after the results are saved.
        timeLineItemCreateListener = new RequestListener<TimeLineItemRequest>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Sync raw data: upload timeline failed.");
                scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onResponse(TimeLineItemRequest response) {
                TimelineSyncFinishedTask task  = new TimelineSyncFinishedTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
            }
        };

        activityService = ActivityService.getInstance();
        queryManager = QueryManager.getInstance();
        rawDataSyncingQueue = new ConcurrentLinkedQueue<ActivitySyncedGroup>();
        goalSyncingQueue = new ConcurrentLinkedQueue<Goal>();
        requestCacheQueue = new ConcurrentLinkedQueue<Integer>();
        scheduler = Executors.newSingleThreadScheduledExecutor();



    }

    /**
     * Groups activities by the goal whose time window contains each activity's start, keyed by
     * goal start time. The last window found is cached in startEdge/endEdge, so activities in the
     * same window skip the goal lookup. E.g. with goal A spanning 1000..2000, activities at 1500
     * and 1800 cost one lookup and one at 2500 triggers a new lookup. Activities with no goal, or
     * whose goal has no server id, are left out.
     */
    private List<ActivitySyncedGroup> buildActivitySyncedGroups(List<Activity> activities) {
        LongSparseArray<ActivitySyncedGroup> activitySyncedGroupArray = new LongSparseArray<ActivitySyncedGroup>();
        Goal goal = null;
        // The initial window 0..0 forces a lookup for the first activity with a positive start
        // time.
        long startEdge = 0L;
        long endEdge = 0L;
        for(Activity activity : activities){
            long startTimestampForActivity = activity.getStartTime();
            if( startTimestampForActivity < startEdge || startTimestampForActivity > endEdge){
                goal = GoalCalculationManager.getDefault().getDisplayGoal(startTimestampForActivity, false, false);

                if(goal == null || StringUtils.isBlank(goal.getServerId())){
                    // raw data activity are not related to a goal, skip
                    continue;
                }
                startEdge = goal.getStartTime();
                endEdge = goal.getEndTime();
            }
            Long startTimeKey = goal.getStartTime();

            if(activitySyncedGroupArray.get(startTimeKey) == null){
                activitySyncedGroupArray.put(startTimeKey, new ActivitySyncedGroup(goal));
            }

            ActivitySyncedGroup group = activitySyncedGroupArray.get(startTimeKey);
            group.activities.add(activity);
        }

        List<ActivitySyncedGroup> activitySyncedGroupList = new ArrayList<ActivitySyncedGroup>();
        ActivitySyncedGroup activitySyncedGroup;
        // LongSparseArray keeps its keys sorted, so groups come out in ascending goal start time
        // and are uploaded oldest first.
        for( int i = 0; i < activitySyncedGroupArray.size(); i++){
            activitySyncedGroup = activitySyncedGroupArray.valueAt( i );
            goal = activitySyncedGroup.goal;
            if(StringUtils.isNotBlank(goal.getServerId())){
                // Each output group also gets the bookmarks and tag events stored inside its
                // goal's window, which are sent together with the activities.
                ActivitySyncedGroup group = new ActivitySyncedGroup(goal);
                group.activities = activitySyncedGroup.activities;
                group.bookmarks = activityService.findBookmarks(goal.getStartTime(), goal.getEndTime());
                group.tagEvents = activityService.findTagEvents(goal.getStartTime(), goal.getEndTime()) ;
                activitySyncedGroupList.add(group);
            }
        }
        return activitySyncedGroupList;
    }

    /**
     * Called once the server holds a window's raw data: activities in the range are marked
     * uploaded, and the bookmarks and tag events sent with them are deleted.
     */
    private void handleAfterUploadRawData(long startTimeStamp, long endTimeStamp) {
        // mark raw data between as uploaded
        activityService.updateActivitiesUploadStatusBetween(startTimeStamp, endTimeStamp);
        // delete bookmarks between
        activityService.deleteBookmarksBetween(startTimeStamp, endTimeStamp);
        // delete tag events between
        activityService.deleteTagEventsBetween(startTimeStamp, endTimeStamp);

    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still get
     * the same object.
     */
    public static DataSynchronizer sharedInstance() {
        synchronized (DataSynchronizer.class) {
            if (sharedInstance == null) {
                sharedInstance = new DataSynchronizer();
            }
            return sharedInstance;
        }
    }

    /**
     * Applies a goal upload result to the local copy. On 200 the goal is saved with the server id
     * and update time and is no longer flagged. On 210 the server's version wins: any row with the
     * goal's local id is deleted, values are copied from the server goal and the progress JSON is
     * rebuilt before saving. Other codes leave the local goal unchanged.
     */
    private void syncGoalSuccess(GoalRequest request) {
        Goal goal = request.originalGoal;
        if (request.getStatusCode() == 200) {
            goal.setNeedUpdate(false);
            goal.setServerId(request.goal.getServerId());
            goal.setUpdatedAt(request.goal.getUpdatedAt());
            queryManager.updateLocalGoal(goal);
        } else if(request.getStatusCode() == 210){
            if(StringUtils.isNotBlank(goal.getLocalId())){
                queryManager.deleteGoalByLocalId(goal.getLocalId());
            }
            goal.setNeedUpdate(false);
            goal.updateGoalValuesFromGoal(request.goal);
            goal.forceToRefreshProgressJson();
            queryManager.updateLocalGoal(goal);
        }
    }

    /**
     * Either outcome moves on to the next queued goal, so a failed goal is dropped from this sync.
     */
    private final RequestListener<GoalRequest> uploadGoalListener = new RequestListener<GoalRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "Sync goal: failed upload goal " + ((ShineRequestError) error).customData);
            uploadGoalToServer();
        }

        @Override
        public void onResponse(GoalRequest response) {
            Log.d(TAG, "Sync goal: finish upload goal " +response.originalGoal.getStartTime());
            GoalSyncFinishedTask task  = new GoalSyncFinishedTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
        }
    };

    //region GoalDataSynchronizer

    // Sync goals to server
    private void syncGoals() {
        Log.d(TAG, "Start sync goals");
        List<Goal> goals = queryManager.searchAllGoalsNeedSynced(true);
        for (Goal goal : goals) {
            goal.buildObjectFields();
            goalSyncingQueue.offer(goal);
        }

        if (!goalSyncingQueue.isEmpty()) {
            Log.d(TAG, String.format("Sync Goal: %d goals need to be uploaded", goalSyncingQueue.size()));
            uploadGoalToServer();
        } else {
            Log.d(TAG, "Stop sync goals: No goals need to upload");
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }



    /**
     * Runs syncGoalSuccess off the main thread, then uploads the next goal from that same
     * background thread.
     */
    public class GoalSyncFinishedTask extends AsyncTask<GoalRequest, Void, Void>{
        @Override
        protected Void doInBackground(GoalRequest... params) {
            GoalRequest request = params[0];
            syncGoalSuccess(request);
            uploadGoalToServer();
            return null;
        }
    }

    /**
     * Uploads the head of goalSyncingQueue. When the queue is empty the goal sync is over and the
     * consumer is scheduled for the next request.
     */
    private void uploadGoalToServer() {
        Goal goal = goalSyncingQueue.poll();
        if (goal != null) {
            Log.d(TAG, "Sync goals: uploading goal " + goal.getStartTime());
            APIClient.DataAPI.uploadGoal(goal, uploadGoalListener);

        } else {
            Log.d(TAG, "Stop sync goals: Finish sync goals");
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }
    //endregion

    //region RawDataSynchronizer

    private void syncRawData() {

        Log.d(TAG, "Start sync raw data");
        // group data by goal
        List<Activity> activityList = activityService.findActivitiesUnUploaded();
        // Only activities not yet uploaded are fetched; an empty result ends this sync at once.
        if(activityList.size() == 0){
            Log.d(TAG, "Stop sync raw data: Nothing need to upload");
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        } else{
            List<ActivitySyncedGroup> activitySyncedGroups = buildActivitySyncedGroups(activityList);
            for(ActivitySyncedGroup group : activitySyncedGroups){
                rawDataSyncingQueue.offer(group);
            }
            Log.d(TAG, String.format("Sync raw data: %d days raw data need to be uploaded", activitySyncedGroups.size()));
            uploadRawDataToServer();
        }
    }

    /**
     * Uploads one goal window per call. The error listener or ActivitySyncFinishedTask calls back
     * here, so the queue drains one request at a time.
     */
    private void uploadRawDataToServer() {
        ActivitySyncedGroup group = rawDataSyncingQueue.poll();
        if(group != null) {
            Goal goal = group.goal;
            long startTimeStamp = goal.getStartTime();
            long endTimeStamp = goal.getEndTime();
            Log.d(TAG, "Sync raw data: upload raw data of goal:" + goal.getStartTime());
            List<Activity> activityList = group.activities;
            // Offset of the first activity from the goal start, divided by 60 with integer
            // division: goal start 1000 and first activity 1300 give 300, then 5. A group always
            // holds at least one activity, because groups are only created when an activity is
            // added.
            int offset = (int) (activityList.get(0).getStartTime() - startTimeStamp);
            offset = offset / 60;
            RawActivity rawActivity = new RawActivity(startTimeStamp, offset, activityList, group.bookmarks, group.tagEvents);
            Log.d(TAG, "Sync raw data: uploading raw data:" + startTimeStamp);
            APIClient.DataAPI.uploadRawData(offset, rawActivity, startTimeStamp, endTimeStamp, goal.getServerId(), uploadActivityListener);
        } else{
            Log.d(TAG, "Stop sync raw data: Finish sync raw data, and delete useless raw data");
            // Cleanup runs only after the last group, once every upload result has been applied.
            activityService.deleteUselessActivities();
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the local cleanup for the uploaded range in the background; onPostExecute then chains
     * the next upload.
     */
    public class ActivitySyncFinishedTask extends AsyncTask<ActivityRequest, Void, String> {

        @Override
        protected String doInBackground(ActivityRequest... params) {
            ActivityRequest request = params[0];
            long startTimeStamp = request.startTime;
            long endTimeStamp = request.endTime;
            handleAfterUploadRawData(startTimeStamp, endTimeStamp);
            return String.valueOf(startTimeStamp);
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, "Sync raw data: Finish update raw data of day " + s);
            super.onPostExecute(s);
            uploadRawDataToServer();
        }
    }
    //endregion

//region TimeLineDataSynchronizer

    private void syncTimelineData() {
        Log.d(TAG, "Start sync timeline data");
        // Unlike goals and raw data, all pending timeline items go in a single request.
        List<TimeLineItem> timelines = TimeLineItemService.getInstance().queryUnUploadedTimelines();
        int size = timelines.size();
        if(size == 0){
            Log.d(TAG, "Stop sync timeline: Nothing need to upload");
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
            return;
        }
        Log.d(TAG, "Sync raw data: uploading timelines:" + size);
        TimeLineItemService.getInstance().uploadTimelineItemsToServer(timelines, timeLineItemCreateListener);
    }

    /**
     * Writes the server's reply into the local timeline. On 200 each returned item is created or
     * updated; on 210 the server version is forced onto the client copy; other codes change
     * nothing. The consumer is rescheduled afterwards in every case.
     */
    public class TimelineSyncFinishedTask extends AsyncTask<TimeLineItemRequest, Void, Void>{
        @Override
        protected Void doInBackground(TimeLineItemRequest... params) {
            TimeLineItemRequest timeLineItemRequest = params[0];
            int statusCode = timeLineItemRequest.getStatusCode();
            Log.d(TAG, "Sync raw data: upload timeline success");
            if(statusCode == 200){
                for(TimeLineItem timeLineItem : timeLineItemRequest.timeLineItems){
                    queryManager.createNewOrUpdateExistingTimelineItemByServerItem(timeLineItem);
                }
            } else if(statusCode == 210){
                for(TimeLineItem timeLineItem : timeLineItemRequest.timeLineItems){
                    queryManager.forceClientUpdateTimelineItem(timeLineItem);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

//endregion

//region DataSyncRequestHandler

    public void addDataSyncRequest(int dataSyncDataType){
        // Queues a request type. Only the caller that flips isRunning from false to true schedules
        // the consumer, so requests added while a sync runs wait in the queue.
        Log.d(TAG, "A sync request is added into Queue, Type : " + dataSyncDataType);
        requestCacheQueue.add(dataSyncDataType);
        if(isRunning.compareAndSet(false, true)){
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only clears the flag. Tasks already scheduled and uploads in flight still run, and the next
     * addDataSyncRequest schedules the consumer again.
     */
    public void stopSendingRequest(){
        if(isRunning.get()){
            isRunning.set(false);
            Log.d(TAG, "Synchronizer is stop ");
        }
    }
//endregion


    public static class ActivitySyncedGroup {
        /**
         * One goal window's payload: its activities plus the bookmarks and tag events stored in
         * that window.
         */
        public List<Activity> activities;
        public List<BookmarkData> bookmarks;
        public List<TagEvent> tagEvents;
        public Goal goal = null;

        /**
         * Starts with empty lists so activities can be added right away.
         */
        public ActivitySyncedGroup(Goal goal){
            activities = new ArrayList<Activity>();
            bookmarks = new ArrayList<BookmarkData>();
            tagEvents = new ArrayList<TagEvent>();
            this.goal = goal;
        }

    }
}
