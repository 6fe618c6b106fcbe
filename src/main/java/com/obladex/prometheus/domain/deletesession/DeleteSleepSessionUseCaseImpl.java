/*
 * Deletes a sleep session on the server and then reloads that night's day data. deleteFromRemote
 * picks one of three routes. A session still queued in a pending local upload request is cut from
 * that request, and the request is re-uploaded. A session without a server id first has its id
 * looked up from the server's sleep day. Otherwise the server id is deleted directly. Each
 * successful route ends in startPullDataFromServer, whose three fetches share a countdown and
 * result fields; the last to finish stores the results and posts a DeleteSleepSessionEvent on the
 * UI bus.
 */
package com.obladex.prometheus.domain.deletesession;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.BaseSession;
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

public class DeleteSleepSessionUseCaseImpl extends AbstractDeleteSessionUseCase {
    private static final String TAG = "DeleteSleepSessionUseCaseImpl";

    /**
     * Number of fetches started by startPullDataFromServer (sleep day, daily summary, timeline
     * day); it seeds the countdown, so it must match the calls made there.
     */
    private static final int COUNT_OF_PULL_TASKS = 3;

    /**
     * Pending local request that was rewritten and re-uploaded; it is set only on the
     * local-request route, and its timestamp later selects which stored request to delete.
     */
    private com.obladex.prometheus.story.model.SleepSessionRequest mUploadRequest;


