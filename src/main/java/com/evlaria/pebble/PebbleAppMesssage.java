/*
 * Runs the data sync with a watch app over app messages. The constructor registers a data receiver
 * that acks each incoming message and hands it to a single-thread executor, so messages are
 * processed one at a time in arrival order. startSyncing sends operation 0, moves the state to
 * SYNCING and arms a timer. While the state is SYNCING, processMessage clears the timeout flag and
 * then reports completion, reports failure, or parses the data bytes into Activity objects for the
 * registered ISyncHandler. The handler must be registered before messages or the timeout arrive,
 * because the callbacks use it without a null check.
 */
package com.evlaria.pebble;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.PebbleKit.PebbleAckReceiver;
import com.getpebble.android.kit.PebbleKit.PebbleDataReceiver;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class PebbleAppMesssage extends PebbleSyncingManager {
	private static final int APP_MESSAGE_DATA_KEY = 4;
	private static final int APP_MESSAGE_STATUS_KEY = 7;
	private static final int DONT_HAVE_SYNC = 0;
	private static final int NOT_FOUND_OR_DONE = -2;
	private static final int OPERATION_KEY = 6;
	private static final int START_SYNCING = 0;
	private static final int SYNCING = 1;
	private static final int SYNC_FAILED = -1;
	/**
	 * Starts true and is set true again by each startSyncing; any message processed while syncing
	 * sets it false, so the pending timer stays silent.
	 */
	private volatile boolean isTimeOut = true;
	private final Context mContext;
	private PebbleAckReceiver mPebbleAckReceiver;
	private PebbleDataReceiver mPebbleDataReceiver;
	// mSyncHandler for returning data to caller
	private ISyncHandler mSyncHandler;
	/**
	 * Written by startSyncing on the caller's thread and by processMessage on the executor thread,
	 * hence volatile.
	 */
	private volatile int mSyncState = DONT_HAVE_SYNC;
	private final UUID mUuid;
	/**
	 * A single worker keeps message handling serialized, so a state change made by one message is
	 * seen by the next.
	 */
	private final ExecutorService mMessageExecutor = Executors.newSingleThreadExecutor();

	// ctor
	public PebbleAppMesssage(Context context, UUID appUuid) {
		mContext = context;
		this.mUuid = appUuid;

		mPebbleAckReceiver = new PebbleKit.PebbleAckReceiver(mUuid) {

			public void receiveAck(Context context, int transactionId) {
				processRecievedACK(transactionId);
			}

		};

		mPebbleDataReceiver = new PebbleKit.PebbleDataReceiver(mUuid) {

			@Override
			public void receiveData(final Context context,
					final int transactionId, final PebbleDictionary data) {
				// All data should be acked by the receiver
				PebbleKit.sendAckToPebble(mContext, transactionId);

				// Process receiving data in a bg thread
				mMessageExecutor.execute(new Runnable() {
					public void run() {
						processMessage(data);
					}
				});
			}

		};

		PebbleKit.registerReceivedDataHandler(context, mPebbleDataReceiver);
		PebbleKit.registerReceivedAckHandler(context, mPebbleAckReceiver);
	}

	/**
	 * Sums steps, points and variances over the whole batch; an empty list gives 0 for each, and
	 * activities with 10 and 5 steps give Steps: 15.
	 */
	private String getDataLog(ArrayList<Activity> listActivities) {
		String dataLog = "";
		
		int points = 0;
		int steps = 0;
		int variances = 0;
		
		for (Activity activity : listActivities) {
			steps += activity.getSteps();
			points += activity.getPoints();
			variances += activity.getVariances();
		}
		
		dataLog = dataLog + "\n    Steps: " + steps +
				"\n    Points: " + points +
				"\n    Variances: " + variances + 
				"\n    -----------------";
		return dataLog;
	}
	
	/**
	 * A 4-byte payload is read as one unsigned 32-bit value and nothing is reported. Any other
	 * length is parsed into activities, and both a summary and a hex dump go to the handler.
	 * syncStatus is the message's positive status value, shown as the number of files left.
	 */
	private void parsingData(byte[] data, int syncStatus) {
		if (data.length == 4) {
			SyncDataUtil.getUnsignedInt32FromFourBytes(data);
		} else {
			ArrayList<Activity> listActivities = SyncDataUtil.getData(data);
			String parsedData = "Status: " + syncStatus + " file(s) left.\n"
					+ "    Timestamp: "
					+ SyncDataUtil.getUnsignedInt32FromFourBytes(data)
					+ getDataLog(listActivities);
			String rawHexData = "Status: " + syncStatus + "\n"
					+ "Hex data: " + SyncDataUtil.bytesToString(data)
					+ "\n--------------";
			mSyncHandler.onDataReceived(listActivities, parsedData, rawHexData);
		}

	}

	private void processMessage(PebbleDictionary msg) {
		// Messages that arrive before startSyncing, or after a terminal status has moved the state
		// off SYNCING, are dropped.
		if (mSyncState == PebbleAppMesssage.SYNCING) {
			isTimeOut = false;
			// get syncStatus
			Long statusValue = msg.getInteger(APP_MESSAGE_STATUS_KEY);
			// A message with no status entry is ignored here, but it has already cleared the
			// timeout flag.
			if (statusValue == null) {
				return;
			}
			int status = statusValue.intValue();

			// -2 ends the sync as completed and -1 as failed, and both move the state off SYNCING.
			// Any status above 0 carries data to parse; status 0 is neither handled nor reported.
			if (status == NOT_FOUND_OR_DONE) {
				mSyncState = NOT_FOUND_OR_DONE;
				// report done
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_COMPLETED,
						"Status: " + status + "\n--------------");
			} else if (status == SYNC_FAILED) {
				mSyncState = SYNC_FAILED;
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_FAILED, 
						"Status: " + status + "\n--------------");
				return;
			} else if (status > START_SYNCING) {
				// get data, parsing data
				parsingData(msg.getBytes(APP_MESSAGE_DATA_KEY), status);
			}
		}
	}

	/** Handle ack received from PebbleKit.sendDataToPebbleWithTransactionId() */
	private void processRecievedACK(int transactionId) {

	}

	@Override
	public void registerDataReceiver(ISyncHandler callback) {
		mSyncHandler = callback;
	}

	@Override
	public void startSyncing(long timeOut) {
		// Sends operation 0 under key 6 with transaction id 0, then arms the timeout.
		PebbleDictionary msg = new PebbleDictionary();
        msg.addInt32(OPERATION_KEY, START_SYNCING);
        // msg with operation key is 0
        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, START_SYNCING);

        mSyncState = SYNCING;
        // Re-armed here so that a flag cleared by an earlier sync does not silence this run's
        // timer.
        isTimeOut = true;
		// Uses a new Timer for each call. The task runs once, after timeOut milliseconds.
		new Timer().schedule(new SyncTimeoutTask(), timeOut);
	}

	@Override
	public void stopSyncing() {
		// The null checks make a repeated call skip the unregister calls. The receivers are never
		// registered again, so no further messages reach this instance.
		if (mPebbleDataReceiver != null) {
			mContext.unregisterReceiver(mPebbleDataReceiver);
			mPebbleDataReceiver = null;
		}

		if (mPebbleAckReceiver != null) {
			mContext.unregisterReceiver(mPebbleAckReceiver);
			mPebbleAckReceiver = null;
		}
		mMessageExecutor.shutdown();
	}
	
	/**
	 * Reads the shared isTimeOut flag when it fires, not when it is scheduled.
	 */
	private class SyncTimeoutTask extends TimerTask {

		@Override
		public void run() {
			if (isTimeOut) {
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_TIMEOUT, "");
			}
		}
		
	}
}
