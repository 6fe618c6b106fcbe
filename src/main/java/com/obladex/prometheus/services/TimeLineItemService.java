/*
 * Keeps locally stored timeline items in step with the server and works out timezone offsets for
 * them. The synchronized single-argument upload starts a batch create only while isRequestRunning
 * is false. Its listener hands the server's items to a background AsyncTask, which writes them
 * into the local store and clears the flag only afterwards. Retagging an active session
 * recalculates points and calories and adjusts the goal's progress. It then either returns the
 * change to the caller or sends item and goal updates, whose two listeners count completions
 * before posting one ChangedActivityTagged on the bus. Offsets come from scanning time-travel
 * items sorted by timestamp.
 */
package com.obladex.prometheus.services;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.SessionChange;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelineItemTimezoneData;
import com.obladex.prometheus.models.ui.ChangedActivityTagged;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.TimeLineItemRequest;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class TimeLineItemService {

    final static int TIMELINEITEM_LOAD_STATUS_LOADING = 1;
    final static int TIMELINEITEM_LOAD_STATUS_FAILED = 2;
    final static int TIMELINEITEM_LOAD_STATUS_SUCCESS = 3;

    private static final String TAG = "TimeLineItemService";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile TimeLineItemService service;

    private final QueryManager queryManager;

    /**
     * Set when a batch create request is sent. Cleared on error, on a status other than 200 or
     * 210, or in the update task's onPostExecute, so a new batch cannot start while the previous
     * server items are still being written locally.
     */
    private AtomicBoolean isRequestRunning = new AtomicBoolean(false);
    private final RequestListener<TimeLineItemRequest> timeLineItemCreateListener = new RequestListener<TimeLineItemRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            isRequestRunning.set(false);
            Log.w(TAG, "timeLineItemCreateListener:send timeline item to server failed", PrometheusUtils.parsingVolleyError(error));
        }

        @Override
        public void onResponse(TimeLineItemRequest response) {
            int statusCode = response.getStatusCode();
            // Status 200 merges each returned item through
            // createNewOrUpdateExistingTimelineItemByServerItem, and 210 applies
            // forceClientUpdateTimelineItem to each. Both run on the thread pool so the database
            // work stays off the main thread.
            if (statusCode == 200) {
                /**
                 * update local time line item using server items
                 */
                UpdateServerItemsToLocalForCreateTask task = new UpdateServerItemsToLocalForCreateTask(response.timeLineItems);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else if (statusCode == 210) {
                ForceUpdateServerItemsToLocalForCreateTask task = new ForceUpdateServerItemsToLocalForCreateTask(response.timeLineItems);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                isRequestRunning.set(false);
            }
        }
    };

    /**
     * Counts finished requests started by updateToRemote, whether they succeeded or failed. It is
     * reset to 0 there and again after each post.
     */
    private AtomicInteger updateActivityTaggedStatus = new AtomicInteger();
    /**
     * Result filled in by both update listeners. It is shared state, replaced by a new object on
     * every updateToRemote call.
     */
    private ChangedActivityTagged changedActivityTagged;

    private RequestListener<TimeLineItemRequest> updateTimelineItemListener = new RequestListener<TimeLineItemRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed item update still counts as finished, so the post waits on the goal request
            // alone.
            updateActvityTaggedChangingStatus();
        }

        @Override
        public void onResponse(TimeLineItemRequest response) {
            int statusCode = response.getStatusCode();
            TimeLineItem originalData = response.originalData;
            // On 200 the local copy keeps its own fields and takes only the server id and update
            // time. On 210 it takes the server's values. Either way the data field is converted
            // and rebuilt to JSON before the row is saved.
            if (statusCode == 200) {
                originalData.setServerId(response.timeLineItem.getServerId());
                originalData.setUpdatedAt(response.timeLineItem.getUpdatedAt());
                originalData.convertDataField();
                originalData.buildDataToJson();
                queryManager.save(originalData);
                changedActivityTagged.setActivityTagged(originalData);
            } else if (statusCode == 210) {
                originalData.updateInfoFromItem(response.timeLineItem);
                originalData.convertDataField();
                originalData.buildDataToJson();
                queryManager.save(originalData);
                changedActivityTagged.setActivityTagged(originalData);
            }
            updateActvityTaggedChangingStatus();
        }
    };

    private RequestListener<GoalRequest> syncGoalListener = new RequestListener<GoalRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            updateActvityTaggedChangingStatus();
        }

        @Override
        public void onResponse(GoalRequest response) {
            Goal originalGoal = response.originalGoal;
            // On 200 the goal is marked as no longer needing an update and takes the server id and
            // update time. On 210 any row under the local id is deleted, then the goal takes the
            // server values and its progress JSON is refreshed before it is stored.
            if (response.getStatusCode() == 200) {
                originalGoal.setNeedUpdate(false);
                originalGoal.setServerId(response.goal.getServerId());
                originalGoal.setUpdatedAt(response.goal.getUpdatedAt());
                queryManager.updateLocalGoal(originalGoal);
                changedActivityTagged.setGoal(originalGoal);
            } else if (response.getStatusCode() == 210) {
                if (StringUtils.isNotBlank(originalGoal.getLocalId())) {
                    queryManager.deleteGoalByLocalId(originalGoal.getLocalId());
                }
                originalGoal.setNeedUpdate(false);
                originalGoal.updateGoalValuesFromGoal(response.goal);
                originalGoal.forceToRefreshProgressJson();
                queryManager.updateLocalGoal(originalGoal);
                changedActivityTagged.setGoal(originalGoal);
            }
            updateActvityTaggedChangingStatus();
        }
    };

    // Posts the result once both the timeline item and the goal requests have finished
    private void updateActvityTaggedChangingStatus() {
        // Both update listeners call this after success or error, and the second call reaches 2,
        // resets the count and posts the result. When updateToRemote sends no goal, only one call
        // arrives and the count stays at 1.
        int status = updateActivityTaggedStatus.incrementAndGet();
        if (status == 2) {
            updateActivityTaggedStatus.set(0);
            PrometheusBus.main.post(changedActivityTagged);
        }
    }

    private TimeLineItemService() {
        queryManager = QueryManager.getInstance();
    }

    public static TimeLineItemService getInstance() {

        if (service == null) {
            synchronized(TimeLineItemService.class) {
                if (service == null) {
                    service = new TimeLineItemService();
                }
            }
        }
        return service;
    }

    /**
     * Only an active-session item with data and a current profile is changed; any other input
     * gives an empty ChangedActivityTagged. The method returns null when requests were sent,
     * because the result then arrives on the bus. It returns a filled result, with nothing sent,
     * when the points dropped.
     */
    public ChangedActivityTagged changeActivityTagged(TimeLineItem item, int newType, long newTimestamp, double amount, Goal goal) {
        ChangedActivityTagged changedActivityTagged = null;
        Profile profile = ProfileService.getInstance().getCurrentProfile();
        if (item != null && item.getItemType() == TimelineItemTypeOptions.SESSION_ACTIVE && item.getData() != null && profile != null) {
            TimeLineData data = (TimeLineData) item.getData();
            int oldPoint = data.getPoint();
            CalorieFactor activityPointFactor = FactorManager.readCalorieFactorsFromPreferences();
            // Must run before the setters below, because it snapshots the old type, timestamp and
            // duration into the session history.
            addSessionChange(item);

            int newPoint = 0;
            // Only the start time moved, so points, calories and the goal stay as they are and
            // only the item is sent. Durations are compared as doubles with ==.
            if (data.getDuration() == amount && data.getActivityType() == newType && item.getTimestamp() != newTimestamp) {
                item.setTimestamp(newTimestamp);
                data.setTimestamp(newTimestamp);
                item.setData(data);
                updateToRemote(item, null);
                return changedActivityTagged;
            } else {
                // Same activity type uses the duration-only formula. A new type with a new
                // duration uses the combined formula. A new type with the same duration rescales
                // by type alone.
                if (data.getActivityType() == newType) {
                    newPoint = AlgorithmUtil.calculateOnlyDurationChangedAcitvityTaggedPoint(item, amount);
                } else if (data.getDuration() != amount) {
                    newPoint = AlgorithmUtil.calculateDurationChangedAcitvityTaggedPoint(item, newType, amount);
                } else {
                    newPoint = AlgorithmUtil.calculateAcitivtyTaggedPoint(data, newType);
                }
            }
            double newCalories = AlgorithmUtil.scaledAreeFromPoint(newPoint, profile.getWeightInKilogram(), activityPointFactor);
            data.setPoint(newPoint);
            data.setCalories(newCalories);
            data.setActivityType(newType);
            data.setDuration(amount);
            data.setTimestamp(newTimestamp);
            item.setData(data);
            item.setTimestamp(newTimestamp);

            // Swaps the session's old points for the new ones in the goal total. For example, a
            // goal at 500 points with a session going from 120 to 90 becomes 90 + 500 - 120 = 470.
            int newGoalPoint = newPoint + goal.getProgressData().getPoints() - oldPoint;
            goal.getProgressData().setPoints(newGoalPoint);
            goal.setCalorie(null);
            GoalUtil.getCalories(goal);

            // A drop in points is handed back to the caller without any request. A rise or no
            // change sends both item and goal, and the result comes later through the bus.
            if (newPoint - oldPoint < 0) {
                changedActivityTagged = new ChangedActivityTagged();
                changedActivityTagged.setActivityTagged(item);
                changedActivityTagged.setGoal(goal);
            } else {
                updateToRemote(item, goal);
            }
        } else {
            changedActivityTagged = new ChangedActivityTagged();
        }
        return changedActivityTagged;
    }

    /**
     * Appends one snapshot of the current type, timestamp and duration on each call, creating and
     * attaching the list when the data has none.
     */
    private void addSessionChange(TimeLineItem item) {
        TimeLineData data = (TimeLineData) item.getData();
        List<SessionChange> list = data.getSessionChanges();
        if (list == null) {
            list = new ArrayList<>();
            data.setSessionChanges(list);
        }
        SessionChange sessionChange = new SessionChange();
        sessionChange.setActivityType(data.getActivityType());
        sessionChange.setTimestamp(item.getTimestamp());
        sessionChange.setDuration(data.getDuration());
        list.add(sessionChange);
    }

    /**
     * Used for status 210: each server item is force-written over the local copy, then the upload
     * flag is cleared on the main thread.
     */
    private class ForceUpdateServerItemsToLocalForCreateTask extends AsyncTask<Void, Void, Void> {
        private List<TimeLineItem> timeLineItems;

        public ForceUpdateServerItemsToLocalForCreateTask(List<TimeLineItem> timeLineItems) {
            this.timeLineItems = timeLineItems;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (timeLineItems != null) {
                for (TimeLineItem serverTimelineItem : timeLineItems) {
                    queryManager.forceClientUpdateTimelineItem(serverTimelineItem);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isRequestRunning.set(false);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * A null list does nothing. Otherwise each server item either creates a new local row or
     * updates the matching existing one.
     */
    private void updateTimeLineItem(List<TimeLineItem> timeLineItems) {
        if (timeLineItems != null) {
            for (TimeLineItem item : timeLineItems) {
                queryManager.createNewOrUpdateExistingTimelineItemByServerItem(item);
            }
        }
    }

    private class UpdateServerItemsToLocalForCreateTask extends AsyncTask<Void, Void, Void> {
        private List<TimeLineItem> timeLineItems;

        public UpdateServerItemsToLocalForCreateTask(List<TimeLineItem> timeLineItems) {
            this.timeLineItems = timeLineItems;
        }

        @Override
        protected Void doInBackground(Void... params) {
            updateTimeLineItem(timeLineItems);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isRequestRunning.set(false);
            super.onPostExecute(aVoid);
        }
    }

    public List<TimeLineItem> getLocalTimelineItems(long startTime, long endTime) {
        return queryManager.queryTimeLineItems(startTime, endTime);
    }

    /**
     * Returns null for a null goal. Otherwise it queries the goal's start to end window in
     * ascending order.
     */
    public List<TimeLineItem> getLocalTimelineItemsWithType(Goal goal, int timelineItemType) {
        if (goal == null) {
            return null;
        }
        return getLocalTimelineItemsWithType(goal.getStartTime(), goal.getEndTime(), timelineItemType, false);
    }

    public List<TimeLineItem> getLocalTimelineItemsWithType(long startTime, long endTime, int timelineItemType, boolean needDesc) {
        // An unsupported type yields null rather than an empty list, so callers must check for
        // null.
        if(!TimeLineItem.isItemTypeSupported(timelineItemType)){
            return null;
        }
        return queryManager.queryTimeLineItemsByType(startTime, endTime, timelineItemType, needDesc);
    }

    /**
     * Only items with a blank server id and a pushable type are sent. The check and set of
     * isRequestRunning sit inside the synchronized block, so two callers cannot both start a
     * batch. When a batch is already running or there is no network, nothing is sent and nothing
     * is queued.
     */
    public void uploadTimelineItemsToServer(List<TimeLineItem> items) {
        synchronized (this) {
            List<TimeLineItem> needCreatedItems = new ArrayList<>();
            for (TimeLineItem item : items) {
                if (StringUtils.isBlank(item.getServerId()) && TimeLineItem.isItemTypeNeedToPushToServer(item.getItemType())) {
                    needCreatedItems.add(item);
                }
            }

            if (needCreatedItems.size() > 0 && !isRequestRunning.get() && PrometheusUtils.isNetworkAvailable()) {
                isRequestRunning.set(true);
                APIClient.DataAPI.uploadTimelineItems(needCreatedItems, timeLineItemCreateListener);
            }
        }
    }

    /**
     * Sends the given items as they are: no filtering, no isRequestRunning check, and the caller's
     * listener handles the response.
     */
    public void uploadTimelineItemsToServer(List<TimeLineItem> items, RequestListener<TimeLineItemRequest> listener) {
        boolean needUpload = PrometheusUtils.isNetworkAvailable();
        if (needUpload) {
            APIClient.DataAPI.uploadTimelineItems(items, listener);
        }
    }

    /**
     * Resets the completion count and starts a fresh result before sending. The goal upload marks
     * only progressData and updatedAt as changed fields.
     */
    public void updateToRemote(TimeLineItem item, Goal goal) {
        updateActivityTaggedStatus.set(0);
        changedActivityTagged = new ChangedActivityTagged();
        APIClient.DataAPI.updateTimeLineItem(item, updateTimelineItemListener);
        if (goal != null) {
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("progressData", goal.getProgressData());
            updateMap.put("updatedAt", goal.getUpdatedAt());
            goal.setUpdateFields(updateMap);
            APIClient.DataAPI.uploadGoal(goal, syncGoalListener);
        }
    }

    /**
     * Keeps only pushable types and rebuilds each item's data object from its stored JSON, so
     * getData is usable by the caller.
     */
    public List<TimeLineItem> queryUnUploadedTimelines() {
        List<TimeLineItem> items = queryManager.queryUnUploadedTimeLineItems(false);
        List<TimeLineItem> result = new ArrayList<>();
        for (TimeLineItem item : items) {
            if (TimeLineItem.isItemTypeNeedToPushToServer(item.getItemType())) {
                item.buildDataFromJson();
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Find the timezone offsets for each item in a list of timelineItems.
     *
     * @param goal
     * @param unUploadedItems
     * @param timezoneItems
     * @return The corresponding offset for each timelineItem in the same order as unUploadedItems.
     */
    public List<Integer> getTimezoneOffsetsForTimelineItems(Goal goal,
                                                            List<TimeLineItem> unUploadedItems,
                                                            List<TimeLineItem> timezoneItems) {
        // Returns null for a null goal or item list. Otherwise it returns one offset per item, in
        // the same order as unUploadedItems.
        List<Integer> timezones = null;

        if (goal == null || unUploadedItems == null) {
            return timezones;
        }

        timezones = new ArrayList<Integer>();
        // Used for any item that has no timezone change at or before its timestamp.
        long goalOffsetTime = goal.getTimeZoneOffsetInSeconds();

        // Sort timezone items by timestamp
        if (timezoneItems != null) {
            // Sorts the caller's list in place. The scan below relies on ascending order because
            // it stops at the first later change.
            Collections.sort(timezoneItems, new Comparator<TimeLineItem>() {
                @Override
                public int compare(TimeLineItem o1, TimeLineItem o2) {
                    return (int) (o1.getTimestamp() - o2.getTimestamp());
                }
            });
        }

        for (int i = 0; i < unUploadedItems.size(); i++) {
            TimeLineItem sessionItem = unUploadedItems.get(i);
            // Each item is scanned from the start of the sorted list, so the cost is items times
            // timezone changes.
            int currentOffset = findTimezoneOffsetForTimestamp(sessionItem.getTimestamp(),
					timezoneItems,
					goalOffsetTime);

            timezones.add(currentOffset);
        }

        return timezones;
    }

    /**
     * Get the timezone offset in seconds for a specific timestamp.
     *
     * @param timestamp
     * @return the timezone offset in seconds
     */
    public int getTimezoneOffsetInSecondsFromTimestamp(long timestamp) {
		// Uses the display goal covering the timestamp, together with its time-travel items, as
		// the source of the offset.
		Goal goal = GoalCalculationManager.getDefault().getDisplayGoal(timestamp, true, false);
        long goalOffsetTime = goal.getTimeZoneOffsetInSeconds();

		List<TimeLineItem> timezoneItems = getInstance().getLocalTimezoneTimelineItems(goal);

        // Sort timezoneItems by timestamp
        if (timezoneItems != null) {
            Collections.sort(timezoneItems, new Comparator<TimeLineItem>() {
                @Override
                public int compare(TimeLineItem o1, TimeLineItem o2) {
                    return (int) (o1.getTimestamp() - o2.getTimestamp());
                }
            });
        }

        return findTimezoneOffsetForTimestamp(timestamp, timezoneItems, goalOffsetTime);
    }

	public List<TimeLineItem> getLocalTimezoneTimelineItems(Goal goal) {
		return getLocalTimelineItemsWithType(goal, TimelineItemTypeOptions.TIME_TRAVEL);
	}

	// Returns the offset after the last timezone change at or before the timestamp; timezoneItems must be sorted
	private int findTimezoneOffsetForTimestamp(long timestamp, List<TimeLineItem> timezoneItems,
                                				 long goalOffsetTime) {
        // Example: with a goal offset of 3600 and changes at t=100 (after 7200) and t=500 (after
        // -18000), t=50 gives 3600, t=300 gives 7200 and t=600 gives -18000. A change exactly at
        // the timestamp already applies.
        int currentOffset = (int) goalOffsetTime;
        for (int j = 0; j < (timezoneItems != null ? timezoneItems.size() : 0); j++) {
            TimeLineItem timezoneItem = timezoneItems.get(j);
            if (timezoneItem.getTimestamp() <= timestamp) {
                currentOffset = ((TimelineItemTimezoneData)timezoneItem.getData()).getAfterTimeZoneOffset();
            } else {
                break;
            }
        }

        return currentOffset;
    }

    /**
     * Sums the points of all sessions, giving 0 for a null day or an empty session list.
     */
    public int getSessionPointsForActivityDay(ActivityDay activityDay) {
        int nSessionPoints = 0;
        if (activityDay != null) {
            if (CollectionUtils.isNotEmpty(activityDay.getSessions())) {
                for (ActivitySession session : activityDay.getSessions()) {
                    nSessionPoints += session.getPoints();
                }
            }
        }

        return nSessionPoints;
    }

	public void saveServerTimelineItem(TimeLineItem timelineItem) {
		// Only items with a supported type and a non-empty server id are stored.
		if (timelineItem == null || !TimeLineItem.isItemTypeSupported(timelineItem.getItemType()) || TextUtils.isEmpty(timelineItem.getServerId())){
			return;
		}
		
		TimeLineItemService.getInstance().saveItem(timelineItem);
	}

	public void saveItem(TimeLineItem tlItem) {
        if (tlItem != null) {
            // Rebuilds the JSON from the current data object so the saved row matches any
            // in-memory changes.
            tlItem.buildDataToJson();

            DatabaseHelper.getHelper().save(tlItem);
        }
    }
	
	public void replaceSleepSessionsServerItems(List<TimeLineItem> sleepItems) {
        // Each server sleep item first deletes the local sleep sessions at its timestamp, then has
        // its data converted and is saved. The delete happens even when saveServerTimelineItem
        // then skips the item for a missing server id or unsupported type.
        synchronized (this) {

		if (sleepItems == null || sleepItems.size() == 0) {
			return;
		}

		for (TimeLineItem tlItem : sleepItems) {
			// Delete the local sleep sessions at this timestamp before saving the server item
			queryManager.deleteTimelineByTimestamp(tlItem.getTimestamp(), TimelineItemTypeOptions.SLEEP_SESSION);
			
			tlItem.convertDataField();
			TimeLineItemService.getInstance().saveServerTimelineItem(tlItem);
		}

        }
	}
}
