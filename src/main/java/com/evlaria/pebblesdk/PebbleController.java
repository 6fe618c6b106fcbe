package com.evlaria.pebblesdk;

import android.app.Application;
import android.content.Context;

import com.getpebble.android.kit.PebbleKit;

import java.util.UUID;

// A lib for evlaria developers to communicate to Pebble perfectly~
public class PebbleController {
	public static final int SYNC_CONFIG_APP_MESSAGE = 0;
	public static final int SYNC_CONFIG_DATA_LOGGING = 1;

	private static PebbleController mPebbleController = null;
	private Context mContext;
	private static Object lockObject = new Object();

	private PebbleSyncingManager mPebbleSyncingManager;
	private PebbleConfig mPebbleConfig;
	/**
	 * These flags are static and nothing here ever resets them, not even unregisterReceivers.
	 */
	private static boolean registeredSyncingCallback = false;
	private static boolean registeredConfigCallback = false;

	// Instantiate PebbleController
	public static PebbleController getInstance(Context context, int syncType, UUID uuidOfPebble)
	{
		// Only an Application context is accepted; any other context returns null. Later calls
		// return the first instance and ignore their syncType and uuid.
		if(context instanceof Application)
		{
			synchronized(lockObject) {
				if(mPebbleController == null) {
					mPebbleController = new PebbleController(context, syncType, uuidOfPebble);
				}
			}
			return mPebbleController;	
		}
		else
			return null;
	}

	PebbleController(Context context, int syncType, UUID uuidOfPebble)	{
		// syncType must be one of the SYNC_CONFIG_ constants, otherwise the factory returns null
		// and every sync call fails.
		mPebbleSyncingManager = PebbleSyncingFactory.getSyncingManager(syncType, context, uuidOfPebble);
		mPebbleConfig = new PebbleConfig(context, uuidOfPebble);
		mContext = context;
	}

	// Is the Pebble watch connected to phone?
	public boolean isWatchConnected()
	{
		return PebbleKit.isWatchConnected(mContext);
	}

	// Register the callback for config communication
	// Or analog to update the watchface
	public void registerConfigReceiver(PebbleConfigHandler callback)
	{
		if(callback != null) {
			mPebbleConfig.registerDataRecevier(callback);
			// The handler is stored before the receivers are registered, so a reply arriving
			// straight away already has a handler.
			mPebbleConfig.registerBroadcast();
			registeredConfigCallback  = true;
		}
	}

	// Register the callback for communication
	public void registerSyncingReceiver(ISyncHandler callback)
	{
		if(callback != null) {
			mPebbleSyncingManager.registerDataReceiver(callback);
			registeredSyncingCallback = true;
		}
	}

	// Call callback with StepsAndPoints events, callback used from previous registerConfigReceiver() call
	public boolean requestStepsAndPoints() {
		if(registeredConfigCallback)
		{
			mPebbleConfig.sendGetStepsAndPointsRequest();
			return true;
		}
		else
		{
			return false;
		}
	}

	// Call callback with Version events, callback used from previous registerConfigReceiver() call
	public boolean requestVersion() {
		if(registeredConfigCallback)
		{
			mPebbleConfig.sendGetVersionRequest();
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setActivityGoal(int value) {
		// The activity goal is sent under the points-goal key.
		mPebbleConfig.setPointsGoal(value);
	}

	public void setPoints(int value)
	{
		mPebbleConfig.setPoints(value);
	}

	public void setSleepGoal(int value) {
		mPebbleConfig.setSleepGoal(value);
	}

	public void setSteps(int value)
	{
		mPebbleConfig.setSteps(value);
	}

	public boolean startSync(long timeoutMilisecond)
	{
		if(registeredSyncingCallback)
		{
			mPebbleSyncingManager.startSyncing(timeoutMilisecond);
			return true;
		}
		else
		{
			return false;
		}
	}

	public void stopSync()
	{
		mPebbleSyncingManager.stopSyncing();
	}

	// Manually unregister receiver should be done if you don't need to communicate anymore
	public void unregisterReceivers()
	{
		// With app-message syncing, the receivers are not registered again, so this controller
		// cannot sync after this call.
		mPebbleSyncingManager.stopSyncing();
		mPebbleConfig.unregisterBroadcast();
	}

	public interface IConnectedListener {
		public void onConnected(String msg);
	}
}
