/*
 * Runs Bluetooth sessions with one tracker, chosen by serial number, in several modes: manual,
 * background, firmware update, streaming, LED show and device switch. A session scans for the
 * matching device, connects, plays an animation, and then moves on by mode into syncing, config
 * reading, connection-parameter setting or a "long connection" that streams button events. SDK
 * callbacks arrive through the handleOn... overrides, and the scan, connect and animation
 * callbacks check the active session phase first, so a late callback from an earlier phase does
 * nothing. One shared instance holds the target serial, the device found by the scan, the
 * background flag and the endSession flag, which later callbacks read. Stopping streaming goes
 * from unmapping animations to stopping the stream, then to the streaming-ended and device-closed
 * callbacks, where endSession decides between reconnecting, restarting streaming or ending.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.ble.shine.ShineEventAnimationMapping;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.event.EndSyncSessionEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.models.BackgroundSyncHistoryData;
import com.obladex.prometheus.models.LongConnectionParams;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;

import java.util.ArrayList;

/**
 * Also registers itself as the LongConnectionHelper command-success listener, so onCommandSuccess
 * can answer confirmed button commands with a button animation.
 */
public class SyncShineCommunicator extends AbstractShineCommunicator implements LongConnectionHelper.CommandSuccessListener {
	
	/**
	 * Created lazily by sharedCommunicator(Context); after reset() getInstance() returns null
	 * until sharedCommunicator is called again.
	 */
	private static SyncShineCommunicator sharedCommunicator = null;
	
	/**
	 * Scan results are matched against this serial; each session-start method sets it before the
	 * base session starts.
	 */
	protected String myShineSerialNumber;
	protected Pedometer target;
	/**
	 * Set when the scan finds the matching device; read when connecting and when reconnecting
	 * after streaming.
	 */
	protected ShineDeviceWrapper currentDevice;
	/**
	 * When true, getSyncMode reports BACKGROUND_QUIET whatever mSyncMode holds.
	 */
	protected boolean isBackgroundMode;
	/**
	 * Set by stopLongConnection(boolean). When true, the end of streaming stops the session, and
	 * device-closed tears down the integrations, resets the singleton and posts
	 * EndSyncSessionEvent instead of restarting streaming.
	 */
	private boolean endSession;

	private SyncShineCommunicator() {
		super();
		// Runs once per instance, so a new instance created after reset() registers itself again.
		LongConnectionHelper.getInstance().setOnCommandSuccessListener(this);
	}
	
	public static synchronized SyncShineCommunicator sharedCommunicator(Context context) {
		if (sharedCommunicator == null) {
			sharedCommunicator = new SyncShineCommunicator();
		}
		// initialize and the helper's context run on every call, not only on creation, so the
		// latest Context is always used.
		sharedCommunicator.initialize(context);
		LongConnectionHelper.getInstance().setLongConnectionContext(context);
		return sharedCommunicator;
	}
	
	public static SyncShineCommunicator getInstance() {
		return sharedCommunicator;
	}
	
	public static void reset() {
		Log.d("AbstractSyncService", "set sync communicator to null.");
		sharedCommunicator = null;
	}
	
	@Override
	protected int getSyncMode() {
		// The background flag masks the stored mode; startBackgroundSession never sets a mode, so
		// whatever mSyncMode held before stays hidden.
		if (this.isBackgroundMode) {
			return SyncLog.SyncMode.BACKGROUND_QUIET;
		}
		return mSyncMode;
	}
	
	@Override
	protected ShineDeviceWrapper getCurrentDeviceWrapper() {
		return currentDevice;
	}
	
	@Override
	protected void considerToScanDevice() {
		this.logSyncMessage("Finding..." + myShineSerialNumber);
		super.considerToScanDevice();
	}
	
	@Override
	protected void handleOnStreamingUserInputEventsEnded() {
		Log.d("LongConnection", "handleOnStreamingUserInputEventsEnded");
		this.logSyncMessage("Streaming Ended");
		LongConnectionHelper.getInstance().setLongConnectionRunningValue(false, false);
		// endSession true means the session closes here. Otherwise the profile is closed and
		// reconnected so the queued work (manual sync, LED show, switch) can run.
		if (endSession) {
			this.stopSession(true, false);
		} else {
			this.closeProfileAfterStreaming();
		}
	}
	
