/*
 * Collects minute-by-minute activity through Pebble data logging and reports it to an
 * ISyncHandler. startSyncing is accepted only when idle; it sends a sync request, registers the
 * data-log receiver, asks for this app's logs and arms a timer. Packets with the expected tag move
 * the state to RECEIVING and are decoded on the Handler's thread into Activity records, each one
 * minute later than the last. The timer task ends the sync with a timeout if nothing arrived.
 * Otherwise it keeps rearming itself every three seconds until a window passes with no new packet,
 * then reports completion and stops.
 */
package com.evlaria.pebblesdk;

import android.content.Context;
import android.os.Handler;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class PebbleDataLogging extends PebbleSyncingManager {

	/**
	 * These four fields are static and shared by all instances, so a second instance would
	 * overwrite the first one's context, handler and state.
	 */
	private static UUID mUuid = null;
	private static Context mContext = null;
	private static ISyncHandler mSyncHandler;
	private static int mSyncingState;

	private PebbleKit.PebbleDataLogReceiver mDataLogReceiver = null;
	private PebbleKit.PebbleAckReceiver mPebbleAckReceiver;
	private Handler mHandler = null;
	
	private final static int SYNC_TRANSACTION_ID = 2;
	private final static int SYNC_OPERATION_KEY = 2;
	private final static int SYNC_OPERATION_VALUE = 1;
	private static final int PEBBLE_DATA_TAG = 0x1234;
	private static final int SYNC_STATE_IDLE = 0;
	private static final int SYNC_STATE_STARTED = 1;
	private static final int SYNC_STATE_WAITING_FOR_TIMEOUT = 2;
	private static final int SYNC_STATE_RECEIVING = 3;
	private static final int LENGTH_START_INDEX = 4;
	private static final int TIMESTAMP_START_INDEX = 8;
	private static final int SYNC_START_DATA_INDEX = 16;
	
	public PebbleDataLogging(Context context, UUID uuidOfPebble) {
		mContext = context;
		mUuid = uuidOfPebble;
		mSyncingState = SYNC_STATE_IDLE;

		mDataLogReceiver = new PebbleKit.PebbleDataLogReceiver(uuidOfPebble) {
			@Override
			public void receiveData(Context context, UUID logUuid,
					Long timestamp, Long tag, final byte[] data) {
				switch(tag.intValue()) {
				case PEBBLE_DATA_TAG:
					mSyncingState = SYNC_STATE_RECEIVING;
					// Read once into a local, so a stopSyncing that clears the field between the
					// check and the post cannot cause a null dereference.
					Handler handler = mHandler;
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Cloned so the posted task works on its own copy of the bytes.
								processingData(data.clone());
							}
						});							}
					break;
				default:
					break;
				}

			}
		};

		mPebbleAckReceiver = new PebbleKit.PebbleAckReceiver(uuidOfPebble) {

			@Override
			public void receiveAck(Context context, int transactionId) {
			}
		};
	}

	private long convertToUnixTimeStamp(long timeStampInSeconds)
	{
		// The zone's raw offset is removed. With a raw offset of +3600000 ms, 3600000/1000
		// = 3600 seconds are subtracted.
		return timeStampInSeconds-(TimeZone.getDefault().getRawOffset()/1000);
	} 
	
	private void processingData(byte[] data)
	{
		// Needs at least the 12 bytes that end with the timestamp field. A null or shorter payload
		// reports nothing.
		if (data == null || data.length < TIMESTAMP_START_INDEX + 4) {
			return;
		}
		ArrayList<Activity> activities = new ArrayList<Activity>();
		String dataLog = "";
		String escapedHexData = "";
		String logData="";
		logData +=SyncDataUtil.bytesToString(data);
		long timeStamp = 0; // in second
		if (timeStamp == 0) {
			timeStamp = convertToUnixTimeStamp(SyncDataUtil.getUnsignedInt32FromFourBytes(SyncDataUtil.copyBytes(data, TIMESTAMP_START_INDEX, 4)));
			dataLog += "\n TimeStamp: " + timeStamp;
		}

		//Get length of the data logging
		long length=SyncDataUtil.getUnsignedInt32FromFourBytes(SyncDataUtil.copyBytes(data, LENGTH_START_INDEX, 4));

		int i=SYNC_START_DATA_INDEX;
		// Records are read from byte 16 up to the smaller of the declared length and the real
		// payload length.
		long end = Math.min(length, (long) data.length);
		while(i<end)
		{
			short tmpTwoBytes=(short)SyncDataUtil.getUnsignerInt8FromByte(data[i]);
			// An odd first byte starts a packed two-byte record. Example bytes 0x35 0x47: steps =
			// (0x35 & 0xf) - 1 = 4; (3 << 6) + 0x47 = 263, so points = 263 & 3 = 3 and variance =
			// 263 >> 2 = 65.
			if(tmpTwoBytes%2==1)
			{
				if (i + 1 >= data.length) {
					break;
				}
				int steps=(tmpTwoBytes&0xf)-1;
				int variance=((tmpTwoBytes>>4)<<6)+SyncDataUtil.getUnsignerInt8FromByte(data[i+1]);
				int points=variance&0x03;
				variance=variance>>2;
				i=i+2;
				Activity activity = new Activity(steps, points, variance, timeStamp);
				activities.add(activity);
				// Each record advances the running timestamp by one minute, so record n starts
				// n*60 seconds after the header timestamp.
				timeStamp = activity.getEndTimeStamp();
			}
			else if(tmpTwoBytes==220)
			{
				// Byte 220 starts a six-byte record. Steps and points are 16-bit values at offsets
				// 2 and 4, and the byte after the marker is skipped; a truncated record ends
				// parsing.
				if (i + 6 > data.length) {
					break;
				}
				int steps=(SyncDataUtil.getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(data, i+2, 2)));
				int points=(SyncDataUtil.getUnsignedInt16fromTwoBytes(SyncDataUtil.copyBytes(data, i+4, 2)));
				
				Activity activity = new Activity(steps, points, 0, timeStamp);
				activities.add(activity);
				timeStamp = activity.getEndTimeStamp();
				i=i+6;
			}
			else
			{
				// Any other even byte: steps is this byte and points is the next, both 0..255,
				// with no variance.
				if (i + 1 >= data.length) {
					break;
				}
				int steps=SyncDataUtil.getUnsignerInt8FromByte(data[i]);
				int points=SyncDataUtil.getUnsignerInt8FromByte(data[i+1]);
				
				Activity activity = new Activity(steps, points, 0, timeStamp);
				activities.add(activity);
				timeStamp = activity.getEndTimeStamp();
				i=i+2;
			}
		}
		
		escapedHexData = logData;
		pushDataToSyncHandler(activities, dataLog, escapedHexData);
	}
	
	private void pushDataToSyncHandler(ArrayList<Activity> activities, String dataLog, String escapedHexData)
	{
		int totalSteps = 0;
		int totalPoints = 0;
		int totalVariances = 0;
		for (Activity activity: activities) {
			totalSteps += activity.getSteps();
			totalPoints += activity.getPoints();
			totalVariances += activity.getVariances();
		}
		dataLog += "\n  Steps: " + totalSteps;
		dataLog += "\n  Points: " + totalPoints;
		dataLog += "\n  Variances: " + totalVariances;
		dataLog += "\n  -------------";
		
		
		// Runs on the Handler's thread. The summary counts one minute per record.
		mSyncHandler.onDataReceived(activities, "Received data(" + activities.size() + " min(s)):" + dataLog, "Hex data: " + escapedHexData);
		
	}

	private void sendSyncingRequest(){
		// Create the data dictionary to placed into transaction
		PebbleDictionary dict = new PebbleDictionary();

		// The operation to perform
		dict.addInt32(SYNC_OPERATION_KEY, SYNC_OPERATION_VALUE);
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, dict, SYNC_TRANSACTION_ID);
		// The ack receiver ignores acks. It is registered here and unregistered in stopSyncing.
		PebbleKit.registerReceivedAckHandler(mContext, mPebbleAckReceiver);
	}

	@Override
	public void registerDataReceiver(ISyncHandler syncHandler) {
		mSyncHandler = syncHandler;
		
	}

	@Override
	public void startSyncing(long timeoutMilliseconds) {
		if(mSyncingState == SYNC_STATE_IDLE) {
			if(mHandler == null) {
				// The no-argument Handler binds to the calling thread's Looper, so startSyncing
				// must run on a thread that has one. Decoding and handler callbacks then run on
				// that thread.
				mHandler = new Handler();
			}
			sendSyncingRequest();
			PebbleKit.registerDataLogReceiver(mContext, mDataLogReceiver);
			PebbleKit.requestDataLogsForApp(mContext, mUuid);

			mSyncingState = SYNC_STATE_STARTED;
			new Timer().schedule(
					new ReceivedDataTask(), timeoutMilliseconds);

		}
	}

	private class ReceivedDataTask extends TimerTask
	{
		private final static long TIMEOUT_MILLISECONDS = 3000;
		@Override
		public void run() {
			// On each fire, STARTED means nothing arrived, so the sync times out. RECEIVING means
			// packets came since the last check, so the task waits three more seconds. WAITING
			// means a full window passed quietly, so the sync completes. A packet that arrives
			// during the window sets the state back to RECEIVING and extends the wait.
			switch(mSyncingState)
			{
			case SYNC_STATE_IDLE:
				break;
			case SYNC_STATE_RECEIVING:
				new Timer().schedule(
						new ReceivedDataTask(), TIMEOUT_MILLISECONDS);
				mSyncingState = SYNC_STATE_WAITING_FOR_TIMEOUT;
				break;
			case SYNC_STATE_STARTED:
				// nothing was received before the timeout
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_TIMEOUT, "");
				stopSyncing();
				break;
			case SYNC_STATE_WAITING_FOR_TIMEOUT:
				mSyncHandler.onSyncCompleted(ISyncHandler.PEBBLE_SYNC_COMPLETED, "");
				stopSyncing();
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void stopSyncing() {
		// The data-log and ack receivers are unregistered. Clearing the handler makes later packets be
		// dropped.
		if(mDataLogReceiver != null && mSyncingState != SYNC_STATE_IDLE) {
			mContext.unregisterReceiver(mDataLogReceiver);
			mContext.unregisterReceiver(mPebbleAckReceiver);
			mSyncingState = SYNC_STATE_IDLE;
			if(mHandler != null) // Prevent memory leak
			{						
				mHandler = null;
			}
		}		
	}

}
