/*
 * Runs data-sync requests one at a time on a single-thread scheduler, and replays stored failed
 * POST requests. addDataSyncRequest queues an integer type and, if no consumer is active,
 * schedules requestConsumer after one second. For RETRY_FAILED_POST the consumer loads every
 * stored failed post and sorts them into three per-type queues. It then starts one chain per
 * non-empty queue, and each chain sends one request at a time, with its listener sending the next
 * on success or error. When a chain finds its queue empty it lowers activeRetryChains under lock,
 * and the last chain to end reschedules the consumer for the next cached request.
 */
package com.obladex.prometheus.loadingmodules;

import android.util.Log;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.enums.FailedPostRequestType;
import com.obladex.prometheus.story.model.FailedPostRequest;
import com.obladex.prometheus.story.request.ActivityDayRequest;
import com.obladex.prometheus.story.request.GraphDayRequest;
import com.obladex.prometheus.story.request.SleepDayRequest;
import com.obladex.prometheus.utils.CollectionUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EvlariaXDataSynchronizer {
    private static final String TAG = "DataSynchronizer";
    /**
     * Created lazily by sharedInstance() while holding the class lock.
     */
    private static EvlariaXDataSynchronizer sharedInstance;
    /**
     * Single thread, so runs of requestConsumer never overlap; each run is delayed by DELAY_TIME.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Holds sync request types in arrival order; only RETRY_FAILED_POST triggers work, and any
     * other value is polled and dropped.
     */
    private Queue<Integer> requestCacheQueue;
    /**
     * Guards activeRetryChains and the queue polls, so that the decrement-and-test in
     * checkQueuesStatus sees queue sizes no other chain is changing.
     */
    private Object lock = new Object();
    /**
     * Number of retry chains still sending, from 0 to 3. Example: stored rows of activity and
     * sleep types only give 2; the first chain to end brings it to 1, the second to 0 and
     * reschedules the consumer.
     */
    private int activeRetryChains = 0;
    private QueryManagerX queryManager;
    private Queue<FailedPostRequest> retryActivityDayRequestQueue;
    private Queue<FailedPostRequest> retrySleepDayRequestQueue;
    private Queue<FailedPostRequest> retryGraphDayRequestQueue;
    public final static int RETRY_FAILED_POST = 1;
    /**
     * True while a consumer is scheduled or working; compareAndSet lets only one caller schedule
     * it.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Milliseconds, used for every schedule call.
     */
    private final static int DELAY_TIME = 1000; //1s

    private EvlariaXDataSynchronizer() {
        queryManager = QueryManagerX.getInstance();
        retryActivityDayRequestQueue = new ConcurrentLinkedQueue<FailedPostRequest>();
        retrySleepDayRequestQueue = new ConcurrentLinkedQueue<FailedPostRequest>();
        retryGraphDayRequestQueue = new ConcurrentLinkedQueue<FailedPostRequest>();
        requestCacheQueue = new ConcurrentLinkedQueue<Integer>();
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    private void checkQueuesStatus() {
        synchronized (lock) {
            if (retryActivityDayRequestQueue == null || retrySleepDayRequestQueue == null || retryGraphDayRequestQueue == null) {
                Log.w(TAG, "Null Point");
                return;
            }
            // The count is decremented before the test, so every chain's end is counted exactly
            // once whether or not it is the last.
            if (--activeRetryChains == 0 && retryActivityDayRequestQueue.size() == 0 && retrySleepDayRequestQueue.size() == 0 && retryGraphDayRequestQueue.size() == 0) {
                // The consumer is rescheduled only by the last chain to end, once all three retry queues are empty. The next
                // cached request therefore waits until every retry chain has finished.
                scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Both outcomes move on to the next queued activity request, so one failure does not stall the
     * chain. On success the stored row is deleted by call id; on error it is deleted only for the
     * codes handled in handleFailedRetryRequest, otherwise it stays stored and is loaded again on
     * the next RETRY_FAILED_POST.
     */
    private RequestListener<ActivityDayRequest> retryActivityDayRequestListener = new RequestListener<ActivityDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "retry activity day request error response");
            handleFailedRetryRequest(error);
            retryPostActivityDayRequest();
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
            Log.d(TAG, "retry activity day request response");
            String callId = response.failedPostRequest.getCallId();
            Log.d(TAG, "delete callId " + callId);
            queryManager.deleteFailedPostRequest(callId);
            retryPostActivityDayRequest();
        }
    };

    /**
     * Same flow as the activity listener, for sleep day requests.
     */
    private RequestListener<SleepDayRequest> retrySleepDayRequestListener = new RequestListener<SleepDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            handleFailedRetryRequest(error);
            retryPostSleepDayRequest();
        }

        @Override
        public void onResponse(SleepDayRequest response) {
            queryManager.deleteFailedPostRequest(response.failedPostRequest.getCallId());
            retryPostSleepDayRequest();
        }
    };

    /**
     * Same flow as the activity listener, for graph day requests.
     */
    private RequestListener<GraphDayRequest> retryGraphDayRequestListener = new RequestListener<GraphDayRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            handleFailedRetryRequest(error);
            retryPostGraphDayRequest();
        }

        @Override
        public void onResponse(GraphDayRequest response) {
            queryManager.deleteFailedPostRequest(response.failedPostRequest.getCallId());
            retryPostGraphDayRequest();
        }
    };

    private void handleFailedRetryRequest(VolleyError error) {
        // Callers must pass a ShineRequestError; any other VolleyError subtype makes this cast
        // throw.
        ShineRequestError requestError = (ShineRequestError) error;
        Log.d(TAG, "error message " + requestError.errorMessage);
        // With no error message nothing is deleted, so the request stays stored for a later retry.
        if (requestError.errorMessage != null) {
            int errorCode = requestError.errorMessage.getCode();
            Log.d(TAG, "error code is " + errorCode);
            // These server errors will never succeed on retry, so drop the stored request
            switch (errorCode) {
                case 1101:
                case 1104:
                    String callId = requestError.failedPostRequest.getCallId();
                    Log.d(TAG, "delete callId " + callId);
                    queryManager.deleteFailedPostRequest(callId);
                    break;
            }
        }
    }

    private void retryFailedRequest() {
        Log.d(TAG, "Start retry request");
        // Every stored failed post, not just those of one type, is reloaded on each retry pass.
        List<FailedPostRequest> requests = queryManager.searchAllFailedPostRequests();
        if (requests != null) {
            Log.d(TAG, "Failed post request size " + requests.size());
        }
        if (CollectionUtils.isNotEmpty(requests)) {
            for (FailedPostRequest request : requests) {
                // Rows of any other type are left in storage and never retried here.
                switch (request.getType()) {
                    case FailedPostRequestType.ACTIVITY_DAY:
                        retryActivityDayRequestQueue.offer(request);
                        break;
                    case FailedPostRequestType.SLEEP_DAY:
                        retrySleepDayRequestQueue.offer(request);
                        break;
                    case FailedPostRequestType.GRAPH_DAY:
                        retryGraphDayRequestQueue.offer(request);
                        break;
                }
            }
        }
        // Nothing to retry, so the consumer is rescheduled directly; isRunning stays true because
        // the consumer keeps going.
        if (retryActivityDayRequestQueue.isEmpty() && retrySleepDayRequestQueue.isEmpty() && retryGraphDayRequestQueue.isEmpty()) {
            Log.d(TAG, "Stop retry request: No failed request need to retry");
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
            return;
        }
        synchronized (lock) {
            // The count is raised for all chains before any starts, so a chain that ends at once
            // cannot bring it to zero while others are still pending.
            activeRetryChains += (retryActivityDayRequestQueue.isEmpty() ? 0 : 1) + (retrySleepDayRequestQueue.isEmpty() ? 0 : 1) + (retryGraphDayRequestQueue.isEmpty() ? 0 : 1);
        }
        // The chains run side by side, each with at most one request in flight.
        if (!retryActivityDayRequestQueue.isEmpty()) {
            Log.d(TAG, String.format("Retry post request: %d activity day request need to retry", retryActivityDayRequestQueue.size()));
            retryPostActivityDayRequest();
        }
        if (!retrySleepDayRequestQueue.isEmpty()) {
            Log.d(TAG, String.format("Retry post request: %d sleep day request need to retry", retrySleepDayRequestQueue.size()));
            retryPostSleepDayRequest();
        }
        if (!retryGraphDayRequestQueue.isEmpty()) {
            Log.d(TAG, String.format("Retry post request: %d graph day request need to retry", retryGraphDayRequestQueue.size()));
            retryPostGraphDayRequest();
        }
        return;
    }

    private void retryPostActivityDayRequest() {
        FailedPostRequest request;
        // Polling under the lock keeps it from interleaving with the size checks in
        // checkQueuesStatus.
        synchronized (lock) {
            request = retryActivityDayRequestQueue.poll();
        }
        if (request != null) {
            Log.d(TAG, "Retry failed activity day request: " + request.getPostContent());
            APIClientX.StoryAPI.retryInsertActivityDay(request.getPostContent(), request.getCallId(), retryActivityDayRequestListener);
        } else {
            Log.d(TAG, "Stop retry failed activity day request");
            // Queue is empty, so this chain ends and reports to the shared counter.
            checkQueuesStatus();
        }
    }

    private void retryPostSleepDayRequest() {
        FailedPostRequest request;
        synchronized (lock) {
            request = retrySleepDayRequestQueue.poll();
        }
        if (request != null) {
            Log.d(TAG, "Retry failed sleep day request: " + request.getPostContent());
            // The listener continues the chain when the response arrives.
            APIClientX.StoryAPI.retryInsertSleepDay(request.getPostContent(), request.getCallId(), retrySleepDayRequestListener);
        } else {
            Log.d(TAG, "Stop retry failed sleep day request");
            checkQueuesStatus();
        }
    }

    private void retryPostGraphDayRequest() {
        FailedPostRequest request;
        synchronized (lock) {
            request = retryGraphDayRequestQueue.poll();
        }
        if (request != null) {
            Log.d(TAG, "Retry failed graph day request: " + request.getPostContent());
            // The listener continues the chain when the response arrives.
            APIClientX.StoryAPI.retryInsertGraphDay(request.getPostContent(), request.getCallId(), retryGraphDayRequestListener);
        } else {
            Log.d(TAG, "Stop retry failed graph day request");
            checkQueuesStatus();
        }
    }

    public static EvlariaXDataSynchronizer sharedInstance() {
        // Class-level lock, so concurrent first calls create only one instance.
        synchronized (EvlariaXDataSynchronizer.class) {
            if (sharedInstance == null) {
                sharedInstance = new EvlariaXDataSynchronizer();
            }
            return sharedInstance;
        }
    }

    public void addDataSyncRequest(int type) {
        Log.d(TAG, "A sync request is added into Queue, Type : " + type);
        // Added before the flag check, so a consumer that is already running will find it.
        requestCacheQueue.add(type);
        // Only the caller that flips false to true schedules; otherwise a consumer is already
        // pending or working and reaches this entry in turn.
        if (isRunning.compareAndSet(false, true)) {
            scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
        } else {
            Log.d(TAG, "Synchronizer is stop ");
        }
    }

    /**
     * Only clears the flag; a consumer already scheduled still runs, and the next
     * addDataSyncRequest can schedule another.
     */
    public void stopSendingRequest() {
        if (isRunning.get()) {
            isRunning.set(false);
            Log.d(TAG, "Synchronizer is stop ");
        }
    }

    private Runnable requestConsumer = new Runnable() {
        @Override
        public void run() {
            // One request per run; after RETRY_FAILED_POST the retry path, not this method,
            // schedules the next run.
            final Integer request = requestCacheQueue.poll();
            if (request == null) {
                Log.d(TAG, "No sync request in Queue, stop");
                isRunning.set(false);
                // Re-checks after clearing the flag: an add that landed between the poll and the
                // set saw isRunning true and did not schedule, so this restarts the consumer for
                // it.
                if (!requestCacheQueue.isEmpty() && isRunning.compareAndSet(false, true)) {
                    scheduler.schedule(requestConsumer, DELAY_TIME, TimeUnit.MILLISECONDS);
                }
                return;
            }
            Log.d(TAG, "Get food to consume, type :" + request);
            switch (request) {
                case RETRY_FAILED_POST:
                    retryFailedRequest();
                    break;
                default:
                    break;
            }
        }
    };
}
