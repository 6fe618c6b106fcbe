/*
 * Carries an activity session edit to the server through a chain of Volley listeners that share
 * this object's fields. execute hands the object to the default JobExecutor, and run calls
 * uploadToServer, which picks the route. The pending-request route uploads the request, deletes
 * the stored copy and then looks up the server id; that lookup writes the id onto mChangedSession
 * before the edit is sent. After a successful edit, three fetches for mDate count down together,
 * and the last one stores the results and posts a SaveActivitySessionEvent. Request errors post
 * code -3, and a missing server session posts -4.
 */
package com.obladex.prometheus.domain.savesession;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.domain.JobExecutor;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves edits to an activity session. A still-pending local upload request is rewritten and
 * uploaded first. The edit is sent to the server by server id, and the id is fetched first if
 * missing. Afterwards the day's activity day, timeline day and daily summary are refetched and
 * stored.
 */
public class SaveActivitySessionUseCaseImpl implements SaveSessionUseCase {
    private static final String TAG = "SaveActivitySessionUseCaseImpl";

    /**
     * Seeds the countdown in startPullDataFromServer and must equal the three fetches issued
     * there.
     */
    private static final int COUNT_OF_PULL_TASKS = 3;

    private final Bus mUiBus;
    private final JobExecutor mThreadExecutor;

    /**
     * mOriginalSession is used to find the pending or server copy by start time, and
     * mChangedSession is the object editActivitySession sends.
     */
    private ActivitySession mOriginalSession;
    private ActivitySession mChangedSession;
    /**
     * Set only on the pending-request route; its timestamp picks the stored request to delete
     * after the upload.
     */
    private com.obladex.prometheus.story.model.ActivitySessionRequest mUploadRequest;

