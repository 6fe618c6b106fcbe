/*
 * Deletes an activity session on the server and then refreshes that day's data. deleteFromRemote
 * first looks for the session, matched by start time, in pending upload requests for its date; if
 * found it is removed and the request re-uploaded. Otherwise the session is deleted by server id,
 * looking that id up from the server's copy of the day when it is unknown. Either path ends in
 * three parallel pulls whose callbacks count down a shared counter, and only the last one saves
 * local data and posts a DeleteActivitySessionEvent. Every failure posts a failure event on the
 * bus instead.
 */
package com.obladex.prometheus.domain.deletesession;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.BaseSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.request.ActivityDayRequest;
import com.obladex.prometheus.story.request.ActivitySessionRequest;
import com.obladex.prometheus.story.request.SummaryRequest;
import com.obladex.prometheus.story.request.TimelineDayRequest;
import com.obladex.prometheus.story.service.HomeDataUploader;
import com.obladex.prometheus.utils.Log;
import com.squareup.otto.Bus;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DeleteActivitySessionUseCaseImpl extends AbstractDeleteSessionUseCase {
    private static final String TAG = "DeleteActivitySessionUseCaseImpl";
    /**
     * Used as both start and end of each batch range, so every request covers exactly this one
     * day.
     */
    private String mDate;

    /**
     * Outstanding pull count, reset to three each time pulls start.
     */
    private AtomicInteger mPullDataStatus;
    /**
     * Sticky: once any pull fails it stays true for the rest of this object's life.
     */
    private boolean mPullingFailed;

    /**
     * These three hold pull results until the last pull finishes; each stays null if the server
     * returned an empty list.
     */
    private ActivityDay mPulledActivityDay;
    private TimelineDay mPulledTimelineDay;
    private DailySummary mPulledDailySummary;
    private static final int COUNT_OF_PULL_TASKS = 3;

    /**
     * The pending request the session was removed from; its timestamp identifies the stored copy
     * to delete once the re-upload succeeds.
     */
    private com.obladex.prometheus.story.model.ActivitySessionRequest mUploadRequest;

    public DeleteActivitySessionUseCaseImpl(Bus bus, BaseSession originalSession) {
        super(bus, originalSession);

        // Assumes the session is an ActivitySession; any other type throws ClassCastException
        // here.
        mDate = ((ActivitySession) mOriginalSession).getActivityDay().getDate();

    }

    private RequestListener<ActivityDayRequest> mUploadActivityDayListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new DeleteActivitySessionEvent(false, DeleteActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
            // remove the old request
            ActivityDayQueryManager.getInstance().deleteActivitySessionRequest(mUploadRequest.timestamp);
            // The re-upload replaced the pending request, so the day is now refreshed from the
            // server like after a direct delete.
            startPullDataFromServer();
        }
    };

    /**
     * Resolves the unknown server id by matching start times in the first returned day; for a
     * local start of 1000 and server sessions starting at 900 and 1000, the second one's id is
     * used.
     */
    private RequestListener<ActivityDayRequest> mGetServerIdListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new DeleteActivitySessionEvent(false, DeleteActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
            String serverId = null;
            if (response.activityDays != null && response.activityDays.size() > 0) {
                ActivityDay day = response.activityDays.get(0);
                if (day.getSessions() != null && day.getSessions().size() > 0) {
                    long startTime = ((ActivitySession) mOriginalSession).getStartTime();
                    for (ActivitySession activitySession : day.getSessions()) {
                        if (activitySession.getStartTime() == startTime) {
                            serverId = activitySession.getServerId();
                            break;
                        }
                    }
                }
            }

            // No matching session means nothing can be deleted remotely, reported as its own error
            // code.
            if (serverId == null) {
                Log.e(TAG, "This activity session is not found on server!");
                mUiBus.post(new DeleteActivitySessionEvent(false, DeleteActivitySessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER));
            } else {
                //start delete
                Log.i(TAG, "Activity session server id " + serverId + " got, we start deleting.");
                APIClientX.StoryAPI.deleteActivitySession(serverId, mDeleteActivitySessionListener);
            }
        }
    };

    private RequestListener<ActivitySessionRequest> mDeleteActivitySessionListener = new RequestListener<ActivitySessionRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new DeleteActivitySessionEvent(false, DeleteActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(ActivitySessionRequest response) {
            // Server deletion done; refresh the affected day.
            startPullDataFromServer();
        }
    };


    private void pullActivityDayFromRemote() {
        APIClientX.StoryAPI.batchGetActivityDay(mDate, mDate, mPullActivityDayListener);
    }

    private void pullDailySummaryFromRemote() {
        APIClientX.StoryAPI.batchGetDailySummary(mDate, mDate, mPullDailySummaryListener);
    }

    private void pullTimelineDayFromRemote() {
        APIClientX.StoryAPI.batchGetTimelineDay(mDate, mDate, mPullTimelineDayListener);
    }

    private void startPullDataFromServer() {
        // Created before any request is sent so no callback can decrement an older or null
        // counter.
        mPullDataStatus = new AtomicInteger(COUNT_OF_PULL_TASKS);

        pullActivityDayFromRemote();
        pullDailySummaryFromRemote();
        pullTimelineDayFromRemote();
    }

    /**
     * Each pull callback calls this exactly once. Tracing 3 pulls: day succeeds (2), summary fails
     * (1, flag set), timeline succeeds (0) gives a network error event.
     */
    private void updatePullDataStatus(boolean success) {
        if (!success) {
            mPullingFailed = true;
        }

        int status = mPullDataStatus.decrementAndGet();

        // Local data is saved and success is posted only when all three pulls succeed. After a
        // failure, a network error is posted instead.
        if (status == 0 && !mPullingFailed) {

            // Only data the server actually returned overwrites local storage.
            if (mPulledActivityDay != null) {
                ActivityDayQueryManager.getInstance().updateActivityDay(mPulledActivityDay);
            }

            if (mPulledTimelineDay != null) {
                QueryManagerX.getInstance().saveTimelineDayToLocal(mPulledTimelineDay);
            }

            if (mPulledDailySummary != null) {
                QueryManagerX.getInstance().updateDailySummary(mPulledDailySummary);
            }

            // Error type 0 is the same value as ERROR_TYPE_NO_ERROR.
            mUiBus.post(new DeleteActivitySessionEvent(true, 0,
                    (ActivitySession) mOriginalSession, mPulledActivityDay, mPulledTimelineDay, mPulledDailySummary));
        } else if (status == 0) {
            mUiBus.post(new DeleteActivitySessionEvent(false, DeleteActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }
    }

    private RequestListener<ActivityDayRequest> mPullActivityDayListener = new RequestListener<ActivityDayRequest>() {

        @Override
        public void onResponse(ActivityDayRequest response) {

            if (response.activityDays.size() > 0) {
                // Only the first day of the response is used, since the range covers a single
                // date.
                mPulledActivityDay = response.activityDays.get(0);
            }
            updatePullDataStatus(true);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }
    };

    private RequestListener<TimelineDayRequest> mPullTimelineDayListener = new RequestListener<TimelineDayRequest>() {

        @Override
        public void onResponse(TimelineDayRequest response) {
            if (response.timelineDay.size() > 0) {
                mPulledTimelineDay = response.timelineDay.get(0);
            }
            updatePullDataStatus(true);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }
    };


    private RequestListener<SummaryRequest> mPullDailySummaryListener = new RequestListener<SummaryRequest>() {

        @Override
        public void onResponse(SummaryRequest response) {
            if (response.dailySummaryList.size() > 0) {
                mPulledDailySummary = response.dailySummaryList.get(0);
            }
            updatePullDataStatus(true);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }
    };

    /**
     * Runs on the executor thread via run(); every path ends by sending a request whose listener
     * posts the final event.
     */
    @Override
    public void deleteFromRemote() {
        ActivitySession originalSession = (ActivitySession) mOriginalSession;
        List<com.obladex.prometheus.story.model.ActivitySessionRequest> requestList = ActivityDayQueryManager.getInstance()
                .findActivitySessionRequestsByDate(originalSession.getActivityDay().getDate());

        boolean delete = false;
        if (requestList != null) {
            for (com.obladex.prometheus.story.model.ActivitySessionRequest request : requestList) {
                List<ActivitySession> sessionList = request.getActivitySessions();
                for (ActivitySession activitySession : sessionList) {
                    // Sessions are matched by start time, not by id, because a never-uploaded
                    // session has no server id yet.
                    if (originalSession.getStartTime() == activitySession.getStartTime()) {
                        Log.i(TAG, "Activity session never uploaded, we remove this session from local request and execute the request..");
                        mUploadRequest = request;
                        // Removing inside the for-each loop is only possible because the loop
                        // breaks right after; continuing would hit a concurrent modification.
                        request.getActivitySessions().remove(activitySession);
                        // Rebuilds the request payload so the upload no longer contains the
                        // removed session.
                        request.buildJson();
                        HomeDataUploader.getDefault().uploadActivitySessions(request, mUploadActivityDayListener);
                        delete = true;
                        break;
                    }
                }
                // Stops the outer loop too, so at most one pending request is edited and uploaded.
                if (delete) {
                    break;
                }
            }
        }

        if (!delete) {
            // A null server id means the session only exists locally by start time, so the id is
            // fetched from the server's copy of that day first.
            if (mOriginalSession.getServerId() == null) {
                Log.i(TAG, "Activity session server id is null, that means we have not download it from server before, we download it first.");
                APIClientX.StoryAPI.batchGetActivityDay(mDate, mDate, mGetServerIdListener);
            } else {
                APIClientX.StoryAPI.deleteActivitySession(mOriginalSession.getServerId(), mDeleteActivitySessionListener);
            }
        }
    }
}
