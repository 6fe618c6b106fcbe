/*
 * Drives an app-message sync with the watch. startSyncing sends one operation request, marks the
 * state SYNCING and arms a one-shot timeout. Each incoming message is acked at once and then
 * decoded on a single background thread in arrival order. Status values from the watch end the
 * sync with completion or failure; a positive status carries a data payload that is turned into
 * Activity records and passed to the registered ISyncHandler. The handler must be registered
 * before startSyncing, since the callbacks dereference it without a check. Receivers are
 * registered in the constructor and stay active until stopSyncing.
 */
package com.evlaria.pebblesdk;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Implement syncing manually through PebbleKit sending packet to the watch
// A core class which controls the logic of syncing
class PebbleAppMesssage extends PebbleSyncingManager {

	private final Context mContext;
	private final UUID mUuid;
	private ISyncHandler mSyncHandler;
	
	private PebbleKit.PebbleAckReceiver mPebbleAckReceiver;
	private PebbleKit.PebbleDataReceiver mPebbleDataReceiver;
	private static final int OPERATION_KEY = 6;
	private static final int DONT_HAVE_SYNC = 0;
	private static final int APP_MESSAGE_DATA_KEY = 4;
	private static final int APP_MESSAGE_STATUS_KEY = 7;

	private static final int SYNC_FAILED = -1; // something went wrong
	private static final int NOT_FOUND_OR_DONE = -2; // done all files
	private static final int START_SYNCING = 0;
	private static final int SYNCING = 1;

	/**
	 * Written on the executor thread and on the thread calling startSyncing, hence volatile.
	 * processMessage acts only while it is SYNCING, so messages that arrive before startSyncing or
	 * after a terminal status are dropped.
	 */
	private volatile int mSyncState = START_SYNCING;

	/**
	 * Set true when a sync starts and cleared by any message seen while SYNCING. The timeout task
	 * reports a timeout only if it is still true when it fires.
	 */
	private volatile boolean isTimeOut = true;

	/**
	 * A single thread, so decoding and handler callbacks never overlap and follow arrival order.
	 */
	private final ExecutorService mProcessExecutor = Executors.newSingleThreadExecutor();

	public PebbleAppMesssage(Context context, UUID uuidOfPebble)
	{
		mContext = context;
		mUuid = uuidOfPebble;
		/*
		 *  0 for begin syncing, 
		 *  >0 syncing, 
		 *  -1 stop syncing because something went wrong, 
		 *  -2 stop syncing because done all files
		 */


		mPebbleAckReceiver = new PebbleKit.PebbleAckReceiver(uuidOfPebble) {
			@Override
			public void receiveAck(Context context, int transactionId) {
				processRecievedACK(transactionId);
			}
		};

		mPebbleDataReceiver = new PebbleKit.PebbleDataReceiver(uuidOfPebble) {
			@Override
			public void receiveData(Context context, final int transactionId,
					final PebbleDictionary data) {

				// The ack is sent on the receiver callback. Parsing runs on one background thread
				// in arrival order, so handler callbacks come off the main thread.
				PebbleKit.sendAckToPebble(mContext, transactionId);

				mProcessExecutor.execute(new Runnable(){
					@Override
					public void run() {
						processMessage(data);
					}
				});
			}
		};
		
	
		// Registration happens here, so messages are acked and queued from construction on, even
		// before startSyncing.
		PebbleKit.registerReceivedDataHandler(context, mPebbleDataReceiver);
		PebbleKit.registerReceivedAckHandler(context, mPebbleAckReceiver);
	}
	private void processRecievedACK(int transactionId) {
	}

	private void processMessage(PebbleDictionary data) {
		if(mSyncState == SYNCING)
		{
			isTimeOut = false;
			// A message without the status key is ignored. A value above 0 is the number of files
			// left and comes with data; 0 and other negatives do nothing.
			Long statusValue = data.getInteger(APP_MESSAGE_STATUS_KEY);
			if (statusValue == null) {
				return;
			}
			int status = statusValue.intValue();
			switch(status)
			{
			case NOT_FOUND_OR_DONE:
				mSyncState = NOT_FOUND_OR_DONE;
				// After this the state is no longer SYNCING, so later messages are ignored. The
				// timeout task may still fire, but it finds isTimeOut already false.
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_COMPLETED, "Status: " + status +"\n--------------");
				break;
			case SYNC_FAILED:
				// something went wrong - BAIL
				mSyncState = SYNC_FAILED;
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_FAILED, "Status: " + status +"\n--------------");
				break;
			default:
				if (status > 0) {
					byte[] dataContainer = data.getBytes(APP_MESSAGE_DATA_KEY);
					// process minute-data packets
					parsingData(dataContainer, status);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Sums steps, points and variances over all activities into an indented text block; an empty
	 * list gives zeros.
	 */
	private String getDataLog(ArrayList<Activity> activities)
	{
		String dataLog = "";
		
		int totalSteps = 0;
		int totalPoints = 0;
		int totalVariances = 0;
		for (Activity activity: activities) {
			totalSteps += activity.getSteps();
			totalPoints += activity.getPoints();
			totalVariances += activity.getVariances();
		}
		dataLog += "\n    Steps: " + totalSteps;
		dataLog += "\n    Points: " + totalPoints;
		dataLog += "\n    Variances: " + totalVariances;
		dataLog += "\n    -----------------";
		
		return dataLog;
	}
	
	private void parsingData(byte[] data, int status) {
		// A payload of exactly four bytes produces no handler callback. Any other length is
		// decoded into activities and reported with a text summary and a hex dump.
		if(data.length == 4)
		{
			SyncDataUtil.getUnsignedInt32FromFourBytes(data);
		}
		else
		{
			ArrayList<Activity> activities = SyncDataUtil.getData(data);
			String dataInfo = "Status: " + status + " file(s) left.\n"
					+ "    Timestamp: " 	+ SyncDataUtil
					.getUnsignedInt32FromFourBytes(data);
			dataInfo += getDataLog(activities);

			String escapedHexData = "Status: " + status + "\n" + "Hex data: "
					+ SyncDataUtil.bytesToString(data) + "\n--------------";
			
			mSyncHandler.onDataReceived(activities, dataInfo, escapedHexData);
		}
	}

	@Override
	public void registerDataReceiver(ISyncHandler syncHandler) {
		mSyncHandler = syncHandler;		
	}

	@Override
	public void startSyncing(long timeoutMilliseconds) {
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(OPERATION_KEY, DONT_HAVE_SYNC);
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, 0);
		mSyncState = SYNCING;
		// Reset before the timer is armed, so a message left over from an earlier sync cannot
		// suppress this sync's timeout.
		isTimeOut = true;
		new Timer().schedule(
				new SyncTimeoutTask(), timeoutMilliseconds);
	}

	@Override
	public void stopSyncing() {
		// The null checks make repeated calls harmless, since each receiver is unregistered only
		// once. shutdown lets already queued messages finish decoding but accepts no new work.
		if (mPebbleDataReceiver != null)
		{
			mContext.unregisterReceiver(mPebbleDataReceiver);
			mPebbleDataReceiver = null;
			mProcessExecutor.shutdown();
		}

		if (mPebbleAckReceiver != null)
		{
			mContext.unregisterReceiver(mPebbleAckReceiver);
			mPebbleAckReceiver = null;
		}
	}

	private class SyncTimeoutTask extends TimerTask
	{
		@Override
		public void run() 
		{
			if(isTimeOut)
			{
				// Runs on the Timer's own thread, not on the executor thread.
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_TIMEOUT, "");
			}
		}
	}
}
