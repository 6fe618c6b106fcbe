/*
 * Sends settings and requests to the watch app and turns its replies into handler callbacks. Each
 * setter clamps its int to 0–65535, sends it as a uint16 under its own key, and uses that key as
 * the transaction id. Replies arrive only after registerBroadcast has registered the data
 * receiver. A combined steps-and-points integer is split into two 16-bit halves; otherwise a
 * version string is forwarded. The registration flag is static and therefore shared by every
 * instance.
 */
package com.evlaria.pebble;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.PebbleKit.PebbleAckReceiver;
import com.getpebble.android.kit.PebbleKit.PebbleDataReceiver;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

class PebbleConfig {
	/**
	 * Reply keys and outgoing keys share one number space; for example, 1 is both the version
	 * reply key and the set-points key, and the direction of the message tells them apart.
	 */
	private static final int KEY_GET_STEPS_AND_POINTS = 2;
	private static final int KEY_GET_STEPS_POINTS = 6;
	private static final int KEY_GET_VERSION = 5;
	private static final int KEY_GET_WATCHAPP_VERSION = 1;
	private static final int KEY_SET_POINTS = 1;
	private static final int KEY_SET_POINTS_GOAL = 0;
	private static final int KEY_SET_SLEEP_GOAL = 4;
	private static final int KEY_SET_STEPS = 3;
	/**
	 * Divisor that separates the high and low 16 bits of the packed steps-and-points value.
	 */
	private static final long TWO_POW_SIXTEEN = 65536L;
	static boolean isRegistered = false;

	private final Context mContext;
	private final PebbleAckReceiver mPebbleAckReceiver;
	private PebbleConfigHandler mPebbleConfigHandler;
	private final PebbleDataReceiver mPebbleDataReceiver;
	private final UUID mUuid;

	public PebbleConfig(Context context, UUID appUuid) {
		mContext = context;
		mUuid = appUuid;

		mPebbleAckReceiver = new PebbleKit.PebbleAckReceiver(mUuid) {

			/** Handle ack received from PebbleKit.sendDataToPebbleWithTransactionId() */
			@Override
			public void receiveAck(Context context, int transactionId) {
			}

		};

		mPebbleDataReceiver = new PebbleKit.PebbleDataReceiver(mUuid) {
			/** Handle data received from the watch app */
			@Override
			public void receiveData(Context context, int transactionId, PebbleDictionary data) {
				// Every message is acked first, before the receiver checks whether it carries
				// anything this class handles.
				PebbleKit.sendAckToPebble(mContext, transactionId);
				
				Long stepsAndPoints = data.getInteger(KEY_GET_STEPS_AND_POINTS);
				
				if (stepsAndPoints != null) {
					// The high half is steps and the low half is points: 196618 = 3*65536 + 10
					// gives steps 3 and points 10. This requires registerDataRecevier to have been
					// called.
					mPebbleConfigHandler.onStepsAndPointsEventListener((int) (stepsAndPoints/TWO_POW_SIXTEEN), (int) (stepsAndPoints%TWO_POW_SIXTEEN));
				} else {
					// The version is read only when no steps-and-points entry is present; a
					// message with neither is acked and ignored.
					String version = data.getString(KEY_GET_WATCHAPP_VERSION);
					if (version != null) {
						mPebbleConfigHandler.onVersionEventListener(version);
					}
				}
			}
		};
	}

	/**
	 * Clamps to the uint16 range before narrowing: -5 becomes 0, 300 stays 300, and 70000 becomes
	 * 65535, stored as short -1 whose bits are all ones.
	 */
	private static short intToShort(int value) {
		return (short) ((value < 0) ? 0 : ((value > 65535) ? 65535 : value));
	}
	
	void launchWatchApp() {
		PebbleKit.startAppOnPebble(mContext, mUuid);
	}
	
	void registerBroadcast() {
		// Because the flag is static, receivers are registered at most once across all instances
		// until unregisterBroadcast clears it.
		if (!isRegistered) {
			isRegistered = true;
			PebbleKit.registerReceivedDataHandler(mContext, mPebbleDataReceiver);
			PebbleKit.registerReceivedAckHandler(mContext, mPebbleAckReceiver);
		}
	}
	
	void registerDataRecevier(PebbleConfigHandler handler) {
		mPebbleConfigHandler = handler;
	}
	
	void sendGetStepsAndPointsRequest() {
		PebbleDictionary msg = new PebbleDictionary();
        // The value is 0; the key selects the request, and the answer comes back through the data
        // receiver.
        msg.addUint16(KEY_GET_STEPS_POINTS, (short) 0);

        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, KEY_GET_STEPS_POINTS);		
	}
	
	void sendGetVersionRequest() {
		PebbleDictionary msg = new PebbleDictionary();
        msg.addUint16(KEY_GET_VERSION, (short) 0);

        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, KEY_GET_VERSION);		
	}
	
	public void setPoints(int points) {
		PebbleDictionary msg = new PebbleDictionary();
        msg.addUint16(KEY_SET_POINTS, intToShort(points));

        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, KEY_SET_POINTS);
	}

	void setPointsGoal(int goal) {
		PebbleDictionary msg = new PebbleDictionary();
        msg.addUint16(KEY_SET_POINTS_GOAL, intToShort(goal));

        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, KEY_SET_POINTS_GOAL);
	}
	
	void setSleepGoal(int sleepGoal) {
		PebbleDictionary msg = new PebbleDictionary();
        msg.addUint16(KEY_SET_SLEEP_GOAL, intToShort(sleepGoal));

        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, KEY_SET_SLEEP_GOAL);
	}
	
	void setSteps(int steps) {
		PebbleDictionary msg = new PebbleDictionary();
        msg.addUint16(KEY_SET_STEPS, intToShort(steps));

        PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, msg, KEY_SET_STEPS);
	}
	
	void unregisterBroadcast() {
		// Does nothing unless registerBroadcast has set the flag.
		if (isRegistered) {
			mContext.unregisterReceiver(mPebbleAckReceiver);
			mContext.unregisterReceiver(mPebbleDataReceiver);
			isRegistered = false;
		}
	}
}
