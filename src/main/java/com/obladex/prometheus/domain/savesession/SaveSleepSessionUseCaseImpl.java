/*
 * Saves an edited sleep session to the server through a chain of asynchronous requests, then
 * refreshes that day's local data and reports the outcome as a SaveSleepSessionEvent on the UI
 * bus. execute hands the object to the job executor, whose run calls uploadToServer, which takes
 * one of three paths: upload a locally queued request that holds the original session, fetch the
 * day to learn the server id, or edit at once when the id is already known. Each path ends in the
 * edit request, whose success starts three parallel pulls for the same date that share an atomic
 * countdown and a failure flag. A failed request in the chain ends in an error event instead of a
 * success event.
 */
package com.obladex.prometheus.domain.savesession;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.domain.JobExecutor;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.request.SleepDayRequest;
import com.obladex.prometheus.story.request.SleepSessionRequest;
import com.obladex.prometheus.story.request.SummaryRequest;
import com.obladex.prometheus.story.request.TimelineDayRequest;
import com.obladex.prometheus.story.service.HomeDataUploader;
import com.obladex.prometheus.utils.Log;
import com.squareup.otto.Bus;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use case implementation for saving an edited sleep session to the server
 * and refreshing the local data of that day.
 */
public class SaveSleepSessionUseCaseImpl implements SaveSessionUseCase {

    private final static String TAG = "SaveSleepSessionUseCaseImpl";

    /**
     * Must equal the number of pull requests issued in startPullDataFromServer, or the countdown
     * in updatePullDataStatus will never reach zero or will reach it early.
     */
    private static final int COUNT_OF_PULL_TASKS = 3;

    private final Bus mUiBus;
    private final JobExecutor mThreadExecutor;

    private SleepSession mOriginalSession;
    private SleepSession mChangedSession;
    private String mDate;

    /**
     * Set only on the queued-request path and read by mUploadSleepDayListener to delete that
     * stored request by its timestamp.
     */
    private com.obladex.prometheus.story.model.SleepSessionRequest mUploadRequest;

    /**
     * Recreated with the task count each time the pulls start, then decremented once by each pull
     * callback.
     */
    private AtomicInteger mPullDataStatus;
    /**
     * Once set to true it stays true, so the callback that finishes the countdown posts an error
     * even if the other pulls succeeded.
     */
    private boolean mPullingFailed;

    /**
     * These stay null when the server returns an empty list for the date; null results are not
     * written locally and are passed as null in the success event.
     */
    private SleepDay mPulledSleepDay;
    private TimelineDay mPulledTimelineDay;
    private DailySummary mPulledDailySummary;

    /**
     * constructor.
     * @param bus UI bus
     * @param originalSession sourceSession original sleep session object
     * @param changedSession changedSession changed sleep session object
     */
    public SaveSleepSessionUseCaseImpl(Bus bus, SleepSession originalSession,
                                       SleepSession changedSession) {
        mUiBus = bus;
        mThreadExecutor = JobExecutor.getDefault();
        mOriginalSession = originalSession;
        mChangedSession = changedSession;

        // The original session must carry a sleep day; every remote fetch uses this one date as
        // both start and end of the range.
        mDate = mOriginalSession.getSleepDay().getDate();
    }