	@Override
	protected void handleOnStreamingUserInputEventsReceivedEvent(final int receivedEvent) {
		this.logSyncMessage("Streaming User Input Event Received: " + receivedEvent);
		// The event goes to LongConnectionHelper on a new thread, so this callback returns without
		// waiting for it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LongConnectionHelper.getInstance().handleOnStreamingUserInputEventsReceived(receivedEvent);
			}
		}).start();
		
	}
	
	@Override
	protected void handleOnMapEventAnimationFailed() {
		this.logSyncMessage("Map Event Animation Failed");
	}
	
	@Override
	protected void handleOnMapEventAnimationSucceeded() {
		this.logSyncMessage("Map Event Animation Success");
	}
	
	@Override
	protected void handleOnUnmapAllEventAnimationSucceeded() {
		this.logSyncMessage("Unmap All Event Animation Success");
		// Success and failure both stop streaming, so the flow always reaches the streaming-ended
		// callback.
		this.stopLongConnection();
	}
	
	@Override
	protected void handleOnUnmapAllEventAnimationFailed() {
		this.logSyncMessage("Unmap All Event Animation Failed");
		this.stopLongConnection();
	}
	
	protected void closeProfileAfterStreaming() {
		this.logSyncMessage("After Streaming, shine disconnected");
		// The phase is set before closing so handleOnDeviceConnected takes its after-streaming
		// branch and handleOnDeviceClosed skips the automatic streaming restart.
		setActiveSessionPhase(getConnectingPhaseAfterStreaming());
		this.closeShineProfile();
		ShineDeviceWrapper currentDeviceWrapper = this.getCurrentDeviceWrapper();
		if (currentDeviceWrapper == null) {
			this.logSyncMessage("Error: current device = null");
			setActiveSessionResult(getConnectingResultFailedCodeAfterStreaming());
			this.stopSession();
			return;
		}
		this.logSyncMessage(String.format("After Streaming, try to connect %s again", currentDeviceWrapper.getShine().getSerialNumber()));
		this.connectProfile(this.getCurrentDeviceWrapper().getShine(), 3000);
	} 
	
	/**
	 * Protected hooks: a subclass can swap the phase and failure code used by
	 * closeProfileAfterStreaming.
	 */
	protected int getConnectingResultFailedCodeAfterStreaming() {
		return SyncFailureOptions.CONNECT_DEVICE_AFTER_STREAMING_FAILED;
	}

	protected int getConnectingPhaseAfterStreaming() {
		return SyncPhaseOptions.CONNECTING_DEVICE_AFTER_STREAMING;
	}
	
	@Override
	protected int getEndSessionPhaseResult(int resultCode) {
		// ENDED_DSN_FAILED is folded into the generic ENDED_FAILED; every other phase passes
		// through unchanged.
		int result = SyncUtils.getSessionPhaseBaseOnResultCode(resultCode);
		if (result == SyncPhaseOptions.ENDED_DSN_FAILED) {
			return SyncPhaseOptions.ENDED_FAILED;
		}
		return result;
	}
	
	// Handle On Callback from SDK
	@Override
	protected void handleOnScanResult(ShineDevice device, int rssi) {
		// Scan results that arrive outside the SCANNING phase are dropped.
		int activePhase = this.getActiveSessionPhase();
		if (activePhase != SyncPhaseOptions.SCANNING) {
			return;
		}
		// Only a device whose serial equals myShineSerialNumber passes; a null device or an empty
		// serial is skipped.
		if (device == null || TextUtils.isEmpty(device.getSerialNumber()) 
				|| !device.getSerialNumber().equals(this.myShineSerialNumber)) {
			return;
		}
		// Scanning and the timer stop before anything else, so no SCANNING timeout fires after the
		// match.
		this.stopScanning();
		this.stopTimeoutTimer();
		this.logSyncMessage("Found my Shine");
		// The signal strength check applies only in background quiet mode; foreground sessions
		// connect whatever the RSSI.
		if (this.getSyncMode() == SyncLog.SyncMode.BACKGROUND_QUIET 
				&& BackgroundJobsHelper.isRssiTooWeak(rssi)) {
			this.logSyncMessage("RSSI is weak, should not do background sync");
			this.setActiveSessionResult(SyncFailureOptions.BG_SYNC_RSSI_TOO_WEAK);
			this.stopSession(false, false);
			return;
		}
		currentDevice = new ShineDeviceWrapper(device, rssi);
		this.connectToMyShine();
	}
	
	protected void connectToMyShine() {
		this.setActiveSessionPhase(SyncPhaseOptions.CONNECTING_DEVICE);
		this.connectProfile(currentDevice.getShine());
	}
	
	@Override
	protected void handleOnDeviceConnected(String firmwareVersion, String modelNumber, ShineDevice shineDevice) {
		// On first connect the firmware and model are recorded. Streaming mode goes straight to
		// long-connection parameters and skips the animation.
		if (getActiveSessionPhase() == SyncPhaseOptions.CONNECTING_DEVICE) {
			stopTimeoutTimer();
			getActiveSession().setConnected(true);
			currentDevice.setFirmwareRevisionString(firmwareVersion);
			currentDevice.setModelNumber(modelNumber);
			PedometerService.getInstance().saveFirmwareVersion(firmwareVersion);
			if (this.getSyncMode() == SyncLog.SyncMode.STREAMING) {
				this.startSettingLongConnectionParameters();
			} else {
				this.playAnimation();
			}
		} else if (getActiveSessionPhase() == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_STREAMING) {
			stopTimeoutTimer();
			getActiveSession().setConnected(true);
			this.playAnimation();
		} else {
			super.handleOnDeviceConnected(firmwareVersion, modelNumber, shineDevice);
		}
	}
	
	@Override
	protected void handleOnPlayAnimationSucceeded() {
		// Ignored once the phase has moved on, e.g. after a timeout has already started syncing.
		if (getActiveSessionPhase() != SyncPhaseOptions.PLAYING_ANIMATION) {
			return;
		}
		this.stopTimeoutTimer();
		this.logSyncMessage("Played animation successfully on device");
		// Checked in order: a PLAY_LED sync type ends the session; STREAMING_PLAY_LED resumes
		// streaming; a flash-type device reads its config; anything else sets connection params
		// and carries on with the normal sync.
		if (getActiveSession().getSyncType() == SyncLog.SyncMode.PLAY_LED) {
			this.stopSession();
		} else if (this.getSyncMode() == SyncLog.SyncMode.STREAMING_PLAY_LED) {
			this.startLongConnection();
		} else if (getCurrentDeviceWrapper().getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH) {
			this.startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS);
		} else {
			this.startSettingConnectionParams();
		}
	}
	
	@Override
	protected void handleOnPlayAnimationFailed() {
		if (getActiveSessionPhase() != SyncPhaseOptions.PLAYING_ANIMATION) {
			return;
		}
		this.stopTimeoutTimer();
		
		// Same as success, except PLAY_LED records PLAY_ANIMATION_FAILED; the other modes go on as
		// if the animation had played.
		if (getActiveSession().getSyncType() == SyncLog.SyncMode.PLAY_LED) {
			this.setActiveSessionResult(SyncFailureOptions.PLAY_ANIMATION_FAILED);
			this.stopSession();
		} else if (this.getSyncMode() == SyncLog.SyncMode.STREAMING_PLAY_LED) {
			this.startLongConnection();
		} else if (getCurrentDeviceWrapper().getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH) {
			this.startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS);
		} else {
			this.startSettingConnectionParams();
		}
	}
	
	protected void startSettingLongConnectionParameters() {
		this.setActiveSessionPhase(SyncPhaseOptions.SETTING_LONG_CONNECTION_PARAMS);
		// The timer starts before the request; both result callbacks stop it.
		this.startTimeoutTimer();
		LongConnectionParams params = LongConnectionParams.defaultParams();
		// Latency and timeout are narrowed to int for the SDK parameters.
		ShineConnectionParameters parameters = new ShineConnectionParameters(
				params.getInterval(), 
				(int) params.getLatency(), 
				(int) params.getTimeout());
		// Kept in the session's import log with the rest of the session data.
		getActiveSession().importDataLog.longConnectionParams = params;
		this.logSyncMessage(FactorManager.stringOf(params));
		shineProvider.startSettingConnectionParams(parameters);
	}
	
	@Override
	protected void handleOnSettingParametersSucceeded(ShineConnectionParameters parameters) {
		this.stopTimeoutTimer();
		// In the long-connection phase, streaming starts and then the button-event animations are
		// mapped; other phases go to the base class.
		if (this.getActiveSessionPhase() == SyncPhaseOptions.SETTING_LONG_CONNECTION_PARAMS) {
			this.startLongConnection();
			this.mapEventAnimation();
		} else {
			super.handleOnSettingParametersSucceeded(parameters);
		}
	}
	
	@Override
	protected void handleOnSettingParametersFailed(ShineConnectionParameters parameters) {
		this.stopTimeoutTimer();
		// A failed long-connection parameter request ends the session without setting a failure
		// code here.
		if (getActiveSessionPhase() == SyncPhaseOptions.SETTING_LONG_CONNECTION_PARAMS) {
			this.stopSession();
		} else {
			super.handleOnSettingParametersFailed(parameters);			
		}
	}
	
	@Override
	protected void handleOnDeviceClosed() {
		Log.d("AbstractSyncService", "handleOnDeviceClosed");
		// The base class runs first. Then a device switch clears the integration command types and
		// the notification; endSession does a full teardown; otherwise streaming restarts, except
		// while reconnecting after OAD or streaming.
		super.handleOnDeviceClosed();
		if (this.getActiveSession().getSyncMode() == SyncLog.SyncMode.SWITCH_DEVICE) {
			Log.d("AbstractSyncService", "current sync mode is switch device");
			SpotifyIntegrationHelper.getInstance().onDestory();
			SpotifyIntegrationHelper.getInstance().setCommandType(null);
			YoIntegrationHelper.getInstance().setCommandType(null);
			LongConnectionHelper.getInstance().cancelNotification();
		} else if (endSession) {
			SpotifyIntegrationHelper.getInstance().onDestory();
			LongConnectionHelper.getInstance().cancelNotification();
			// Drops the shared instance; this object still clears its own flag and posts the event
			// afterwards.
			reset();
			endSession = false;
			PrometheusBus.main.post(new EndSyncSessionEvent());
		} else {
			int activePhase = this.getActiveSession().getSyncPhase();
			// No automatic restart of the long connection in these phases
			if (activePhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING
					|| activePhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING
					|| activePhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_STREAMING) {
				return;
			}
			// The phase becomes IDLE and the running flag false before the restart, so the helper
			// sees streaming as stopped.
			this.getActiveSession().setSyncPhase(SyncPhaseOptions.IDLE);
			LongConnectionHelper.getInstance().setLongConnectionRunningValue(false, true);
			LongConnectionHelper.startLongConnection(context);
		}
	}
	
	@Override
	protected void logSyncingDescription() {
		if (this.getActiveSession().isWillCheckOAD()) {
			this.logSyncMessage("Start syncing with OAD");
		} else {
			this.logSyncMessage("Start syncing");
		}
	}
	
	@Override
	protected void handleWhenTimeOut(int phase) {
		// In streaming mode a scan timeout ends the session with no failure code and restarts the
		// long connection. Other modes record SCAN_FAILED_NO_DEVICE_FOUND.
		if (phase == SyncPhaseOptions.SCANNING) {
			if (this.getSyncMode() == SyncLog.SyncMode.STREAMING) {
				this.stopScanning();
				this.stopSession();
				LongConnectionHelper.startLongConnection(context);
			} else {
				this.stopScanning();
				this.setActiveSessionResult(SyncFailureOptions.SCAN_FAILED_NO_DEVICE_FOUND);
				this.stopSession();
			}
		} else if (phase == SyncPhaseOptions.CONNECTING_DEVICE) {
			this.setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_FAILED_TIMEOUT);
			this.stopSession();
		} else if (phase == SyncPhaseOptions.PLAYING_ANIMATION) {
			// An animation timeout is not fatal; syncing starts directly.
			this.logSyncMessage("Play animation failed by timeout, but try to sync");
			startSyncing();
		} else {
			super.handleWhenTimeOut(phase);
		}
	}
	
	@Override
	public boolean startSession(boolean isManualSync) {
		// The serial is read before the base session starts so the scan has a target.
		myShineSerialNumber = PedometerService.getInstance().getCurrentPedometer().getSerialNumberString();
		if (super.startSession(isManualSync)) {
			// The sync type is always SYNCING here. The sync mode comes from getSyncMode():
			// BACKGROUND_QUIET for background sessions, otherwise the mode the caller set.
			BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.SYNCING);
			BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
			return true;
		}
		return false;
	}
	
	public boolean startManualSession() {
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.MANUAL);
		return this.startSession(true);
	}
	
	/**
	 * start a manual sync when streaming
	 */
	public void startManualSessoionWhenStreaming() {
		// Starts no new session; it reuses the active one and unmaps the animations. The unmap
		// callbacks stop streaming, and streaming-ended then reconnects, and the animation
		// callbacks lead into the sync.
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.STREAMING_MANUAL);
		BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.STREAMING_MANUAL);
		this.unMapAllEventAnimation();
	}

	public boolean startBackgroundSession() {
		// The running flag is set true here and cleared by updateQuietSyncHistory.
		BackgroundSyncHistoryData.setBackgroundSyncRunningValue(true);
		this.isBackgroundMode = true;
		return this.startSession(false);
	}

	public boolean startUpdateFirmwareSession() {
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.UPDATE_FIRMWARE);
		return this.startSession(true);
	}

    @Override
    protected void updateQuietSyncHistory(boolean isSyncSuccess) {
        // One timestamp is used for both the last attempt and the last success or failure.
        long currentTimestamp = DateUtil.getCurrentTimeInSeconds();
        BackgroundSyncHistoryData.setLastQuietSyncTimestamp(currentTimestamp);
        if (isSyncSuccess) {
            BackgroundSyncHistoryData.setLastQuietSyncSucessfulTimestamp(currentTimestamp);
            BackgroundSyncHistoryData.increaseNumberOfQuietSyncSuccessToday();
        } else {
            BackgroundSyncHistoryData.setLastQuietSyncFailedTimestamp(currentTimestamp);
        }
        // The total counter rises on every call; the success counter rises only on success.
        BackgroundSyncHistoryData.increaseNumberOfQuietSyncToday();        
        BackgroundSyncHistoryData.setBackgroundSyncRunningValue(false);
    }
    public boolean startStreamingSession() {
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.STREAMING);
		myShineSerialNumber = PedometerService.getInstance().getCurrentPedometer().getSerialNumberString();
		// Calls super.startSession directly, so the sync type becomes STREAMING rather than
		// SYNCING.
		if (super.startSession(false)) {
			BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.STREAMING);
			BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
			return true;
		}
		return false;
	}

	public boolean startShowMyDeviceSession(Pedometer pedometer) {
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.PLAY_LED);
		// The serial comes from the given pedometer, so the LED show can target a device other
		// than the current one.
		myShineSerialNumber = pedometer.getSerialNumberString();
		if (super.startSession(false)) {
			BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.PLAY_LED);
			BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
			return true;
		}
		return false;
	}
	
	public void startShowMyDeviceSessionWhenScreaming() {
		this.setSyncMode(SyncLog.SyncMode.STREAMING_PLAY_LED);
		BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.STREAMING_PLAY_LED);
		BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
		// Stopping a running stream leads to streaming-ended and a reconnect; the animation
		// callbacks then see STREAMING_PLAY_LED and restart streaming.
		if (LongConnectionHelper.isLongConnectionRunning()) {
			this.stopLongConnection();
		}
	}

	public boolean startSwitchDeviceSession(Pedometer pedometer) {
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.SWITCH_DEVICE);
		// The scan targets the current pedometer; the one to switch to is stored on the session
		// only after it starts.
		myShineSerialNumber = PedometerService.getInstance().getCurrentPedometer().getSerialNumberString();
		if (super.startSession(false)) {
			BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.SWITCH_DEVICE);
			BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
			BTLESessionManager.sharedManager().getActiveSession().setPedometerSwitchTo(pedometer);
			return true;
		}
		return false;
	}
	
	public void startSwitchDeviceSessionWhenStreaming(Pedometer pedometer) {
		this.isBackgroundMode = false;
		this.setSyncMode(SyncLog.SyncMode.SWITCH_DEVICE);
		myShineSerialNumber = PedometerService.getInstance().getCurrentPedometer().getSerialNumberString();
		BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.SWITCH_DEVICE);
		BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
		BTLESessionManager.sharedManager().getActiveSession().setPedometerSwitchTo(pedometer);
		this.unMapAllEventAnimation();
	}

	public boolean mapEventAnimation() {
		this.logSyncMessage("Map Event Animation");
		ArrayList<ShineEventAnimationMapping> eventAnimationList = new ArrayList<ShineEventAnimationMapping>();
		Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
		// One mapping is added for each press action that is configured (non-null).
		if (pedometer.getDoublePress() != null) {
			ShineEventAnimationMapping mapping = new ShineEventAnimationMapping(
					(short) 20, 
				   	(short) 13, 
					(short) 8, 
				   	(short) 12, 
					(short) 1, 
					(short) 12, 
					(short) 1);
			eventAnimationList.add(mapping);
			Log.d("AbstractSyncService", "map double press animation");
		}
		if (pedometer.getTriplePress() != null) {
			ShineEventAnimationMapping mapping = new ShineEventAnimationMapping(
					(short) 21, 
				   	(short) 14, 
					(short) 8, 
				   	(short) 12, 
					(short) 1, 
					(short) 12, 
					(short) 1);
			eventAnimationList.add(mapping);
			Log.d("AbstractSyncService", "map triple press animation");
		}
		// With nothing configured it returns false and makes no SDK call.
		if (eventAnimationList.size() <= 0) {
			return false;
		}
		ShineEventAnimationMapping[] eventAnimationArray = new ShineEventAnimationMapping[eventAnimationList.size()];
		eventAnimationList.toArray(eventAnimationArray);
		shineProvider.mapEventAnimation(eventAnimationArray);
		return true;
	}
	
	private void unMapAllEventAnimation() {
		this.logSyncMessage("Start Unmap All Event Animation");
		shineProvider.unmapAllEventAnimation();
	}
	
	/**
	 * 
	 * @param command "doublePress" or "triplePress"
	 */
	public void mapEventAninamtion(String command) {
		// Builds the same mapping as mapEventAnimation(), but only for the named press.
		ShineEventAnimationMapping[] eventAnimationArray = new ShineEventAnimationMapping[1];
		if (command.equals("doublePress")) {
			ShineEventAnimationMapping mapping = new ShineEventAnimationMapping(
					(short) 20, 
				   	(short) 13, 
					(short) 8, 
				   	(short) 12, 
					(short) 1, 
					(short) 12, 
					(short) 1);
			eventAnimationArray[0] = mapping;
		} else if (command.equals("triplePress")) {
			ShineEventAnimationMapping mapping = new ShineEventAnimationMapping(
					(short) 21, 
				   	(short) 14, 
					(short) 8, 
				   	(short) 12, 
					(short) 1, 
					(short) 12, 
					(short) 1);
			eventAnimationArray[0] = mapping;
		}
		shineProvider.mapEventAnimation(eventAnimationArray);
	}
	
	public void startLongConnection() {
		// Does nothing if streaming already runs, so repeated calls don't restart it.
		if (LongConnectionHelper.isLongConnectionRunning()) {
			return;
		}
		Log.d("LongConnection", "starting long connection");
		this.logSyncMessage("Start Streaming User Input Events");
		shineProvider.startStreamingUserInputEvents();
		
		// The phase and running flag are set right after the request, without waiting for the SDK
		// to confirm.
		this.setActiveSessionPhase(SyncPhaseOptions.STREAMING_USER_INPUT_EVENTS);
		LongConnectionHelper.getInstance().setLongConnectionRunningValue(true, true);
	}
	
	public void stopLongConnection() {
		Log.d("LongConnection", "stopping long connection");
		this.logSyncMessage("Stop Streaming");
		// Only requests the stop; the streaming-ended callback decides what happens next.
		shineProvider.stopStreamingUserInputEvents();
	}
	
	public void stopLongConnection(boolean endSession) {
		// Mode UNKNOWN keeps later callbacks out of the streaming branches; the unmap result
		// callbacks then call stopLongConnection().
		this.endSession = endSession;
		this.setSyncMode(SyncLog.SyncMode.UNKNOWN);
		BTLESessionManager.sharedManager().getActiveSession().setSyncType(SyncLog.SyncMode.UNKNOWN);
		BTLESessionManager.sharedManager().getActiveSession().setSyncMode(getSyncMode());
		Log.d("LongConnection", "stopping long connection, endSession " + endSession);
		this.logSyncMessage("Stop Streaming");
		this.unMapAllEventAnimation();
	} 
	
	@Override
	public void onCommandSuccess(int command) {
		Log.d("AbstractSyncService", "onCommandSuccess");
		// The command is narrowed to short and matched against the event ids used in the mappings;
		// each match starts a button animation, and any other value is ignored.
		switch ((short) command) {
		case 20:
			shineProvider.startButtonAnimation(
					(short) 15, 
					(short) 1);
			break;
		case 21:
			shineProvider.startButtonAnimation(
					(short) 16, 
					(short) 1);
			break;
		default:
			break;
		}
	}
}
