/*
 * Runs Pebble watch link and manual-sync sessions through a PebbleController whose config and sync
 * callbacks feed back into this communicator. A session first asks the watch for its version. On a
 * reply it either registers a new Pebble pedometer on the server (pairing) or pulls activity
 * batches into mSummaryResult (sync). The config step reads steps and points, writes today's goals
 * back, then reads again to verify before saving. Each step sets the session phase before starting
 * a timeout timer and the request, and each reply handler checks that phase, so late or stray
 * replies are ignored. Session end results are pushed through stopSession.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obladex.prometheus.utils.Log;
import com.evlaria.pebble.ISyncHandler;
import com.evlaria.pebble.PebbleConfigHandler;
import com.evlaria.pebble.PebbleController;
import com.obladex.ble.shine.result.Activity;
import com.obladex.ble.shine.result.SyncResult;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.SleepGoalService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PebbleCommunicator extends AbstractShineCommunicator{
	protected static final String TAG = "PebbleCommunicator";
	/**
	 * Created lazily under the class lock in sharedCommunicator(); every call re-initializes it
	 * with the caller's Context.
	 */
	private static PebbleCommunicator sharedCommunicator = null;
	
	private PebbleController mPebbleController;
	/**
	 * Passed with the value 1 to PebbleController.getInstance in initialPebbleController.
	 */
	private static final UUID SYNC_UUID = UUID.fromString("0b73b76a-cd65-4dc2-9585-aaa213320858");

	protected  PebbleConfigHandler mPebbleConfigHandler = new PebbleConfigHandler() {
		
		@Override
		public void onVersionEventListener(String version) {
			handleOnGetPebbleVersion(version);	
		}
		
		@Override
		public void onStepsAndPointsEventListener(int steps, int points) {
			handleOnGettingDeviceConfigurationSucceeded(steps, points);
		}
	};
	
	 /**
	  * Batches from onDataReceived pile up in mSummaryResult until onSyncCompleted reports the
	  * outcome. Outcome handling is posted to mainHandler rather than run on the callback's
	  * thread. Timeout and failure both hand the partial result to handleOnSyncFailed.
	  */
	 protected ISyncHandler mPebbleSyncHandler = new ISyncHandler() {
	        @Override
	        public void onSyncCompleted(int result, String msg) {
	        	logSyncMessage("[PEBBLE-SDK] -- onSyncFinished");		
	        	// The size check is needed because get(0) would throw on an empty list.
	        	if(mSummaryResult.mActivities.size() > 0 )
	        		logSyncMessage(String.format("[PEBBLE-SDK] -- first activity got from SDK:%d, total activity size: %d", mSummaryResult.mActivities.get(0).mStartTimestamp, mSummaryResult.mActivities.size()));
	            switch (result) {
	                case ISyncHandler.PEBBLE_SYNC_COMPLETED:
	                	 Log.d(TAG, "PEBBLE_SYNC_COMPLETED");		
	                	 mainHandler.post(new Runnable() {
	                         @Override
	                         public void run() {
	                        	 handleOnSyncSucceeded(mSummaryResult);     	 
	                         }
	                	 });
	                    break;
	                case ISyncHandler.PEBBLE_SYNC_FAILED:	 
	                	logSyncMessage("[PEBBLE-SDK] -- onSyncFailed");	     
	                	mainHandler.post(new Runnable() {
	                         @Override
	                         public void run() {
	                        	 handleOnSyncFailed(mSummaryResult);
	                         }
	                	 });
	                    break;
	                case ISyncHandler.PEBBLE_SYNC_TIMEOUT:
	                	logSyncMessage("[PEBBLE-SDK] -- onSyncTimeout");	  
	                	mainHandler.post(new Runnable() {
	                         @Override
	                         public void run() {
	                        	 handleOnSyncFailed(mSummaryResult);
	                         }
	                	 });
	                    break;
	                default:
	                	break;
	            }
	        }
	        
	 	    // Copies start and end timestamps, steps, points and variances field for field; an
	 	    // empty input gives an empty list.
	 	    private List<Activity> convertToEvlariaActivity(ArrayList<com.evlaria.pebble.Activity> pebbleActivities) {
	 	    	List<Activity> newActivityList = new ArrayList<Activity>();
	 	    	for( com.evlaria.pebble.Activity pebbleActivity : pebbleActivities) {
	 	    		Activity activity = new Activity(pebbleActivity.getStartTimeStamp(),
	 	    				pebbleActivity.getEndTimeStamp(), pebbleActivity.getSteps(),
	 	    				pebbleActivity.getPoints(), pebbleActivity.getVariances());			
	 	    		newActivityList.add(activity);	    		
	 	    	}
	 	    	return newActivityList;
	 	    }
	        @Override
	        public void onDataReceived(ArrayList<com.evlaria.pebble.Activity> activities, String syncID, String activityID) {    
	        	Log.d(TAG, "PEBBLE_SYNC_DATA_RECEIVED");	
	        	List<Activity> newActivityList = convertToEvlariaActivity(activities);
	        	// Appends rather than replaces, so several batches build up into one result;
	        	// startSyncing swaps in a fresh SyncResult to drop data from earlier syncs.
	        	mSummaryResult.mActivities.addAll(newActivityList);
	        }
	 };
	
	
	 /**
	  * The same steps/points reply serves two steps. In GETTING_CONFIG it triggers writing goals
	  * back; in GETTING_CONFIG_AFTER_SETTING it is the verification read. In any other phase it is
	  * ignored and the timer keeps running.
	  */
	 private void handleOnGettingDeviceConfigurationSucceeded(int steps, int points){
		
		int syncPhase = getActiveSessionPhase();
		if(syncPhase == SyncPhaseOptions.GETTING_CONFIG){
			stopTimeoutTimer();
			logSyncMessage(String.format("Currently, pebble's steps %d, points %d", steps, points));
			updateTodayGoalPointsToPebble();
		}else if( syncPhase == SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING){
			stopTimeoutTimer();
			handleAfterVerifyingDeviceConfig(steps, points);
		}
	}
	
	private void handleAfterVerifyingDeviceConfig(int steps, int points){
		logSyncMessage(String.format("Verify pebble config: steps: %d, points: %d",  steps, points));
		savePedometer();
	}
	
	/**
	 * Status 200 copies the server's updatedAt and id onto the local pedometer and saves it.
	 * Statuses 210 and 400 record PUSH_PEDOMETER_FAILED. Any other status ends the session with
	 * whatever result is already set. Every path, including network errors, ends in stopSession.
	 */
	private RequestListener<PedometerRequest> createNewPedometerListener = new RequestListener<PedometerRequest>() {  
		@Override  
		public void onResponse(PedometerRequest request) {  
			Pedometer pedometer = request.originalData;
			int statusCode = request.getStatusCode();									
			logSyncMessage(String.format("Push pedometer status code: %d", statusCode));
			if (statusCode == 200) {		
				pedometer.setUpdatedAt(request.pedometer.getUpdatedAt());
				pedometer.setServerId(request.pedometer.getServerId());
				PedometerService.getInstance().saveOrUpdate(pedometer);							
			} else if (statusCode == 210) {
				setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
				stopSession();
				return;
			} else if (statusCode == 400) {
				setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
				stopSession();
				return;
			}
			stopSession();
		}  

		@Override  
		public void onErrorResponse(VolleyError error) {  
			logSyncMessage("Push pedometer failed " + PrometheusUtils.parsingVolleyError(error));
			setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
			stopSession();
		}  
	};
	
	
	
	/**
	 * Runs on every initialize, so the handlers are registered again each time sharedCommunicator
	 * is called.
	 */
	private void initialPebbleController()  
	{    
		mPebbleController = PebbleController.getInstance(context, 1, SYNC_UUID);
		mPebbleController.registerConfigReceiver(mPebbleConfigHandler);
		mPebbleController.registerSyncingReceiver(mPebbleSyncHandler);
	}
	
	/**
	 * The new pedometer gets device type 2, clock state 0 and a random UUID serial. It is made
	 * current unless the user's first listed device is real and current. For example, with no
	 * devices it becomes current, while behind an active real tracker it does not.
	 */
	private void linkPebblePedometer(){
		Pedometer pebblePedometer = PedometerService.getInstance().defualtNewNotCurrentDevice();
		pebblePedometer.setClockState(0);
		pebblePedometer.setDeviceType(2);
		pebblePedometer.setSerialNumberString(UUID.randomUUID().toString());
		
		boolean isCurrent = true;
		List<Pedometer>  devices =  PedometerService.getInstance().getMyDevices(true);
		if (devices.size() != 0) {
			Pedometer defaultDevice = devices.get(0);
			if (defaultDevice.isRealAndCurrent()) {
				isCurrent = false;
			}
		}
		if (isCurrent) {
			pebblePedometer.setCurrent(true);
		}
		PedometerService.getInstance().createPedometerToServer(pebblePedometer,createNewPedometerListener);
	}
	
	
	private void handleOnGetPebbleVersion(String version){
		// Replies that arrive outside CONNECTING_DEVICE are dropped without touching the timer.
		int syncPhase = getActiveSession().getSyncPhase();
		if(!( syncPhase == SyncPhaseOptions.CONNECTING_DEVICE)){
			return ;
		}
		stopTimeoutTimer();
		// A null, empty or whitespace-only version counts as no watch and fails with
		// GETTING_CONFIG_FAILED.
		if( ! StringUtils.isNotBlank(version) ){
			setActiveSessionResult(SyncFailureOptions.GETTING_CONFIG_FAILED);
			stopSession();
			return;
		}
		// The watch answered, so the session counts as connected and a failed sync ends it.
		getActiveSession().setConnected(true);
		if( getActiveSession().getSyncMode() == SyncLog.SyncMode.PEBBLE_PARING){			
			linkPebblePedometer();
		}else if( getActiveSession().getSyncMode() == SyncLog.SyncMode.PEBBLE_SYNC){	
			startSyncing();
		}
	}

	/**
	 * The lock makes creation and initialize atomic when several threads call at once.
	 */
	public static PebbleCommunicator sharedCommunicator(Context context) {
		synchronized (PebbleCommunicator.class) {
			if (sharedCommunicator == null) {
				sharedCommunicator = new PebbleCommunicator();				
			}
			sharedCommunicator.initialize(context);
			return sharedCommunicator;
		}
	}
	
	/**
	 * Refuses to start and returns false while the previous session is still active. The start
	 * time is stored in whole seconds, so 1700000000123 ms becomes 1700000000.
	 */
	private boolean startSession(int syncMode){
		if(getActiveSession().isActiveSessionOver() ){
			setupSession();
			setSyncMode(syncMode);
			getActiveSession().setSyncMode(syncMode);	
			long startAt = Calendar.getInstance().getTimeInMillis()/1000;
			getActiveSession().setStartTime(startAt);	
			logSyncMessage("SyncMode: " +SyncLog.getSyncModeString(getSyncMode()));	
			logSyncingDescription();
			considerToScanDevice();
			return true;
		}else{
			logSyncMessage("Session has already started");
			return false;
		}
	}
	
	public boolean startLinkSession() {
		return startSession(SyncLog.SyncMode.PEBBLE_PARING);
	}
	
	public boolean startManualSession() {
		return startSession(SyncLog.SyncMode.PEBBLE_SYNC);
	}
	
	/**
	 * Needs initialize first, because onDestroy sets mPebbleController to null.
	 */
	public boolean detectPebbleExist(){
		return mPebbleController.isWatchConnected();
	}
	
	/**
	 * The context must be stored before initialPebbleController, which passes it to
	 * PebbleController.getInstance.
	 */
	@Override
	public void initialize(Context context) {
		this.context = context;
		initialPebbleController();
		syncFlowController.setDelegate(this);
	}

	/**
	 * Timeouts in connect and config steps end the session directly. A timeout while pulling
	 * activity goes through stopSyncing so the data gathered so far still reaches
	 * handleOnSyncFailed. Other phases are ignored here.
	 */
	@Override
	protected void handleWhenTimeOut(int syncPhase)
	{
		switch(syncPhase){
			case SyncPhaseOptions.CONNECTING_DEVICE:
				setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_FAILED_TIMEOUT);
				stopSession();
				break;
			case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING:
			case SyncPhaseOptions.GETTING_CONFIG:
				setActiveSessionResult(SyncFailureOptions.GETTING_CONFIG_FAILED_TIMEOUT);
				stopSession();
				break;
			case SyncPhaseOptions.GETTING_ACTIVITY_DATA:
				setActiveSessionResult(SyncFailureOptions.GETTING_ACTIVITY_FAILED_TIMEOUT);
				stopSyncing();
				break;
			}
	}
	
	
	
	/**
	 * Unlike onStop, this drops the controller, so later use needs initialize to create it again.
	 */
	@Override
	public void onDestroy() {
		if (mPebbleController != null) {
			mPebbleController.stopSync();  
			mPebbleController = null;
		}
		
	}

	@Override
	protected ShineDeviceWrapper getCurrentDeviceWrapper(){
		// No BLE device object exists for a Pebble, so the wrapper has a null device and is tagged
		// only by status 1 and type PEBBLE.
		ShineDeviceWrapper deviceWrapper = new ShineDeviceWrapper(null, 0);
		deviceWrapper.setStatus(1);
		deviceWrapper.setDeviceType(EvlariaDeviceOptions.PEBBLE);
		return deviceWrapper;
	}

	@Override
	protected void validateShineAndConsiderStartOTA() {
		// OTA is not done for Pebble; this goes straight to reading the watch config.
		startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG);
	}

	@Override
	protected int getSyncMode() {
		return mSyncMode;
	}

	@Override
	public void startGettingDeviceConfig(int nextPhase) {
		logSyncMessage("Start getting pebble's config");
		// The phase is set before the request so the reply handler recognises which read it
		// answers.
		setActiveSessionPhase(nextPhase);
		startTimeoutTimer();
		mPebbleController.requestStepsAndPoints();
	}

	protected void updateTodayGoalPointsToPebble(){
		logSyncMessage("Start setting device config back to pebble");
		Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
		long currentPoints = getActiveSession().getTodayPoints();
		int currentSteps = getActiveSession().getTodaySteps();
		// A session value of zero or less falls back to the goal's value. For example, today
		// points 0 with a goal of 300 points sends 300.
		if (currentPoints <= 0) {
			currentPoints = todayGoal.getPoints();
		}
		if(currentSteps <= 0){
			currentSteps = todayGoal.getSteps();
		}
		mPebbleController.setPoints((int)currentPoints);
		mPebbleController.setSteps(currentSteps);
		mPebbleController.setActivityGoal((int)todayGoal.getGoalValue());
		// The sleep goal value is divided by 60 and truncated, so 480 becomes 8 and 479 becomes 7.
		int sleepGoal = (int)(SleepGoalService.getDefault().getCurrentSleepGoal(true).getGoalValue()/60f);
		mPebbleController.setSleepGoal(sleepGoal);
        logSyncMessage(String.format("points:%d, steps:%d, goal value:%d, sleep goal value: %d",  (int)currentPoints, 
        	currentSteps, (int)todayGoal.getGoalValue(),
        	sleepGoal));
		// Blocks the calling thread for 500 ms between writing and the verification read; an
		// interrupt is only printed and the read still starts.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		verifySettingDeviceConfig();
	}
	
	private void verifySettingDeviceConfig(){
		logSyncMessage("Verify setting pebble config");
		startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING);
	}

	@Override
	public boolean stopSession() {
		 int sessionResult =  getActiveSessionResult(); 
		 long endTime = Calendar.getInstance().getTimeInMillis()/1000;
		 getActiveSession().setEndTime(endTime);
		 // The end phase is derived from the result code before the log is built, and
		 // cleanupSession runs last. The method always returns true.
		 int syncPhase = getEndSessionPhaseResult(sessionResult);
		 setActiveSessionPhase(syncPhase);
		 logSyncMessage("Stop session");
		 getActiveSession().buildAndPushSessionLog(
					getCurrentDeviceWrapper(), getSyncMode(),
					sessionResult, 1,null);		
		 cleanupSession();
		 return true;
	}
	
	@Override
	protected int getEndSessionPhaseResult(int sessionResult){
		return SyncUtils.getSessionPhaseBaseOnResultCode(sessionResult);
	}

	@Override
	protected void logSyncingDescription() {
		logSyncMessage("Start Pebble syncing");
	}
	
	@Override
	public void startSyncing() {
		logSyncMessage("Start pebble syncing");
		// A fresh SyncResult is needed because onDataReceived appends to it. The session timeout
		// is 180000 ms, three minutes, longer than the default used by other phases.
		mSummaryResult = new SyncResult();
		setActiveSessionPhase(SyncPhaseOptions.GETTING_ACTIVITY_DATA);
		startTimeoutTimer(180000L);
		mPebbleController.startSync(5000L);
	}
	
	@Override
	protected void considerToScanDevice() {
		// Pairing when a Pebble is already on record ends the session at once with
		// PEBBLE_CONNECTED and never contacts the watch.
		if ( PedometerService.getInstance().hasPebble() &&
				getActiveSession().getSyncMode() == SyncLog.SyncMode.PEBBLE_PARING) {
			setActiveSessionResult(SyncFailureOptions.PEBBLE_CONNECTED);
			stopSession();
			return;
		}
		logSyncMessage("Start pebble connect");
		// The phase must be CONNECTING_DEVICE before requestVersion, or handleOnGetPebbleVersion
		// would drop the reply.
		getActiveSession().setSyncPhase(SyncPhaseOptions.CONNECTING_DEVICE);
		mPebbleController.requestVersion();
		startTimeoutTimer();	
	}

	@Override
	public void stopSyncing() {
		logSyncMessage("Stop syncing");
		mPebbleController.stopSync();
		logSyncMessage("So many data, can't sync all for one time");
		// Reports through the failure path with the activities received so far, posted to
		// mainHandler like the SDK outcomes.
		mainHandler.post(new Runnable() {
            @Override
            public void run() {
            	 handleOnSyncFailed(mSummaryResult);
            }
   	 	});
	}

	@Override
	public boolean updatePedometer(boolean pushActivitiesSuccess,
			ShineDeviceWrapper syncShineWrapper) {
		Pedometer currenPedometer = PedometerService.getInstance().getCurrentPedometer();
		// Saves only when the user has a linked device and the activity push succeeded. Both sync
		// times are then set to the same current second; otherwise nothing is saved and false is
		// returned.
		if (PedometerService.getInstance().doesUserHaveLinkedDevice()
				&& pushActivitiesSuccess ) {
			long currentTime = DateUtil.getCurrentTimeInSeconds();
			if(pushActivitiesSuccess ){
				currenPedometer.setLastSuccessfulSyncedTime(currentTime);
			}
			currenPedometer.setLastSyncedTime(currentTime);		
			PedometerService.getInstance().saveOrUpdate(currenPedometer);
			return true;
		} 
		return false;
	}
	
	/**
	 * Stops any running sync but keeps the controller, so the communicator stays usable.
	 */
	public void onStop() {
		if (mPebbleController != null) {
			mPebbleController.stopSync();
		}
	}

}
