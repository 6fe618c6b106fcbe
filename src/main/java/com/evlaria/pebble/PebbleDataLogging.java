package com.evlaria.pebble;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Syncs activity data from Pebble through data logging: requests the logs of the app,
 * decodes the received raw data and passes the activities to the registered sync handler.
 */
class PebbleDataLogging extends PebbleSyncingManager {
    /**
     * The identity hash in the tag tells apart the log lines of separate instances, since most of
     * the state below is static and shared.
     */
    private String TAG = PebbleDataLogging.class.getSimpleName() +
            "[" + System.identityHashCode(this) + "]";

    // App sync state: IDLE
    private static final int SYNC_STATE_IDLE = 0;
    // App sync state: START
    private static final int SYNC_STATE_STARTED = 1;
    // App sync state: WAITING FOR TIMEOUT
    private static final int SYNC_STATE_WAITING_FOR_TIMEOUT = 2;
    // App sync state: RECEIVING DATA
    private static final int SYNC_STATE_RECEIVING = 3;

    // Current state of syncing activities from Pebble
    private static int mSyncingState;

    // Receiver for data logs from Pebble
    private PebbleKit.PebbleDataLogReceiver mDataLogReceiver = null;

    // Simple receiver for ACK
    private PebbleKit.PebbleAckReceiver mPebbleAckReceiver;

    /**
     * These fields are static, so every new instance overwrites the context, handler and UUID used
     * by all earlier instances.
     */
    private static Context mContext;
    private static ISyncHandler mSyncHandler;
    private static UUID mUuid;

    // Pebble data tag
    private static final int PEBBLE_DATA_TAG = 0x00001234;

    // Transaction ID for Android to Pebble
    private static final int SYNC_TRANSACTION_ID = 0x02;

    // Key and value of the syncing command
    private static final int SYNC_OPERATION_VALUE = 0x01;
    private static final int SYNC_OPERATION_KEY = 0x02;

    // Timestamp start index
    private static final int TIMESTAMP_START_INDEX = 8;
    // Length start index
    private static final int LENGTH_START_INDEX = 4;
    // The start index of actual data
    private static final int SYNC_START_DATA_INDEX = 16;

    // Track how many data bytes array haven't processed (to know Syncing completed)
    private volatile int mRemainNumberOfData = 0;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;

    private SimpleDateFormat mDateFormat;

