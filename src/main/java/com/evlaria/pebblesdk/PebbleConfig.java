/*
 * Sends goal, value and request messages to the watchapp and decodes its replies for a
 * PebbleConfigHandler. Each setter clamps its int to the unsigned 16-bit range and sends it under
 * its own key, using that key as the transaction id. A reply carrying the steps-and-points key is
 * split into two parts; otherwise a version string is looked for. registerDataRecevier must be
 * called before replies arrive, because the data receiver calls the handler without a null check.
 */
package com.evlaria.pebblesdk;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

// Controlling the watchapp
// Include setting the goal from the phone to watch
// Include request version & number of activities from watch
class PebbleConfig {

	private static final int KEY_SET_POINTS_GOAL = 0;
	private static final int KEY_SET_POINTS = 1;
	private static final int KEY_GET_WATCHAPP_VERSION = 1;

	private static final int KEY_GET_STEPS_AND_POINTS = 2;
	private static final int KEY_SET_STEPS = 3;
	private static final int KEY_SET_SLEEP_GOAL = 4;

	private static final int KEY_GET_VERSION = 5;
	private static final int KEY_GET_STEPS_POINTS = 6;

	/**
	 * Divisor that separates the packed steps, held above the low 16 bits, from the points, held
	 * in the low 16 bits.
	 */
	private static final long TWO_POW_SIXTEEN = 65536L;

	private final Context mContext;
	private PebbleConfigHandler mPebbleConfigHandler;
	private final PebbleKit.PebbleDataReceiver mPebbleDataReceiver;
	private final PebbleKit.PebbleAckReceiver mPebbleAckReceiver;

	private final UUID mUuid;
	/**
	 * Static, so registration is tracked across all instances. Once any instance registers,
	 * registerBroadcast on another instance does nothing until unregisterBroadcast resets the
	 * flag.
	 */
	static boolean isRegistered = false;

	public PebbleConfig(Context context, UUID uuidOfPebble)
	{
		mContext = context;
		mUuid = uuidOfPebble;

		mPebbleAckReceiver = new PebbleKit.PebbleAckReceiver(mUuid) {
			@Override
			public void receiveAck(Context context, int transactionId) {
			}
		};  

		mPebbleDataReceiver = new PebbleKit.PebbleDataReceiver(mUuid) {

			@Override
			public void receiveData(Context context, final int transactionId,
					final PebbleDictionary data) {
				PebbleKit.sendAckToPebble(mContext, transactionId);

				Long stepsAndPoints = data.getInteger(KEY_GET_STEPS_AND_POINTS);
				if (stepsAndPoints != null)
				{
					// Example: 655365 is 10*65536 + 5, giving steps 10 and points 5.
					mPebbleConfigHandler.onStepsAndPointsEventListener((int)(stepsAndPoints/TWO_POW_SIXTEEN), (int)(stepsAndPoints%TWO_POW_SIXTEEN));
				}
				else
				{
					// Checked only when the steps-and-points key is absent, so a message holding
					// both reports just steps and points.
					String version = data.getString(KEY_GET_WATCHAPP_VERSION);
					if (version != null)
					{
						mPebbleConfigHandler.onVersionEventListener(version);
					}
				}
			}
		};
	}

	private static short intToShort(int a)
	{
		// Clamps to 0..65535 before the cast: -5 becomes 0 and 70000 becomes 65535. The cast keeps
		// the low 16 bits, so 65535 becomes the short -1 with bit pattern 0xFFFF, which addUint16
		// sends as 65535.
		return a < 0 ? 0 : (short) (a > Short.MAX_VALUE * 2 + 1 ? Short.MAX_VALUE * 2 + 1 : a);
	}

	void registerBroadcast()
	{
		if(!isRegistered)
		{
			isRegistered = true;
			PebbleKit.registerReceivedDataHandler(mContext, mPebbleDataReceiver);
			PebbleKit.registerReceivedAckHandler(mContext, mPebbleAckReceiver);
		}
	}

	void registerDataRecevier(PebbleConfigHandler pebbleConfigHandler)
	{
		mPebbleConfigHandler = pebbleConfigHandler;
	}

	void sendGetStepsAndPointsRequest() {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(KEY_GET_STEPS_POINTS, (short)0);
		// The key doubles as the transaction id, here and in each setter below.
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, KEY_GET_STEPS_POINTS);
	}

	void sendGetVersionRequest() {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(KEY_GET_VERSION, (short)0);
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, KEY_GET_VERSION);
	}

	public void setPoints(int value) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(KEY_SET_POINTS, intToShort(value));
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, KEY_SET_POINTS);
	}
	void setPointsGoal(int value) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(KEY_SET_POINTS_GOAL, intToShort(value));
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, KEY_SET_POINTS_GOAL);
	}

	void setSleepGoal(int value) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(KEY_SET_SLEEP_GOAL, intToShort(value));
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, KEY_SET_SLEEP_GOAL);
	}

	void setSteps(int value) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(KEY_SET_STEPS, intToShort(value));
		PebbleKit.sendDataToPebbleWithTransactionId(mContext, mUuid, data, KEY_SET_STEPS);
	}
	
	void unregisterBroadcast()
	{
		if(isRegistered)
		{
			mContext.unregisterReceiver(mPebbleAckReceiver);
			mContext.unregisterReceiver(mPebbleDataReceiver);
			isRegistered = false;
		}
	}
}