    /**
     * Result of re-uploading the pending request: success removes the stored request by its
     * timestamp and then refreshes the day, while any error posts failure code -1 and stops.
     */
    private RequestListener<SleepDayRequest> mUploadSleepDayListener = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new DeleteSleepSessionEvent(false, -1));
        }

        @Override
        public void onResponse(SleepDayRequest response) {
            SleepDayQueryManager.getInstance().deleteSleepSessionRequest(mUploadRequest.timestamp);
            startPullDataFromServer();
        }
    };

    /**
     * Looks up the server id when the session has none. The fetch asks for a single date, so only
     * the first returned sleep day is searched, and the first session whose timestamp equals the
     * removed session's timestamp supplies the id.
     */
    private RequestListener<SleepDayRequest> mGetServerIdListener = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new DeleteSleepSessionEvent(false, -1));
        }

        @Override
        public void onResponse(SleepDayRequest response) {
            String sessionServerId = null;
            if (response.sleepDays != null && response.sleepDays.size() > 0) {
                SleepDay sleepDay = response.sleepDays.get(0);
                if (sleepDay.getSessions() != null && sleepDay.getSessions().size() > 0) {
                    long sessionStartTime = ((SleepSession)mOriginalSession).getTimestamp();
                    for (SleepSession session : sleepDay.getSessions()) {
                        if (session.getTimestamp() == sessionStartTime) {
                            sessionServerId = session.getServerId();
                            break;
                        }
                    }
                }
            }

            // A missing day, an empty session list or no equal timestamp all land here: code -2 is
            // posted and nothing is deleted.
            if (sessionServerId == null) {
                Log.e(TAG, "This sleep session is not found on server!");

                mUiBus.post(new DeleteSleepSessionEvent(false, -2));
            } else {
                Log.i(TAG, "Sleep session server id " + sessionServerId + " got, we start deleting.");

                APIClientX.StoryAPI.deleteSleepSession(sessionServerId, mDeleteSleepSessionListener);
            }
        }
    };


    /**
     * Result of the server-side delete: success enters the same refresh as the upload route, and
     * an error posts -1.
     */
    private RequestListener<SleepSessionRequest> mDeleteSleepSessionListener = new RequestListener<SleepSessionRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUiBus.post(new DeleteSleepSessionEvent(false, -1));
        }

        @Override
        public void onResponse(SleepSessionRequest response) {
            startPullDataFromServer();
        }
    };


    /**
     * Remaining fetches; created fresh in startPullDataFromServer and decremented once per
     * callback.
     */
    private AtomicInteger mPullDataStatus;
    /**
     * Set by any failed fetch and never cleared, so one failure decides the final event even if it
     * came first.
     */
    private boolean mPullingFailed;
    /**
     * These stay null when a fetch returns an empty list; the save step then skips that store and
     * the event carries null.
     */
    private SleepDay mPulledSleepDay;
    private TimelineDay mPulledTimelineDay;
    private DailySummary mPulledDailySummary;
    private String mDate;

    /**
     * mDate comes from the removed session's sleep day and serves as both start and end of every
     * single-day fetch; the cast means a session that is not a SleepSession throws
     * ClassCastException here.
     */
    public DeleteSleepSessionUseCaseImpl(Bus uiBus, BaseSession removedSession) {
        super(uiBus, removedSession);
        mDate = ((SleepSession) mOriginalSession).getSleepDay().getDate();
    }

    /**
     * Keeps the first returned sleep day; an empty list still counts as success and leaves
     * mPulledSleepDay null.
     */
    private RequestListener<SleepDayRequest> mPullSleepDayListener = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            updatePullDataStatus(false);
        }

        @Override
        public void onResponse(SleepDayRequest response) {
            if (response.sleepDays.size() > 0) {
                mPulledSleepDay = response.sleepDays.get(0);
            }

            updatePullDataStatus(true);
        }
    };

    private void pullSleepDayFromRemote() {
        APIClientX.StoryAPI.batchGetSleepDay(mDate, mDate, mPullSleepDayListener);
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
     * The counter is replaced before any request goes out, because each callback decrements it;
     * the three requests are not chained, so their callbacks may arrive in any order.
     */
    private void startPullDataFromServer() {
        mPullDataStatus = new AtomicInteger(COUNT_OF_PULL_TASKS);

        pullSleepDayFromRemote();

        pullDailySummaryFromRemote();

        pullTimelineDayFromRemote();
    }

    /**
     * Whichever callback finishes last does the saving. If any pull failed, nothing is stored and
     * a failure event is posted.
     */
    private void updatePullDataStatus(boolean success) {
        if (!success) {
            mPullingFailed = true;
        }

        // Only the callback that brings the count to zero goes on. Example: starting at 3, the
        // first two callbacks leave 2 and 1 and return; the third reaches 0 and handles the saving
        // or the failure.
        if (mPullDataStatus.decrementAndGet() != 0) {
            return;
        }

        if (mPullingFailed) {
            // A failure posts -1 and stores none of the fetched data, not even the parts that did
            // arrive.
            mUiBus.post(new DeleteSleepSessionEvent(false, -1));
        } else {
            if (mPulledSleepDay != null) {
                SleepDayQueryManager.getInstance().updateSleepDay(mPulledSleepDay);
            }

            if (mPulledTimelineDay != null) {
                QueryManagerX.getInstance().saveTimelineDayToLocal(mPulledTimelineDay);
            }

            if (mPulledDailySummary != null) {
                QueryManagerX.getInstance().updateDailySummary(mPulledDailySummary);
            }
            // The success event carries the removed session and the refreshed data, any of which
            // may be null.
            mUiBus.post(new DeleteSleepSessionEvent(true, 0, (SleepSession)mOriginalSession, mPulledSleepDay, mPulledTimelineDay, mPulledDailySummary));
        }
    }

    /**
     * Pending local requests are checked first, and a queued session is matched by real start
     * time, whereas the server lookup later matches by timestamp.
     */
    @Override
    public void deleteFromRemote() {
        SleepSession originalSession = (SleepSession) mOriginalSession;

        List<com.obladex.prometheus.story.model.SleepSessionRequest> sleepSessionRequests
                = SleepDayQueryManager.getInstance().findSleepSessionRequestsByDate(originalSession.getSleepDay().getDate());
        if (sleepSessionRequests != null) {
            for (com.obladex.prometheus.story.model.SleepSessionRequest request : sleepSessionRequests) {
                List<SleepSession> sessions = request.getSleepSessions();
                for (SleepSession session : sessions) {
                    if (originalSession.getRealStartTime() == session.getRealStartTime()) {
                        Log.i(TAG, "Sleep session never uploaded, we remove this session from local request and execute the request..");

                        // Kept so the upload listener can delete this stored request after the
                        // server accepts it.
                        mUploadRequest = request;

                        // remove original session from request
                        request.getSleepSessions().remove(session);
                        // update json
                        request.buildJson();
                        // upload request
                        HomeDataUploader.getDefault().uploadSleepSessions(request, mUploadSleepDayListener);
                        // Ends the method at the first match, which also stops the loops from
                        // going on over the list that was just changed.
                        return;
                    }
                }
            }
        }

        // The session is in no pending request: with no server id known, the day is fetched to
        // find it; otherwise it is deleted by id at once.
        if (mOriginalSession.getServerId() == null) {
            Log.i(TAG, "Sleep session server id is null, that means we have not download it from server before, we download it first.");

            APIClientX.StoryAPI.batchGetSleepDay(mDate, mDate, mGetServerIdListener);
        } else {
            APIClientX.StoryAPI.deleteSleepSession(mOriginalSession.getServerId(), mDeleteSleepSessionListener);
        }
    }
}