    public PebbleDataLogging(Context context, UUID uuid) {
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US /* Set "Locale.US" to show English numbers */);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Initialize Data Logging receiver
        mDataLogReceiver = new PebbleKit.PebbleDataLogReceiver(uuid) {
            @Override
            public void receiveData(Context context, UUID logUuid, Long timestamp, Long tag, final byte[] data) {
                Log.d(TAG, "PebbleDataLogReceiver - receiveData: {tag:" + tag.intValue() + ", length:" + data.length + ", data=" + SyncDataUtil.bytesToString(data, "") + "}");

                switch (tag.intValue()) {
                    // Only logs with this tag are decoded; every other tag is ignored.
                    case PEBBLE_DATA_TAG: {
                        // Switching to RECEIVING makes the pending timeout task start another wait
                        // cycle instead of ending the sync.
                        mSyncingState = SYNC_STATE_RECEIVING;
                        Handler handler = mHandler;
                        if (handler != null) {
                            Log.d(TAG, "Processing data. {length=" + data.length + "}");
                            // The counter is raised before posting so the timeout task sees this
                            // chunk as pending; processingData lowers it on every path.
                            mRemainNumberOfData++;

                            // Post to separated thread mHandler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Process data in a separated thread
                                    processingData(data.clone());
                                }
                            });
                            return;
                        }
                        Log.e(TAG, "Something is wrong. {state=" + mSyncingState + "}");
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // Ack Received Trigger
        mPebbleAckReceiver = new PebbleKit.PebbleAckReceiver(uuid) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                Log.d("PebbleDataLogging", "PebbleAckReceiver - receiveAck.");
            }
        };

        // Assign static global fields
        mContext = context;
        mUuid = uuid;

        mSyncingState = SYNC_STATE_IDLE;
    }

    @Override
    public void registerDataReceiver(ISyncHandler syncListener) {
        mSyncHandler = syncListener;
    }

    /**
     * Start watching Pebble
     */
    @Override
    public void startSyncing(long timeout) {
        // A call while a sync is running is ignored, and so is its timeout.
        if (mSyncingState == SYNC_STATE_IDLE) {
            // The thread and handler must exist before registration, because data log callbacks
            // are delivered on this handler.
            mHandlerThread = new HandlerThread("PebbleProcessingData", Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            // Send Syncing request
            sendSyncingRequest();

            // Register DataLogReceiver with handler
            IntentFilter filter = new IntentFilter(Constants.INTENT_DL_RECEIVE_DATA);
            filter.addAction(Constants.INTENT_DL_FINISH_SESSION);
            mContext.registerReceiver(mDataLogReceiver, filter, null, mHandler);
            // request for data logs from Pebble
            PebbleKit.requestDataLogsForApp(mContext, mUuid);
            // update syncing state
            mSyncingState = SYNC_STATE_STARTED;

            // Start timer for timeout task
            new Timer().schedule(new ReceivedDataTask(), timeout);
        }
    }

    /**
     * Shifts the timestamp by the offset of the default time zone
     */
    private long convertToUnixTimestamp(long timestamp) {
        TimeZone tz = TimeZone.getDefault();
        // getOffset gives milliseconds, so it is divided into seconds. With a +2 h zone, 7,200,000
        // ms becomes 7200 s subtracted.
        return timestamp - (tz.getOffset(timestamp * 1000L) / 1000L);
    }

    /**
     * This quits and clears the processing thread, so it must run only once per sync.
     */
    private void notifySyncResult(int result) {
        /* Release processing thread */
        mHandlerThread.quit();
        mHandlerThread = null;
        mHandler = null;
        /* Notify result to caller */
        mSyncHandler.onSyncCompleted(result, "");
    }

    private void processingData(byte[] rawData) {
        ArrayList<Activity> activities = new ArrayList<>();

        // A short chunk still lowers the pending counter and may finish a sync that already timed
        // out.
        if (rawData == null || rawData.length < SYNC_START_DATA_INDEX) {
            Log.e(TAG, "Data too short. {length=" + (rawData == null ? 0 : rawData.length) + "}");
            synchronized (this) {
                mRemainNumberOfData--;
                if (mSyncingState == SYNC_STATE_IDLE && mRemainNumberOfData == 0) {
                    notifySyncResult(ISyncHandler.PEBBLE_SYNC_COMPLETED);
                }
            }
            return;
        }

        String hexData = SyncDataUtil.bytesToString(rawData);
        // Header layout: bytes 4-7 hold the length and bytes 8-11 the timestamp, both
        // little-endian, and records start at byte 16.
        long timestamp = convertToUnixTimestamp(SyncDataUtil.getUnsignedInt32FromFourBytes(SyncDataUtil.copyBytes(rawData, TIMESTAMP_START_INDEX, 4)));
        long fileTimestamp = timestamp;
        long steps = 0;
        long totalPoints = 0;

        long dataLength = SyncDataUtil.getUnsignedInt32FromFourBytes(SyncDataUtil.copyBytes(rawData, LENGTH_START_INDEX, 4));
        // The declared length is capped so it can never index past the received array.
        dataLength = Math.min(dataLength, (long) rawData.length);
        int index = SYNC_START_DATA_INDEX;
        while (index < dataLength) {
            Activity activity = null;
            int step, points = 0, variance = 0;

            // A single trailing byte that cannot form a record is dropped.
            if (index + 2 > dataLength) {
                break;
            }
            int b1 = SyncDataUtil.getUnsignerInt8FromByte(rawData[index]);
            int b2 = SyncDataUtil.getUnsignerInt8FromByte(rawData[index + 1]);

            // Example: b1=0x35, b2=0x86 gives step 5-1=4, points 0x86&3=2, variance ((3<<6)+134)>>2=81.
            if (b1 % 2 == 1) {
                // Packed 2-octet encoding (first byte odd)
                step = (b1 & 0x0F) - 1;
                points = b2 & 3;
                variance = ((b1 >> 4 << 6) + b2) >> 2;
                index += 2;
            } else {
                if (b1 == 220) {
                    // Extended encoding: two 16-bit values follow
                    if (index + 6 > dataLength) {
                        break;
                    }
                    step = SyncDataUtil.getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(rawData, index + 2, 2));
                    points = SyncDataUtil.getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(rawData, index + 4, 2));
                    index += 6;
                } else {
                    // Plain 2-octet encoding
                    step = b1;
                    points = b2;
                    index += 2;
                }
            }

            // Summary data
            activity = new Activity(step, points, variance, timestamp);
            activities.add(activity);

            // Update timestamp
            timestamp = activity.getEndTimeStamp();
            // Update total values
            steps += step;
            totalPoints += points;
        }
        // Summary data as string
        String fileTimestampStr = mDateFormat.format(new java.sql.Date(fileTimestamp * 1000L));
        // Each activity counts as one minute of duration, and points are the summed record points.
        String summaryData = String.format("fileTimestamp: %d (%s), duration: %d mins, steps: %d, points: %d", fileTimestamp, fileTimestampStr, activities.size(), steps, totalPoints);
        Log.d(TAG, "Processed data. {" + summaryData + "}");
        // Send data to Handler
        pushDataToSyncHandler(activities, summaryData, hexData);
        // Once the timeout has moved the state to IDLE, the last chunk that finishes processing
        // reports completion.
        synchronized (this) {
            // Update status
            mRemainNumberOfData--;
            if (mSyncingState == SYNC_STATE_IDLE && mRemainNumberOfData == 0) {
                notifySyncResult(ISyncHandler.PEBBLE_SYNC_COMPLETED);
            }
        }
    }

    private void pushDataToSyncHandler(ArrayList<Activity> activities, String summaryData, String hexData) {
        mSyncHandler.onDataReceived(activities, summaryData, "Hex data: " + hexData);
    }

    private void sendSyncingRequest() {
        PebbleDictionary dataToSend = new PebbleDictionary();

        // Syncing command
        dataToSend.addInt32(SYNC_OPERATION_KEY, SYNC_OPERATION_VALUE); // Command

        // Transfer data to Pebble
        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, dataToSend, SYNC_TRANSACTION_ID);
        // Add sending ACK handler
        PebbleKit.registerReceivedAckHandler(mContext, mPebbleAckReceiver);
        // Log debugging
        Log.d(TAG, "sendSyncingRequest");
    }

    /**
     * Stop watching Pebble
     */
    @Override
    public void stopSyncing() {
        // The guard keeps the receiver from being unregistered twice.
        synchronized (this) {
            if ((mDataLogReceiver != null) && (mSyncingState != SYNC_STATE_IDLE)) {
                mSyncingState = SYNC_STATE_IDLE;

                // Unregister Pebble Data Receiver
                mContext.unregisterReceiver(mDataLogReceiver);
                mContext.unregisterReceiver(mPebbleAckReceiver);
                // With no data pending, no chunk will release the processing thread
                if (mRemainNumberOfData == 0) {
                    mHandlerThread.quit();
                }
            }
        }
    }

    /**
     * Timer Task, it will stop and change state to Idle if no data received
     */
    private class ReceivedDataTask extends TimerTask {
        /**
         * Only the first wait uses the caller's timeout; every later cycle waits 3 s.
         */
        private static final long TIMEOUT_MILLISECONDS = 3000L;

        @Override
        public void run() {
            // if syncing state is started, it means no data received in time out period
            switch (mSyncingState) {
                // STARTED means no data arrived since the request, reported as result 2.
                case SYNC_STATE_STARTED: // no data at all
                    Log.d(TAG, "TimeoutTask: timed out - no data at all.");
                    stopSyncing();
                    notifySyncResult(ISyncHandler.PEBBLE_SYNC_TIMEOUT);
                    break;
                case SYNC_STATE_WAITING_FOR_TIMEOUT: // no new data received
                    Log.d(TAG, "TimeoutTask: timed out.");
                    synchronized (PebbleDataLogging.this) {
                        stopSyncing();
                        // With data still being processed, the result is notified once processing ends
                        if (mRemainNumberOfData > 0) {
                            break;
                        }
                        notifySyncResult(ISyncHandler.PEBBLE_SYNC_COMPLETED);
                    }
                    break;
                // Data arrived during the last period, so wait once more; new data flips the state
                // back to RECEIVING.
                case SYNC_STATE_RECEIVING:
                    Log.d(TAG, "TimeoutTask: starting new cycle.");
                    new Timer().schedule(new ReceivedDataTask(), TIMEOUT_MILLISECONDS);
                    mSyncingState = SYNC_STATE_WAITING_FOR_TIMEOUT;
                    break;
            }
        }
    }


}