    private RequestListener<SleepDayRequest> mUploadSleepDayListener
            = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            // network error
            mUiBus.post(new SaveSleepSessionEvent(false, SaveSleepSessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(final SleepDayRequest response) {
            // remove request from sqlite
            SleepDayQueryManager.getInstance()
                    .deleteSleepSessionRequest(mUploadRequest.timestamp);
           // After the queued request is uploaded and removed locally, the day is fetched so that
           // mGetServerIdListener can find the server id the session was given.
           APIClientX.StoryAPI.batchGetSleepDay(mDate, mDate, mGetServerIdListener);
        }
    };
    private RequestListener<SleepDayRequest> mGetServerIdListener
            = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            // network error
            mUiBus.post(new SaveSleepSessionEvent(false, SaveSleepSessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(final SleepDayRequest response) {
            // Stays null when the response has no sleep days, the first day has no sessions, or no
            // session's timestamp matches the original one.
            String id = null;
            if (response.sleepDays != null && response.sleepDays.size() > 0) {
                SleepDay sleepDay = response.sleepDays.get(0);
                if (sleepDay.getSessions() != null &&
                        sleepDay.getSessions().size() > 0) {
                    // find out same session as local one. (timestamp the same)
                    long timestamp = mOriginalSession.getTimestamp();
                    // The first session with the same timestamp as the original session is taken
                    // as the same session.
                    for (SleepSession session : sleepDay.getSessions()) {
                        if (session.getTimestamp() == timestamp) {
                            id = session.getServerId();
                            break;
                        }
                    }
                }
            }

            if (id == null) {
                Log.e(TAG, "This sleep session is not found on server!");
                mUiBus.post(new SaveSleepSessionEvent(false, SaveSleepSessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER));
            } else {
                Log.i(TAG, "Sleep session server id " + id + " got, we start upload changing.");
                // The edit request identifies the session by server id, so the id found here is
                // copied onto the changed session before it is sent.
                mChangedSession.setServerId(id);
                APIClientX.StoryAPI.editSleepSession(mChangedSession, mEditSleepSessionListener);
            }
        }
    };
    /**
     * On success the pulls start; on failure a network error is posted and nothing is pulled.
     */
    RequestListener<SleepSessionRequest> mEditSleepSessionListener
            = new RequestListener<SleepSessionRequest>() {

        @Override
        public void onErrorResponse(final VolleyError error) {
            // network error
            mUiBus.post(new SaveSleepSessionEvent(false, SaveSleepSessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }

        @Override
        public void onResponse(final SleepSessionRequest response) {
            startPullDataFromServer();
        }
    };

    private RequestListener<SleepDayRequest> mPullSleepDayListener
            = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(final SleepDayRequest response) {
            // Only the first sleep day is kept; an empty list still counts as a successful pull.
            if (response.sleepDays.size() > 0) {
                mPulledSleepDay = response.sleepDays.get(0);
            }
            updatePullDataStatus(true);
        }
    };

    private RequestListener<TimelineDayRequest> mPullTimelineDayListener
            = new RequestListener<TimelineDayRequest>() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(final TimelineDayRequest response) {
            if (response.timelineDay.size() > 0) {
                mPulledTimelineDay = response.timelineDay.get(0);
            }
            updatePullDataStatus(true);
        }
    };

    private RequestListener<SummaryRequest> mPullDailySummaryListener
            = new RequestListener<SummaryRequest>() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(final SummaryRequest response) {
            if (response.dailySummaryList.size() > 0) {
                mPulledDailySummary = response.dailySummaryList.get(0);
            }
            updatePullDataStatus(true);
        }
    };

    private void pullDailySummaryFromRemote() {
        APIClientX.StoryAPI.batchGetDailySummary(mDate, mDate, mPullDailySummaryListener);
    }

    private void pullSleepDayFromRemote() {
        APIClientX.StoryAPI.batchGetSleepDay(mDate, mDate, mPullSleepDayListener);
    }

    private void pullTimelineDayFromRemote() {
        APIClientX.StoryAPI.batchGetTimelineDay(mDate, mDate, mPullTimelineDayListener);
    }

    /**
     * The counter is created before any request is sent so that no callback can find it unset; the
     * three callbacks may arrive in any order.
     */
    private void startPullDataFromServer() {
        mPullDataStatus = new AtomicInteger(COUNT_OF_PULL_TASKS);
        pullSleepDayFromRemote();
        pullDailySummaryFromRemote();
        pullTimelineDayFromRemote();
    }

    /**
     * Called once per pull callback, whether it failed or not, so the count reaches zero after all
     * three. Local data is written and success is posted only when none of them failed; otherwise
     * a network error is posted.
     */
    private void updatePullDataStatus(final boolean status) {
        if (!status) {
            mPullingFailed = true;
        }
        // With three tasks the count goes 3 to 2 to 1 to 0, and only the callback that takes it to
        // zero writes data or posts an event.
        int leftTask = mPullDataStatus.decrementAndGet();
        // For example, if only the timeline pull fails, whichever callback arrives last reaches
        // zero with the flag set and takes the error branch below.
        if (leftTask == 0 && !mPullingFailed) {
            if (mPulledSleepDay != null) {
                SleepDayQueryManager.getInstance().updateSleepDay(mPulledSleepDay);
            }
            if (mPulledTimelineDay != null) {
                QueryManagerX.getInstance().saveTimelineDayToLocal(mPulledTimelineDay);
            }
            if (mPulledDailySummary != null) {
                QueryManagerX.getInstance().updateDailySummary(mPulledDailySummary);
            }

            // The success event carries the original session, not the changed one, along with the
            // pulled objects, any of which may be null.
            mUiBus.post(new SaveSleepSessionEvent(true, 0, mOriginalSession, mPulledSleepDay,
                    mPulledTimelineDay, mPulledDailySummary));
        } else if (leftTask == 0) {
            mUiBus.post(new SaveSleepSessionEvent(false, SaveSleepSessionEvent.ERROR_TYPE_NETWORK_ERROR));
        }
    }

    @Override
    public void execute() {
        this.mThreadExecutor.execute(this);
    }

    @Override
    public void run() {
        uploadToServer();
    }

    @Override
    public boolean checkChanged() {
        // compare at minute granularity
        if (mOriginalSession.getEditingStartTime() / 60 ==
                mChangedSession.getEditingStartTime() / 60
                && mOriginalSession.getEditingEndTime() / 60 ==
                mChangedSession.getEditingEndTime() / 60) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkDuration() {
        int editingDuration = mChangedSession.getEditingEndTime() -
                mChangedSession.getEditingStartTime();
        // The check passes only when end minus start is over 60: start 0 and end 60 gives 60 + 60
        // = 120, which fails, while end 61 gives 121, which passes.
        int duration = editingDuration + 60;
        if (duration > 120) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void uploadToServer() {
        // first check if has sleep day request not uploaded yet.
        List<com.obladex.prometheus.story.model.SleepSessionRequest> list =
                SleepDayQueryManager.getInstance().findSleepSessionRequestsByDate(
                        mOriginalSession.getSleepDay().getDate());
        // A queued request that was never uploaded is uploaded before the edit call. Only the
        // first request containing a session with the same real start time is used.
        if (list != null) {
            // Queued requests for the date are searched in order; within each request the session
            // is matched by real start time rather than by timestamp or server id.
            for (com.obladex.prometheus.story.model.SleepSessionRequest request : list) {
                SleepSession found = null;
                for (SleepSession s : request.getSleepSessions()) {
                    if (mOriginalSession.getRealStartTime() == s.getRealStartTime()) {
                        found = s;
                        break;
                    }
                }
                if (found != null) {
                    Log.i(TAG, "Sleep session never uploaded, we update local request and " +
                            "upload it..");
                    mUploadRequest = request;
                    // replace the stored session with the local one
                    mUploadRequest.getSleepSessions().remove(found);
                    mUploadRequest.getSleepSessions().add(mOriginalSession);
                    // The JSON is rebuilt because the session list has just changed and the upload
                    // body must match it.
                    mUploadRequest.buildJson();
                    HomeDataUploader.getDefault().uploadSleepSessions(mUploadRequest,
                            mUploadSleepDayListener);
                    // Returning here keeps the lookup and direct-edit paths below from also
                    // running; the chain goes on from mUploadSleepDayListener.
                    return;
                }
            }
        }

        // A null server id means the session has not yet been matched to its server copy, so the
        // day is fetched first and the edit is sent from mGetServerIdListener.
        if (mOriginalSession.getServerId() == null) {
            // download from server to find out server id, then do the editing upload.
            Log.i(TAG, "Sleep session server id is null, that means we have not download it " +
                    "from server before, we download it first.");
            APIClientX.StoryAPI.batchGetSleepDay(mDate, mDate, mGetServerIdListener);
        } else {
            // With a known server id the changed session is edited directly, skipping the lookup.
            APIClientX.StoryAPI.editSleepSession(mChangedSession, mEditSleepSessionListener);
        }
    }
}