    /**
     * On upload success the stored request is deleted, then the day is fetched so the session's
     * server id can be found and the edit sent; errors post -3.
     */
    private RequestListener<ActivityDayRequest> mUploadActivityDayListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new SaveActivitySessionEvent(false, SaveActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
            ActivityDayQueryManager.getInstance().deleteActivitySessionRequest(mUploadRequest.timestamp);
            APIClientX.StoryAPI.batchGetActivityDay(mDate, mDate, mGetServerIdListener);
        }
    };

    /**
     * Searches only the first returned activity day (the fetch covers one date) for a session
     * whose start time equals the original's; the first match gives the id.
     */
    private RequestListener<ActivityDayRequest> mGetServerIdListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new SaveActivitySessionEvent(false, SaveActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
            String sessionServerId = null;
            if (response.activityDays != null && response.activityDays.size() > 0) {
                ActivityDay activityDay = response.activityDays.get(0);
                if (activityDay.getSessions() != null && activityDay.getSessions().size() > 0) {
                    long originalTime = mOriginalSession.getStartTime();
                    for (ActivitySession session : activityDay.getSessions()) {
                        // here the session is from server, so we check with start time stamps
                        if (session.getStartTime() == originalTime) {
                            sessionServerId = session.getServerId();
                            break;
                        }
                    }
                }
            }

            // A missing day, an empty session list or no equal start time all post -4, and no edit
            // is sent.
            if (sessionServerId == null) {
                Log.e(TAG, "This activity session is not found on server!");

                mUiBus.post(new SaveActivitySessionEvent(false, SaveActivitySessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER));
            } else {
                Log.i(TAG, "Activity session server id " + sessionServerId + " got, we start upload changing.");

                // The id goes onto mChangedSession because that object is what the edit call
                // receives.
                mChangedSession.setServerId(sessionServerId);
                APIClientX.StoryAPI.editActivitySession(mChangedSession, mEditActivitySessionListener);
            }
        }
    };

    /**
     * Edit result: success starts the day refresh, and an error posts -3.
     */
    private RequestListener<ActivitySessionRequest> mEditActivitySessionListener = new RequestListener<ActivitySessionRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new SaveActivitySessionEvent(false, SaveActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(ActivitySessionRequest response) {
            startPullDataFromServer();
        }
    };

    private AtomicInteger mPullDataStatus;
    /**
     * Failure flag: set by any failed fetch and never cleared.
     */
    private boolean mPullingFailed;
    private ActivityDay mPulledActivityDay;
    private TimelineDay mPulledTimelineDay;
    private DailySummary mPulledDailySummary;
    private String mDate;

    /**
     * mDate is taken from the original session's activity day and used as both ends of each
     * one-day fetch.
     */
    public SaveActivitySessionUseCaseImpl(Bus uiBus, ActivitySession original, ActivitySession changed) {
        mUiBus = uiBus;

        mThreadExecutor = JobExecutor.getDefault();

        mOriginalSession = original;
        mChangedSession = changed;

        mDate = mOriginalSession.getActivityDay().getDate();
    }

    /**
     * Keeps the first returned activity day; an empty list still counts as success and leaves the
     * field null, so that store is skipped.
     */
    private RequestListener<ActivityDayRequest> mPullActivityDayListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
            if (response.activityDays.size() > 0) {
                mPulledActivityDay = response.activityDays.get(0);
            }

            updatePullDataStatus(true);
        }
    };

    private void pullActivityDayFromRemote() {
        APIClientX.StoryAPI.batchGetActivityDay(mDate, mDate, mPullActivityDayListener);
    }

    private RequestListener<TimelineDayRequest> mPullTimelineDayListener = new RequestListener<TimelineDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(TimelineDayRequest response) {
            if (response.timelineDay.size() > 0) {
                mPulledTimelineDay = response.timelineDay.get(0);
            }

            updatePullDataStatus(true);
        }
    };

    private void pullTimelineDayFromRemote() {
        APIClientX.StoryAPI.batchGetTimelineDay(mDate, mDate, mPullTimelineDayListener);
    }

    private RequestListener<SummaryRequest> mPullDailySummaryListener = new RequestListener<SummaryRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(SummaryRequest response) {
            if (response.dailySummaryList.size() > 0) {
                mPulledDailySummary = response.dailySummaryList.get(0);
            }

            updatePullDataStatus(true);
        }
    };

    private void pullDailySummaryFromRemote() {
        APIClientX.StoryAPI.batchGetDailySummary(mDate, mDate, mPullDailySummaryListener);
    }

    /**
     * The counter is reset before any request because each callback decrements it; the fetches run
     * side by side and may finish in any order.
     */
    private void startPullDataFromServer() {
        mPullDataStatus = new AtomicInteger(COUNT_OF_PULL_TASKS);

        pullActivityDayFromRemote();

        pullDailySummaryFromRemote();

        pullTimelineDayFromRemote();
    }

    /**
     * The last callback to finish stores the results, and only if no pull failed. After a failure
     * nothing is saved and a network error event is posted.
     */
    private void updatePullDataStatus(boolean success) {
        if (!success) {
            mPullingFailed = true;
        }

        // Example: from 3, the callbacks leave 2, 1 and 0, and only the one reaching 0 enters
        // either branch, so saving or the error event happens once.
        int remaining = mPullDataStatus.decrementAndGet();
        if (remaining == 0 && !mPullingFailed) {
            if (mPulledActivityDay != null) {
                ActivityDayQueryManager.getInstance().updateActivityDay(mPulledActivityDay);
            }

            if (mPulledTimelineDay != null) {
                QueryManagerX.getInstance().saveTimelineDayToLocal(mPulledTimelineDay);
            }

            if (mPulledDailySummary != null) {
                QueryManagerX.getInstance().updateDailySummary(mPulledDailySummary);
            }
            // The success event carries mOriginalSession rather than the changed copy, along with
            // the refreshed data, any of which may be null.
            mUiBus.post(new SaveActivitySessionEvent(true, 0, mOriginalSession, mPulledActivityDay, mPulledTimelineDay, mPulledDailySummary));
        } else if (remaining == 0) {
            mUiBus.post(new SaveActivitySessionEvent(false, SaveActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }
    }

    /**
     * Reports a change when the start or end differs after integer division by 60, or when the
     * type or intensity differs. Example: starts of 3600 and 3659 both give 60 and count as equal,
     * while 3660 gives 61 and counts as changed.
     */
    @Override
    public boolean checkChanged() {
        return mOriginalSession.getEditingStartTime() / 60 != mChangedSession.getEditingStartTime() / 60
                || mOriginalSession.getEditingEndTime() / 60 != mChangedSession.getEditingEndTime() / 60
                || mOriginalSession.getActivityType() != mChangedSession.getActivityType()
                || mOriginalSession.getIntensityLevel() != mChangedSession.getIntensityLevel();
    }

    /**
     * Adds 60 to end minus start and requires more than 120. Example: start 0 and end 60 give 120,
     * which is false; end 61 gives 121, which is true.
     */
    @Override
    public boolean checkDuration() {
        int duration = mChangedSession.getEditingEndTime() - mChangedSession.getEditingStartTime() + 60;
        if (duration > 120) {
            return true;
        }
        return false;
    }

    /**
     * Appends one entry of start, activity type and length to the session's type changes, creating
     * the list when it is absent; length uses the same end minus start plus 60 as checkDuration.
     */
    private void addTypeChanged(ActivitySession session) {
        if (session.getTypeChanges() == null) {
            session.setTypeChanges(new ArrayList<int[]>());
        }
        int[] range
                = new int[] {session.getEditingStartTime(), session.getActivityType(),session.getEditingEndTime() - session.getEditingStartTime() + 60};
        session.getTypeChanges().add(range);
    }

    /**
     * Hands this use case to the job executor; run in turn starts uploadToServer.
     */
    @Override
    public void execute() {
        this.mThreadExecutor.execute(this);
    }

    @Override
    public void run() {
        uploadToServer();
    }

    /**
     * Pending requests for the original session's date are searched first, and a match is
     * rewritten and uploaded instead of being edited by server id.
     */
    @Override
    public void uploadToServer() {
        List<com.obladex.prometheus.story.model.ActivitySessionRequest> localRequests
                = ActivityDayQueryManager.getInstance().findActivitySessionRequestsByDate(mOriginalSession.getActivityDay().getDate());

        if (localRequests != null) {
            for (com.obladex.prometheus.story.model.ActivitySessionRequest request : localRequests) {
                List<ActivitySession> sessions = request.getActivitySessions();
                for (ActivitySession session : sessions) {
                    if (mOriginalSession.getStartTime() == session.getStartTime()) {
                        Log.i(TAG, "Activity session never uploaded, we update local request and upload it..");

                        // Kept so the upload listener can delete this stored request once the
                        // server accepts it.
                        mUploadRequest = request;

                        // replace the matching session of request with the original session
                        request.getActivitySessions().remove(session);
                        request.getActivitySessions().add(mOriginalSession);
                        // update json
                        request.buildJson();
                        // upload request
                        HomeDataUploader.getDefault().uploadActivitySessions(request, mUploadActivityDayListener);
                        // Stops at the first match, which also keeps the loops from going on over
                        // the list that was just changed.
                        return;
                    }
                }
            }
        }

        // The session is in no pending request: without a server id it is looked up from the day
        // first; otherwise the edit goes out at once.
        if (mOriginalSession.getServerId() == null) {
            Log.i(TAG, "Activity session server id is null, that means we have not download it from server before, we download it first.");

            APIClientX.StoryAPI.batchGetActivityDay(mDate, mDate, mGetServerIdListener);
        } else {
            APIClientX.StoryAPI.editActivitySession(mChangedSession, mEditActivitySessionListener);
        }
    }
}
