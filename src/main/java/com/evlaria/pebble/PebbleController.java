/*
 * Process-wide entry point that owns one config channel and one sync manager and forwards calls to
 * them. getInstance builds the single instance on its first call with an Application context. The
 * version and steps-and-points requests and startSync are sent only after the matching handler has
 * been registered, and they return false otherwise. The setters send regardless of registration.
 */
package com.evlaria.pebble;

import android.app.Application;
import android.content.Context;

import com.getpebble.android.kit.PebbleKit;

import java.util.UUID;

public class PebbleController {
	/**
	 * Passed to PebbleSyncingFactory to choose the sync manager implementation.
	 */
	public static final int SYNC_CONFIG_APP_MESSAGE = 0;
	public static final int SYNC_CONFIG_DATA_LOGGING = 1;
	
	private static Object lockObject = new Object();

	private static PebbleController mPebbleController = null;
	/**
	 * These static flags are set once a non-null handler is registered and are never cleared in
	 * this class; they gate the requests and startSync.
	 */
	private static boolean registeredConfigCallback = false;
	
	private static boolean registeredSyncingCallback = false;
	
	private Context mContext;
	private PebbleConfig mPebbleConfig;
	private PebbleSyncingManager mPebbleSyncingManager;	

	PebbleController (Context context, int syncConfig, UUID appUuid) {
		mPebbleSyncingManager = PebbleSyncingFactory.getSyncingManager(syncConfig, context, appUuid);
		mPebbleConfig = new PebbleConfig(context, appUuid);
		mContext = context;
	}

	public static PebbleController getInstance(Context context, int syncConfig, UUID appUuid) {
		 // Checked before the lock, so an Activity context, for example, yields null even when an
		 // instance already exists.
		 if (!(context instanceof Application))
		 {
			 return null;
		 }
		 
		synchronized (lockObject) {
			// Only the first successful call uses its arguments; later calls return that instance
			// and ignore their syncConfig and appUuid.
			if (mPebbleController == null) {
				mPebbleController = new PebbleController(context, syncConfig, appUuid);
			}
		}

		return mPebbleController;
	 }
	
	public boolean isWatchConnected() {
		try {
			// A NullPointerException from the check is logged and treated as not connected.
			return PebbleKit.isWatchConnected(mContext);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	public void launchWatchApp() {
		mPebbleConfig.launchWatchApp();
	}
	
	public void registerConfigReceiver(PebbleConfigHandler handler) {
		if (handler != null) {
			mPebbleConfig.registerDataRecevier(handler);
			mPebbleConfig.registerBroadcast();
			registeredConfigCallback = true;
		}
	}
	
	public void registerSyncingReceiver(ISyncHandler handler) {
		if (handler != null) {
			mPebbleSyncingManager.registerDataReceiver(handler);
			registeredSyncingCallback = true;
		}
	}
	
	public boolean requestStepsAndPoints() {
		if (registeredConfigCallback) {
			//	request
			mPebbleConfig.sendGetStepsAndPointsRequest();
			return true;
		}
		
		return false;
	}
	
	public boolean requestVersion() {
		if (registeredConfigCallback) {
			//	request
			mPebbleConfig.sendGetVersionRequest();
			return true;
		}
		return false;
	}
	
	public void setActivityGoal(int goal) {
		mPebbleConfig.setPointsGoal(goal);
	}
	
	public void setPoints(int points) {
		mPebbleConfig.setPoints(points);
	}
	
	public void setSleepGoal(int sleepGoal) {
		mPebbleConfig.setSleepGoal(sleepGoal);
	}
	
	public void setSteps(int steps) {
		mPebbleConfig.setSteps(steps);
	}
	
	public boolean startSync(long timeOut) {
		if (registeredSyncingCallback) {
			mPebbleSyncingManager.startSyncing(timeOut);	
			return true;
		} 
		return false;
	}
	
	public void stopSync() {
		mPebbleSyncingManager.stopSyncing();
	}
	
	public void unregisterReceivers() {
		// Stops syncing as well as removing the config receivers.
		mPebbleSyncingManager.stopSyncing();
		mPebbleConfig.unregisterBroadcast();
	}
}
