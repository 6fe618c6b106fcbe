/*
 * Runs a sync session with a wearable over the Shine BLE SDK as a chain of phases: scan, connect,
 * set connection parameters, read and save activity data, optionally update firmware, write and
 * verify the device configuration, then push pedometer records and end. Phase, result, retries and
 * the sync log live in the active BTLESession from BTLESessionManager, which each step reads and
 * updates. Most SDK callbacks are re-posted to the main looper and dispatched to handleOn*
 * methods, many of which check the phase first. Each wait on the device starts a SyncTimer
 * watchdog whose expiry goes to handleWhenTimeOut. Endings pass through stopSession, which may
 * schedule a retry.
 */
package com.obladex.prometheus.services.syncing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.VolleyError;
import com.obladex.algorithm.sleep.SleepSessionBuilder;
import com.obladex.ble.setting.SDKSetting;
import com.obladex.ble.shine.ShineAdapter;
import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.ble.shine.ShineProfile;
import com.obladex.ble.shine.ShineStreamingConfiguration;
import com.obladex.ble.shine.result.SessionEvent;
import com.obladex.ble.shine.result.SyncResult;
import com.obladex.ble.shine.result.TapEventSummary;
import com.obladex.ble.util.MutableBoolean;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.algorithm.uti.MutableWrapper;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.ConnectionParams;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.SimulatedShineWrapper;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.request.CreateSyncLogRequest;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RegexUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * As an abstract class it is used through subclasses, which can override the protected hooks such
 * as getCurrentDeviceWrapper (null here) and handleOnScanResult (empty here); implementing the
 * SyncTimer delegate is what lets the watchdog call tick.
 */
public abstract class AbstractShineCommunicator implements SyncTimer.AbstractSyncFlowControllerDelegate {

    protected static final String TAG = "AbstractSyncService";

    /**
     * Window used by the no-argument startTimeoutTimer; a timeout fires once this many
     * milliseconds pass since the watchdog's reference time was last set.
     */
    protected static final long DEFAULT_TIMEOUT = 1000 * 10; // 10 seconds

    protected static final long CONNECTING_TIMEOUT = 1000 * 30; // connecting to shine timeout

    protected static final long SCANNING_TIMEOUT = 1000 * 20; // scanning timeout

    protected static final long VERIFY_OWNERSHIP_TIMEOUT = 1000 * 30; // verify ownership timeout

    /**
     * 1000 * 60 * 3 = 180000 ms; startSyncing uses it for the activity data read instead of the 10
     * s default.
     */
    protected static final long SYNCING_TIMEOUT = 1000 * 60 * 3; // sync timeout

    protected static final int DEFAULT_DELAY_RECONNECT = 3 * 1000;

    /**
     * Receives every UI Message from the post* methods; while it is null those methods send
     * nothing and the session runs without a listener.
     */
    protected Handler updateUIHandler;

    protected Context context;

    protected AbstractShineProvider shineProvider;

    /**
     * Watchdog driver: initialize makes this object its delegate, and startTimeoutTimer and
     * stopTimeoutTimer start and stop its looper, which calls tick.
     */
    protected SyncTimer syncFlowController = new SyncTimer();

    /**
     * Bound to the main looper; SDK callbacks are posted through it so the handleOn* methods
     * change session state on the main thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected int    mSyncMode = SyncLog.SyncMode.MANUAL;
    /**
     * Collects every chunk delivered by onSyncDataRead during one read; startSyncing replaces it
     * with a fresh SyncResult, and the sync success and failure callbacks hand it to the saving
     * task.
     */
    protected SyncResult mSummaryResult = null;

    /**
     * Wall-clock milliseconds of the watchdog's reference point; tick measures elapsed time from
     * here. Set when a timer starts and again on each OTA progress event.
     */
    protected long lastShineEventTimestamp;

    /**
     * Window in milliseconds for the running watchdog; stopTimeoutTimer sets Long.MAX_VALUE, which
     * the elapsed time in tick can never exceed.
     */
    protected long currentTimeoutValue;

    public void setUpdateUIHandler(Handler handler) {
        this.updateUIHandler = handler;
    }

    /**
     * Registers the current user's id with the SDK using the application context, not the context
     * given to initialize; startScanning runs it again when the provider throws
     * IllegalStateException.
     */
    protected void initSDK() {
        String userSerial = UserX.getCurrentUserID();
        SDKSetting.setUp(PrometheusApplication.getContext(), userSerial);
    }

    /**
     * Has to run before any session call, since shineProvider stays null until then. The SDK is
     * set up before the provider is created, the provider receives this object's scan and profile
     * callbacks, and the watchdog gets this object as its delegate.
     */
    protected void initialize(Context context) {
        this.context = context;
        initSDK();
        shineProvider = new ShineSDKProvider(this.mShineScanCallback, this.mShineCallback, context);
        syncFlowController.setDelegate(this);
    }

    protected void setSyncMode(int syncMode) {
        mSyncMode = syncMode;
    }

    /**
     * The base version answers MANUAL; stopSession, onSyncDataRead, useConfig and the saving steps
     * consult this method, so an override decides retry and background-quiet behavior.
     */
    protected int getSyncMode() {
        return SyncLog.SyncMode.MANUAL;
    }

    /**
     * Chooses the phase stopSession sets at the end. The base version ignores the result and
     * returns IDLE, so stopSession's logResult stays 0 unless an override returns one of the
     * failure phases it checks.
     */
    protected int getEndSessionPhaseResult(int result) {
        return SyncPhaseOptions.IDLE;
    }

    /**
     * Phase and result are kept on the shared active session held by BTLESessionManager, not on
     * this object, so every holder of that session sees the same values.
     */
    public int getActiveSessionPhase() {
        return BTLESessionManager.sharedManager().getActiveSession().getSyncPhase();
    }

    public int getActiveSessionResult() {
        return BTLESessionManager.sharedManager().getActiveSession().getSyncResult();
    }

    /**
     * Stores the result and at once posts a state Message carrying the current phase; the phase
     * itself is not touched.
     */
    public void setActiveSessionResult(int result) {
        BTLESessionManager.sharedManager().getActiveSession().setSyncResult(result);
        postSessionStateChanged(getActiveSessionPhase(), result);
    }

    public void setActiveSessionPhase(int phase) {
        // A call with the current phase does nothing, so repeated requests neither post to the UI
        // nor add duplicate phase lines to the sync log. The post is sent before the phase is
        // stored, carrying the new phase and the current result.
        if (phase != getActiveSessionPhase()) {
            postSessionStateChanged(phase, getActiveSessionResult());
            BTLESessionManager.sharedManager().getActiveSession().setSyncPhase(phase);
            String phaseString = SyncPhaseOptions.getPhaseString(BTLESessionManager.sharedManager().getActiveSession().getSyncPhase());
            Log.i(TAG, phaseString);
            BTLESessionManager.sharedManager().getActiveSession().insertSyncLog(phaseString);
        }
    }

    public boolean isActiveSessionOver() {
        return BTLESessionManager.sharedManager().getActiveSession().isActiveSessionOver();
    }

    public BTLESession getActiveSession() {
        return BTLESessionManager.sharedManager().getActiveSession();
    }

    /**
     * DEFAULT counts as success along with the two SUCCESSFULLY_ codes, so a session that never
     * recorded a failure is treated as successful when the pedometer is updated.
     */
    protected boolean isSyncSuccess() {
        int result = getActiveSessionResult();
        if (result == SyncFailureOptions.DEFAULT ||
                result == SyncFailureOptions.SUCCESSFULLY_BUT_OAD_FAILED ||
                result == SyncFailureOptions.SUCCESSFULLY_COMPLETELY
                ) {
            return true;
        }
        return false;
    }

    /**
     * Resets the active session through its initialize() and stops any watchdog left from an
     * earlier session; startSession calls it before recording the new start time.
     */
    public void setupSession() {
        BTLESessionManager.sharedManager().getActiveSession().initialize();
        stopTimeoutTimer();
    }

    /**
     * Last step of stopSession; going back to IDLE passes through setActiveSessionPhase, so the UI
     * gets one more state Message unless the phase already is IDLE.
     */
    public void cleanupSession() {
        setActiveSessionPhase(SyncPhaseOptions.IDLE);
    }

    /**
     * Uses the 10 s default watchdog; PLAYING_ANIMATION has no case in handleWhenTimeOut, so on
     * expiry the timer only stops.
     */
    public void playAnimation() {
        logSyncMessage("Play animation");
        setActiveSessionPhase(SyncPhaseOptions.PLAYING_ANIMATION);
        startTimeoutTimer();
        shineProvider.playAnimation();
    }

    public void stopScanning() {
        logSyncMessage("Stop scanning");
        // The provider is asked to stop only while the session is in SCANNING; in other phases the
        // call just logs.
        if (getActiveSessionPhase() == SyncPhaseOptions.SCANNING) {
            shineProvider.stopScanning();
        }
    }

    public void startScanning() {
        logSyncMessage("Start scanning");
        // The phase is written straight to the session instead of through setActiveSessionPhase,
        // so entering SCANNING posts no state Message and adds no phase line to the sync log.
        BTLESessionManager.sharedManager().getActiveSession().setSyncPhase(SyncPhaseOptions.SCANNING);
        try {
            shineProvider.startScanning();
        } catch (IllegalStateException shineSDKNotInitException) {
            stopTimeoutTimer();
            initSDK();
            setActiveSessionResult(SyncFailureOptions.SCAN_FAILED_SDK_NOT_INIT);
            stopSession(false, true);
        }
    }

    public void stopSyncing() {
        logSyncMessage("Stop syncing");
        shineProvider.stopSyncing();
    }

    public void startSyncing() {
        logSyncMessage("Start syncing");
        // A fresh accumulator is created before the read starts, because onSyncDataRead appends
        // into mSummaryResult as soon as data arrives.
        mSummaryResult = new SyncResult();
        setActiveSessionPhase(SyncPhaseOptions.GETTING_ACTIVITY_DATA);
        // Keeps the firmware revision from before this session; this step needs
        // getCurrentDeviceWrapper to return a device.
        getCurrentDeviceWrapper().copyFirmwareRevisionToInitialRevision();
        // Reading data gets the three-minute window rather than the 10 s default.
        startTimeoutTimer(SYNCING_TIMEOUT);
        shineProvider.startSyncing();
    }

    public void stopOTA() {
        logSyncMessage("Stop OTA manually");
        shineProvider.stopOTA();
    }

    /**
     * binFile has to be non-null because its length is logged first; phase and timer are set by
     * the caller, startOTAToLatestFirmware.
     */
    public void startOTAing(final byte[] binFile) {
        logSyncMessage(String.format("OADing...%d bytes", binFile.length));
        shineProvider.startOTAing(binFile);
    }

    /**
     * The phase passed in is what the config callbacks later switch on: GETTING_CONFIG leads to
     * writing the stored settings back, GETTING_CONFIG_AFTER_SETTING to finishing the device
     * steps, and the tag-check and link phases to their own branches in useConfig.
     */
    public void startGettingDeviceConfig(int phase) {
        logSyncMessage("Start getting device config");
        setActiveSessionPhase(phase);
        startTimeoutTimer();
        shineProvider.startGettingDeviceConfiguration();
    }

    /**
     * A successful write leads to verification by reading the config back; a failure or timeout in
     * SETTING_CONFIG ends the session with a SETTING_DEVICE_CONFIG result.
     */
    public void startSettingDeviceConfig(ShineConfiguration config) {
        logSyncMessage("Start setting device config");
        setActiveSessionPhase(SyncPhaseOptions.SETTING_CONFIG);
        startTimeoutTimer();
        shineProvider.startSettingDeviceConfig(config);
    }

    /**
     * Both outcomes of this step lead to startSyncing through handleOnSettingParametersSucceeded
     * and handleOnSettingParametersFailed; a watchdog expiry calls stopSettingConnectionParams
     * instead.
     */
    protected void startSettingConnectionParams() {
        // start sync:setting params and startSyncing
        setActiveSessionPhase(SyncPhaseOptions.SETTING_CONNECTION_PARAMS);
        startTimeoutTimer();
        // The stored ConnectionParams object is kept in the session's import log and its text form
        // in the sync log before being turned into the SDK's ShineConnectionParameters.
        ConnectionParams fixedConfigParams = FactorManager.readConnectionParamsFromPreferences();
        ShineConnectionParameters params = FactorManager.buildParams(fixedConfigParams);
        BTLESessionManager.sharedManager().getActiveSession().importDataLog.connectionParams = fixedConfigParams;
        logSyncMessage(FactorManager.stringOf(fixedConfigParams));
        shineProvider.startSettingConnectionParams(params);
    }

    /**
     * Called by handleWhenTimeOut when the parameter write's watchdog expires.
     */
    protected void stopSettingConnectionParams() {
        shineProvider.stopSettingConnectionParams();
    }

    /**
     * Full stop: closes the profile and counts as a finished sync, so the retry rules apply.
     */
    public boolean stopSession() {
        return stopSession(true, true);
    }

    /**
     * Returns false when it scheduled a retry instead of ending, true when the session ended.
     * Callers pass shouldCloseProfile false while scanning, after a failed or refused connect and
     * when the SDK reports the device closed; isSyncFinished false skips the retry check.
     */
    public boolean stopSession(boolean shouldCloseProfile, boolean isSyncFinished) {
        if (shouldCloseProfile) {
            closeShineProfile();
        }
        int activeResult = getActiveSessionResult();
        // A retry needs all three: a finished sync, a mode other than BACKGROUND_QUIET, and a
        // session that asks for retries on failure. The counter rises before canRetry is asked, so
        // the attempt being ended is counted.
        if (isSyncFinished && getSyncMode() != SyncLog.SyncMode.BACKGROUND_QUIET && getActiveSession().shouldRetryIfFailed()) {
            getActiveSession().increaseNumberOfAttemptedRetries();
            if (getActiveSession().canRetry()) {
                // retrySyncing schedules a new scan after 5 s; no end time is set and the phase is
                // not reset, so a caller seeing false must not treat the session as over.
                retrySyncing();
                // not total end
                return false;
            }
        }
        // End time in epoch seconds, the same unit startSession uses for the start time.
        getActiveSession().setEndTime(Calendar.getInstance().getTimeInMillis() / 1000);
        int phase = getEndSessionPhaseResult(activeResult);
        int logResult = 0;
        setActiveSessionPhase(phase);
        logSyncMessage("Stop session");
        int retryCount = getActiveSession().getNumberOfAttemptedRetries();
        // logResult stays 0 for a good end. It carries the session result for ENDED_FAILED and
        // ENDED_DSN_FAILED, and for API_REQUEST_FAILED unless the result is PUSH_PEDOMETER_FAILED.
        // Example: API_REQUEST_FAILED with PUSH_PEDOMETER_FAILED logs 0, while ENDED_FAILED with
        // CONNECT_DEVICE_FAILED logs that code.
        if (phase == SyncPhaseOptions.ENDED_FAILED ||
                (phase == SyncPhaseOptions.API_REQUEST_FAILED && activeResult != SyncFailureOptions.PUSH_PEDOMETER_FAILED)
                ) {
            logResult = activeResult;
        } else if (phase == SyncPhaseOptions.ENDED_DSN_FAILED) {
            logResult = activeResult;
        }

        if (getSyncMode() == SyncLog.SyncMode.BACKGROUND_QUIET) {
            // Quiet background syncs record success exactly when logResult is 0.
            updateQuietSyncHistory(logResult == 0);
        }
        // The sync log push does not hold up the end: both listener branches only log, and
        // cleanupSession runs right after the request is sent.
        getActiveSession().buildAndPushSessionLog(getCurrentDeviceWrapper(), getSyncMode(), logResult, retryCount, new RequestListener<CreateSyncLogRequest>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, PrometheusUtils.parsingShineRequestError((ShineRequestError) error));
            }

            @Override
            public void onResponse(CreateSyncLogRequest response) {
                Log.d(TAG, "Create sync log successful");
            }
        });

        cleanupSession();
        return true;
    }

    /**
     * Empty here; stopSession calls it only in BACKGROUND_QUIET mode, passing true when logResult
     * is 0.
     */
    protected void updateQuietSyncHistory(boolean isSuccessfulSync) {
    }

    protected void startTimeoutTimer() {
        startTimeoutTimer(DEFAULT_TIMEOUT);
    }

    /**
     * The reference time is reset before the window and the looper starts last, so the first tick
     * already sees a fresh start. Example: a 30000 ms window started at 1000000 ms fires on the
     * first tick after 1030000 ms.
     */
    protected void startTimeoutTimer(long timerIntervalMillis) {
        restartTimeoutTimer();
        logSyncMessage(String.format("[Timer] - Start - %ds", timerIntervalMillis / 1000));
        resetTimeOutValue(timerIntervalMillis);
        syncFlowController.startTimerLooper();
    }

    /**
     * Moves the reference point without changing the window; handleOnOTAProgressChanged calls it
     * on each progress event so the OTA window counts time since the last progress, not since the
     * OTA began.
     */
    private void restartTimeoutTimer() {
        this.lastShineEventTimestamp = Calendar.getInstance().getTimeInMillis();
    }

    protected void resetTimeOutValue(long value) {
        synchronized (this) {
            this.currentTimeoutValue = value;
        }
    }

    /**
     * With Long.MAX_VALUE as the window the difference in tick can never be greater, so any tick
     * that still runs after the stop cannot fire a timeout.
     */
    protected void stopTimeoutTimer() {
        resetTimeOutValue(Long.MAX_VALUE);
        syncFlowController.stopTimerLooper();
    }

    @Override
    public void tick(long time) {
        // timeout when no shine event arrived within the current timeout value
        if (Calendar.getInstance().getTimeInMillis() - lastShineEventTimestamp > currentTimeoutValue) {
            stopTimeoutTimer();
            logSyncMessage("[Timer] -- Over");
            handleWhenTimeOut(getActiveSessionPhase());
        }
    }

    /**
     * Decides per phase whether a timeout ends the session. The two config-read phases
     * GETTING_CONFIG and GETTING_CONFIG_AFTER_SETTING carry on with the next step; reading data
     * and OTA set a timeout result and ask the SDK to stop, leaving the end to the failure path;
     * the other listed phases set a result and stop at once; phases without a case, SCANNING among
     * them, do nothing.
     */
    protected void handleWhenTimeOut(int sessionPhase) {
        switch (sessionPhase) {
            case SyncPhaseOptions.SETTING_CONNECTION_PARAMS: {
                logSyncMessage("Set connection params timeout, call stop setting");
                stopSettingConnectionParams();
                break;
            }

            case SyncPhaseOptions.GETTING_CONFIG: {
                // A config read that times out is not fatal: the stored pedometer's settings are
                // written to the device as if the read had finished.
                updateConfiguration(PedometerService.getInstance().getCurrentPedometer());
                break;
            }

            case SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS: {
                logSyncMessage("Do get config for setting tag in & out timeout, stop");
                setActiveSessionResult(SyncFailureOptions.GETTING_CONFIG_FAILED_TIMEOUT);
                stopSession();
                break;
            }

            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE:
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH: {
                logSyncMessage("set config for linking another device timeout, stop");
                setActiveSessionResult(SyncFailureOptions.GETTING_CONFIG_FAILED_TIMEOUT);
                stopSession();
                break;
            }

            case SyncPhaseOptions.GETTING_ACTIVITY_DATA: {
                // Setting the result before stopSyncing lets the saving task's onPostExecute,
                // which keeps GETTING_ACTIVITY_FAILED_TIMEOUT, report the timeout instead of a
                // generic read failure.
                setActiveSessionResult(SyncFailureOptions.GETTING_ACTIVITY_FAILED_TIMEOUT);
                stopSyncing();
                break;
            }

            case SyncPhaseOptions.SETTING_CONFIG: {
                setActiveSessionResult(SyncFailureOptions.SETTING_DEVICE_CONFIG_FAILED_TIMEOUT);
                stopSession();
                break;
            }

            case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING: {
                logSyncMessage("Get config timeout");
                // Verification after a config write is optional; on timeout the device steps
                // finish as if it had succeeded.
                handleAfterVerifyingDeviceConfig();
                break;
            }

            case SyncPhaseOptions.OADING: {
                logSyncMessage(String.format("Last OTA progress: %f", getActiveSession().getLastOTAProgress()));
                // Set before stopOTA so handleOnOTAFailed keeps OAD_FAILED_TIMEOUT instead of
                // overwriting it with OAD_FAILED.
                setActiveSessionResult(SyncFailureOptions.OAD_FAILED_TIMEOUT);
                stopOTA();
                break;
            }

            case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING: {
                setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_AFTER_OADING_FAILED_TIMEOUT);
                stopSession();
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Last device step of a sync. A failed OTA turns the result into SUCCESSFULLY_BUT_OAD_FAILED,
     * except in UPDATE_FIRMWARE mode, where the session stops at once with the result it already
     * has and no pedometer is saved.
     */
    private void handleAfterVerifyingDeviceConfig() {
        logSyncMessage("handleAfterVerifyingDeviceConfig");
        int resultAfterVerifying;
        if (getActiveSession().isOADFailed()) {
            if (getSyncMode() != SyncLog.SyncMode.UPDATE_FIRMWARE) {
                resultAfterVerifying = SyncFailureOptions.SUCCESSFULLY_BUT_OAD_FAILED;
            } else {
                stopSession();
                return;
            }
        } else {
            resultAfterVerifying = SyncFailureOptions.SUCCESSFULLY_COMPLETELY;
        }

        setActiveSessionResult(resultAfterVerifying);
        // getSyncType is compared with a SyncMode constant; SWITCH_DEVICE sessions move the
        // current-device flag to the switch target, all others update and push the current
        // pedometer.
        if (getActiveSession().getSyncType() == SyncLog.SyncMode.SWITCH_DEVICE) {
            switchPedometer();
        }
        else {
            savePedometer();
        }
    }

    /**
     * Runs after useConfig and updateConfig for the same phase; only GETTING_CONFIG_AFTER_SETTING
     * moves on from here, as the other phases were advanced by those two.
     */
    private void goNextProcess(int phase) {
        switch (phase) {
            case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING: {
                handleAfterVerifyingDeviceConfig();
                break;
            }
            default: {
            }
            break;
        }
    }

    private void verifyConfig(ShineConfiguration config) {
        logSyncMessage(parseShineConfigruationToString(config));
    }

    @SuppressLint("DefaultLocale")
    private String parseShineConfigruationToString(ShineConfiguration config) {
        if (config == null) {
            return "Get config: null";
        }
        return String.format("Get config from device successfully: clockState: %d, bookmarkState: %d, goalValue: %d, point: %d, tagState: %d",
                config.mClockState, config.mTripleTapState, config.mGoalValue, config.mActivityPoint, config.mActivityTaggingState);
    }

    /**
     * Battery level and tagging state are stored on the session in every phase before the
     * phase-specific step; config has to be non-null here.
     */
    private void useConfig(int phase, ShineConfiguration config) {
        Log.d(TAG, "useConfig");
        short batteryLevel = config.mBatteryLevel;
        byte flashState = config.mActivityTaggingState;

        BTLESessionManager.sharedManager().getActiveSession().setBattery(batteryLevel);
        BTLESessionManager.sharedManager().getActiveSession().setFlashState(flashState);

        Log.d(TAG, "current session phase is " + phase);
        switch (phase) {
            case SyncPhaseOptions.GETTING_CONFIG: {
                Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
                pedometer.setBatteryLevel(batteryLevel);
                PedometerService.getInstance().saveOrUpdate(pedometer);
                break;
            }

            case SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS: {
                // A tagging state of 1 is logged as tagged in. Quiet background syncs stop with
                // BG_SYNC_CURRENT_IS_TAGIN; otherwise the UI is asked through a dialog event with
                // extra code 2 and nothing further happens here, the watchdog having been stopped
                // by the caller.
                if (flashState == 1) {
                    Log.d(TAG, "Shine configuration tagging state: TAGGED IN");

                    if (getSyncMode() == SyncLog.SyncMode.BACKGROUND_QUIET) {
                        setActiveSessionResult(SyncFailureOptions.BG_SYNC_CURRENT_IS_TAGIN);
                        stopSession();
                    } else {
                        LinkingSyncingEvent event = new LinkingSyncingEvent();
                        event.setExtraCode(2);
                        postShowingDialogToGetUserInput(event);
                    }
                } else {
                    // Any other tagging state goes straight on to reading activity data.
                    startSyncing();
                }
                break;
            }
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE:
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH: {
                // Builds a new, non-current pedometer from the connected device: battery and clock
                // state from the config, firmware and model from the wrapper, device type 1.
                Pedometer newNotCurrentPedometer = PedometerService.getInstance().defualtNewNotCurrentDevice();
                newNotCurrentPedometer.setBatteryLevel(batteryLevel);
                newNotCurrentPedometer.setClockState(config.mClockState);
                ShineDeviceWrapper deviceWrapper = getCurrentDeviceWrapper();
                newNotCurrentPedometer.setFirmwareRevisionString(deviceWrapper.getFirmwareRevisionString());
                newNotCurrentPedometer.setDeviceType(1);
                newNotCurrentPedometer.setDeviceModel(deviceWrapper.getModelNumber());
                String sn = null;
                // Simulated devices carry their own serial; real ones give it through the
                // underlying Shine device.
                if (deviceWrapper instanceof SimulatedShineWrapper) {
                    sn = ((SimulatedShineWrapper) deviceWrapper).getSimulatedSN();
                } else {
                    sn = deviceWrapper.getShine().getSerialNumber();
                }
                // A blank serial ends the session with GETTING_CONFIG_FAILED; otherwise
                // createNewPedometerListener continues once the server answers.
                if (StringUtils.isNotBlank(sn)) {
                    newNotCurrentPedometer.setSerialNumberString(sn);
                    PedometerService.getInstance().createPedometerToServer(newNotCurrentPedometer, this.createNewPedometerListener);
                } else {
                    setActiveSessionResult(SyncFailureOptions.GETTING_CONFIG_FAILED);
                    stopSession();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * For GETTING_CONFIG, writes the stored settings back to the device; this runs after useConfig
     * has saved the battery level to the pedometer.
     */
    private void updateConfig(int phase, ShineConfiguration config) {
        switch (phase) {
            case SyncPhaseOptions.GETTING_CONFIG: {
                updateConfiguration(PedometerService.getInstance().getCurrentPedometer());
            }
            break;

            default: {
                break;
            }
        }
    }

    /**
     * Goal comes from the last saved settings (left as constructed if there are none), clock state
     * and triple-tap flag from the pedometer. Points: a non-negative todayPoints wins, a negative
     * one falls back to the stored day's points, then to 0. Example: todayPoints -1 with a day
     * holding 350 points gives 350.
     */
    public ShineConfiguration buildShineConfig(Pedometer pedometer, long todayPoints, ActivityDay todayActivityDay) {
        ShineConfiguration config = new ShineConfiguration();
        Settings userSettings = SettingsService.getInstance().getLastSettings();

        if (userSettings != null) {
            config.mGoalValue = userSettings.getActivityGoal();
        }
        config.mClockState = (byte) pedometer.getClockState();
        boolean tripleTapIsOn = Pedometer.isTripleTapIsOn(pedometer.getBookmarkState());
        config.mTripleTapState = (byte) (tripleTapIsOn ? 1 : 0);
        Log.d(TAG, "new point " + todayPoints);
        if (todayPoints >= 0) {
            config.mActivityPoint = todayPoints;
        } else if (todayActivityDay != null) {
            config.mActivityPoint = todayActivityDay.getPoints();
        } else {
            config.mActivityPoint = 0;
        }
        logSyncMessage(String.format("Set shine config: clockState: %d, bookmarkState: %d, goalValue: %d, point: %d",
                config.mClockState, config.mTripleTapState, config.mGoalValue, config.mActivityPoint));
        return config;
    }

    private void handleConnectToInvalidDevice(String serialNumber) {
        // Acts only while connecting; the refused serial is kept on the session, and
        // stopSession(false, false) ends without closing a profile and without a retry.
        if (getActiveSessionPhase() == SyncPhaseOptions.CONNECTING_DEVICE) {
            // close to retry
            getActiveSession().setInvalidSN(serialNumber);
            setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_INVALID_SERIAL_NUMBER);
            stopSession(false, false);
        }
    }

    /**
     * Serials failing RegexUtils.isValidSN are refused before any connect attempt. For valid ones
     * the 30 s connect timer starts first; a false from the provider is handled at once as a
     * connect failure, otherwise the connection-state callback continues the flow.
     */
    public void connectProfile(ShineDevice device) {
        String serialNumber = device.getSerialNumber();
        logSyncMessage(String.format("Try to connect profile: %s", serialNumber));
        if (RegexUtils.isValidSN(serialNumber)) {
            startTimeoutTimer(CONNECTING_TIMEOUT);
            if (!shineProvider.connectProfile(device, context)) {
                logSyncMessage("ShineProfile = null, can't connect");
                handleOnDeviceConnectFailed();
            }
        } else {
            logSyncMessage("**Invalid serial number: " + serialNumber);
            handleConnectToInvalidDevice(serialNumber);
        }

    }

    /**
     * The phase moves to the after-OTA connecting phase before the profile is closed; with that
     * phase and the disconnected flag set by closeShineProfile, handleUnexpectedDisconnnect
     * ignores close and disconnect reports. The reconnect is delayed by 3000 ms.
     */
    protected void closeShineProfileAfterOAD() {
        logSyncMessage("After OAD, shine disconnected");

        setActiveSessionPhase(getConnectingPhaseAfterOADing());

        closeShineProfile();

        ShineDeviceWrapper currentDevice = getCurrentDeviceWrapper();
        // Without a device there is nothing to reconnect to, so the session ends with the failure
        // code from the hook.
        if (currentDevice == null) {
            logSyncMessage("Error: current device = null");
            setActiveSessionResult(getConnectingResultFailedCodeAfterOADing());
            stopSession();
        } else {
            logSyncMessage(String.format("After OAD, try to connect %s again", currentDevice.getShine().getSerialNumber()));
            connectProfile(getCurrentDeviceWrapper().getShine(), 3000);
        }
    }

    /**
     * The session is marked disconnected even when the provider reports nothing to close.
     */
    public void closeShineProfile() {
        logSyncMessage("Attempt to close shine profile");
        if (shineProvider.close()) {
            logSyncMessage("Close shine profile");
        }
        getActiveSession().setConnected(false);
    }

    public void disconnectProfile() {
        logSyncMessage("Disconnect current profile");
        shineProvider.disconnect();
    }

    /**
     * Releases the connection only; the session is not ended and the watchdog is not stopped.
     */
    public void onDestroy() {
        closeShineProfile();
    }

    /**
     * Scan callback
     */

    private ShineAdapter.ShineScanCallback mShineScanCallback = new ShineAdapter.ShineScanCallback() {
        @Override
        public void onScanResult(final ShineDevice device, final int rssi) {
            // Scan results are moved to the main thread before being logged and passed to
            // handleOnScanResult, which is empty in this class.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    logSyncMessage(String.format("Scan result %s %d", device.getSerialNumber(), rssi));

                    AbstractShineCommunicator.this.handleOnScanResult(device, rssi);
                }
            });
        }
    };

    /**
     * ShineCallback
     */

    protected ShineProfile.ShineCallback mShineCallback = new ShineProfile.ShineCallback() {
        // Most callbacks below log on the calling thread, then post the matching handleOn* call to
        // mainHandler; onSyncDataRead and the map and unmap animation callbacks run their work
        // directly instead.
        @Override
        public void onGettingDeviceConfigurationFailed(final ShineConfiguration config) {
            logSyncMessage("[SDK] -- onGettingDeviceConfigurationFailed");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnGettingDeviceConfigurationFailed(config);
                }
            });
        }

        @Override
        public void onGettingDeviceConfigurationSucceeded(final ShineConfiguration config) {
            logSyncMessage("[SDK] -- onGettingDeviceConfigurationSucceeded");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnGettingDeviceConfigurationSucceeded(config);
                }
            });
        }

        @Override
        public void onSettingDeviceConfigurationFailed() {
            logSyncMessage("[SDK] -- onSettingDeviceConfigurationFailed");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnSettingDeviceConfigurationFailed();
                }
            });
        }

        @Override
        public void onSettingDeviceConfigurationSucceeded() {
            logSyncMessage("[SDK] -- onSettingDeviceConfigurationSucceeded");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnSettingDeviceConfigurationSucceeded();
                }
            });
        }


        @Override
        public void onSyncSucceeded() {
            logSyncMessage("[SDK] -- onSyncSucceeded");
            // Reset on the calling thread, so the first chunk of the next read is checked again by
            // the background stop rule.
            isSyncingFirstFileFlag = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mSummaryResult is read when the Runnable runs on the main thread, not when
                    // the callback fired.
                    AbstractShineCommunicator.this.handleOnSyncSucceeded(mSummaryResult);
                }
            });
        }

        @Override
        public void onSyncFailed() {
            logSyncMessage("[SDK] -- onSyncFailed");
            isSyncingFirstFileFlag = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnSyncFailed(mSummaryResult);
                }
            });
        }

        @Override
        public void onSyncDataRead(SyncResult result, Bundle bundle, MutableBoolean stopReading) {
            float progress = bundle.getFloat(ShineProfile.SYNC_PROGRESS_KEY, 0);
            logSyncMessage(String.format("sync progress = %f", progress));

            boolean shouldStopBackgroundSync = false;
            // Only quiet background syncs may cut a read short, and only on the first chunk of
            // each read: BackgroundJobsHelper decides from the progress and that chunk, writing
            // its reasoning into sb and the failure code into mutableResult.
            if (getSyncMode() == SyncLog.SyncMode.BACKGROUND_QUIET) {
                if (isSyncingFirstFileFlag) {
                    isSyncingFirstFileFlag = false;
                    StringBuffer sb = new StringBuffer();
                    MutableWrapper<Integer> mutableResult = new MutableWrapper<>(0);
                    shouldStopBackgroundSync = BackgroundJobsHelper.shouldStopSyncing(progress, result, sb, mutableResult);
                    sb.append(String.format(" ==> shouldStopBackgroundSync: %s", String.valueOf(shouldStopBackgroundSync)));
                    logSyncMessage(sb.toString());
                    if (shouldStopBackgroundSync) {
                        setActiveSessionResult(mutableResult.mValue);
                    }
                }
            }

            stopReading.setValue(shouldStopBackgroundSync);

            if (!shouldStopBackgroundSync) {
                // Each chunk is inserted at the front, so a chunk delivered later ends up ahead of
                // earlier ones in the summary. When stopping, the chunk is not added and
                // stopSyncing is requested.
                mSummaryResult.mActivities.addAll(0, result.mActivities);
                mSummaryResult.mTapEventSummarys.addAll(0, result.mTapEventSummarys);
                mSummaryResult.mSessionEvents.addAll(0, result.mSessionEvents);
            } else {
                stopSyncing();
            }
        }

        @Override
        public void onOTAProgressChanged(final float progress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnOTAProgressChanged(progress);
                }
            });
        }

        @Override
        public void onOTASucceeded() {
            logSyncMessage("[SDK] -- onOTASucceeded");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnOTASucceeded();
                }
            });

        }

        @Override
        public void onOTAFailed() {
            logSyncMessage("[SDK] -- onOTAFailed");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnOTAFailed();
                }
            });

        }

        @Override
        public void onConnectionStateChanged(final int connectionState) {
            logSyncMessage(String.format("[SDK] -- onConnectionStateChanged %d", connectionState));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // State 0 with a known device goes to handleOnDeviceConnected with the
                    // firmware and model the provider reports, and state 0 without a device is
                    // ignored; 2 goes to handleOnDeviceClosed and any other value to
                    // handleOnDeviceDisconnected.
                    if (connectionState == 0) {
                        String firmware = shineProvider.getFirmwareVersion();
                        String modelNumber = shineProvider.getModelNumber();
                        ShineDevice device = shineProvider.getDevice();
                        if (device != null) {
                            AbstractShineCommunicator.this.handleOnDeviceConnected(firmware, modelNumber, device);
                        }
                    } else if (connectionState == 2) {
                        AbstractShineCommunicator.this.handleOnDeviceClosed();
                    } else {
                        AbstractShineCommunicator.this.handleOnDeviceDisconnected();
                    }
                }
            });
        }

        @Override
        public void onChangingSerialNumberFailed() {
            logSyncMessage("[SDK] -- onResetSerialNumberFailed");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnChangeSerialNumberFailed();
                }
            });
        }

        @Override
        public void onChangingSerialNumberSucceeded() {
            logSyncMessage("[SDK] -- onResetSerialNumberSucceeded");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnChangeSerialNumberSucceeded();
                }
            });
        }

        @Override
        public void onGettingActivationStateFailed() {
            logSyncMessage("[SDK] -- onGettingActivationStateFailed");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnGettingActivationStateFailed();
                }
            });

        }

        @Override
        public void onGettingActivationStateSucceeded(final boolean isActivated) {
            logSyncMessage("[SDK] -- onGettingActivationStateSucceeded");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnGettingActivationStateSucceeded(isActivated);
                }
            });

        }

        @Override
        public void onActivateFailed() {
            logSyncMessage("[SDK] -- onActivateFailed");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnActivateFailed();
                }
            });

        }

        @Override
        public void onActivateSucceeded() {
            logSyncMessage("[SDK] -- onActivateSucceeded");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnActivateSucceeded();
                }
            });
        }

        @Override
        public void onReadRssiSucceeded(final int rssi) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnReadRssiSucceeded(rssi);
                }
            });
        }

        @Override
        public void onReadRssiFailed() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnReadRssiFailed();
                }
            });
        }

        @Override
        public void onMapEventAnimationSucceeded() {
            // Unlike most callbacks here, the map and unmap animation callbacks call their hooks
            // directly on the calling thread.
            Log.d(TAG, "map event animation success");
            handleOnMapEventAnimationSucceeded();
        }

        @Override
        public void onMapEventAnimationFailed() {
            Log.w(TAG, "map event animation failed!");
            handleOnMapEventAnimationFailed();
        }

        @Override
        public void onUnmapAllEventAnimationSucceeded() {
            handleOnUnmapAllEventAnimationSucceeded();
        }

        @Override
        public void onUnmapAllEventAnimationFailed() {
            handleOnUnmapAllEventAnimationFailed();
        }

        // The streaming-configuration, system-control mapping and button-animation callbacks are
        // left empty in this class.
        @Override
        public void onSettingStreamingConfigurationFailed() {
        }

        @Override
        public void onGettingStreamingConfigurationSucceeded(ShineStreamingConfiguration configuration) {
        }

        @Override
        public void onGettingStreamingConfigurationFailed() {
        }

        @Override
        public void onStreamingUserInputEventsFailed() {
            logSyncMessage("[SDK] -- onStreamingUserInputEventsFailed");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnStreamingUserInputEventsFailed();
                }
            });
        }

        @Override
        public void onStreamingUserInputEventsReceivedEvent(final int eventCode) {
            logSyncMessage("[SDK] -- onStreamingUserInputEventsReceivedEvent");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnStreamingUserInputEventsReceivedEvent(eventCode);
                }
            });
        }

        @Override
        public void onStreamingUserInputEventsEnded() {
            logSyncMessage("[SDK] -- onStreamingUserInputEventsEnded");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnStreamingUserInputEventsEnded();
                }
            });
        }

        @Override
        public void onSystemControlEventMappingFailed() {
        }

        @Override
        public void onSystemControlEventMappingSucceeded() {
        }

        @Override
        public void onSettingConnectionParametersFailed(final ShineConnectionParameters connectionParameters) {
            logSyncMessage("[SDK] -- onSettingConnectionParametersFailed");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnSettingParametersFailed(connectionParameters);
                }
            });
        }

        @Override
        public void onSettingConnectionParametersSucceeded(final ShineConnectionParameters connectionParameters) {
            logSyncMessage("[SDK] -- onSettingConnectionParametersSucceeded");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnSettingParametersSucceeded(connectionParameters);
                }
            });
        }

        @Override
        public void onPlayAnimationFailed() {
            logSyncMessage("[SDK] -- onPlayAnimationFailed");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnPlayAnimationFailed();
                }
            });
        }

        @Override
        public void onPlayAnimationSucceeded() {
            logSyncMessage("[SDK] -- onPlayAnimationSucceeded");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AbstractShineCommunicator.this.handleOnPlayAnimationSucceeded();
                }
            });
        }

        @Override
        public void onStartButtonAnimationFailed() {
        }

        @Override
        public void onStartButtonAnimationSucceeded() {
        }

        @Override
        public void onSettingStreamingConfigurationSucceeded() {
        }
    };

    /**
     * True until the first data chunk of a read has been checked; written by onSyncDataRead,
     * onSyncSucceeded and onSyncFailed on the thread that calls them.
     */
    private boolean isSyncingFirstFileFlag = true;

    /**
     * Runs the save on the shared AsyncTask thread pool so database work stays off the main
     * thread; onPostExecute returns to the main thread to continue the session.
     */
    private void startDataSavingTask(SyncResult syncResult, boolean isSuccessful) {
        SyncedDataCalculationTask task = new SyncedDataCalculationTask(isSuccessful, syncResult);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Carries one read's SyncResult and outcome through filtering, tag handling and saving in the
     * background, then continues or ends the session from onPostExecute.
     */
    private class SyncedDataCalculationTask extends AsyncTask<Void, Void, Void> {

        private SyncResult syncResult;
        private boolean isSyncSuccess;

        public SyncedDataCalculationTask(boolean isSyncSuccess, SyncResult syncResult) {
            this.isSyncSuccess = isSyncSuccess;
            this.syncResult = syncResult;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Devices other than EVLARIA_FLASH have their data trimmed to what is newer than the
            // last read.
            if (getCurrentDeviceWrapper().getDeviceType() != EvlariaDeviceOptions.EVLARIA_FLASH) {

                filterRawdataByPedometerLastSyncTime();
            }

            List<TagEvent> tagEventDetails = null;
            if (getCurrentDeviceWrapper().getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH) {
                // For EVLARIA_FLASH devices, session events become tag events; a non-empty list
                // gets a closing event where needed and is split across midnight.
                tagEventDetails = TimelineItemImporter.importTaginTagoutBookmarks(syncResult.mSessionEvents);
                if (tagEventDetails != null && tagEventDetails.size() != 0) {
                    fillTagOut(tagEventDetails, syncResult);
                    spliteTagsCrossTwoDays(tagEventDetails);
                }
            }
            // Saving runs for a failed read too, with whatever data arrived before the failure.
            saveEvlariaSyncData(syncResult, tagEventDetails, isSyncSuccess);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // update view
            postSyncDataChanged();
            // A successful read goes on to the firmware check. A failed one ends the session only
            // while still connected, keeping a timeout or BG_SYNC_TOO_MANY_FILES result and
            // otherwise setting GETTING_ACTIVITY_FAILED; when not connected, nothing more happens
            // here.
            if (isSyncSuccess) {
                validateShineAndConsiderStartOTA();
            } else if (getActiveSession().isConnected()) {
                int currentResult = getActiveSessionResult();
                if (currentResult != SyncFailureOptions.GETTING_ACTIVITY_FAILED_TIMEOUT &&
                        currentResult != SyncFailureOptions.BG_SYNC_TOO_MANY_FILES) {
                    setActiveSessionResult(SyncFailureOptions.GETTING_ACTIVITY_FAILED);
                }
                stopSession();
            }
        }

        /**
         * If the list ends on a type-1 event, a fixed type-2 event is added one second after the
         * last activity ends; with no activities the trailing event is removed instead. Example:
         * last activity ends at 5000, so the added event has timestamp 5001. The list must be
         * non-empty.
         */
        private void fillTagOut(List<TagEvent> tags, SyncResult syncResult) {
            TagEvent lastTag = tags.get(tags.size() - 1);
            if (lastTag.getTagType() == 1) {
                if (syncResult.mActivities.size() != 0) {
                    long tagoutTimestamp = (1 + syncResult.mActivities.get(syncResult.mActivities.size() - 1).mEndTimestamp);
                    TagEvent event = new TagEvent(tagoutTimestamp, 2);
                    event.setFixed(true);
                    tags.add(event);
                    Log.d(TAG, "fixed tag out " + tagoutTimestamp);
                } else {
                    tags.remove(tags.size() - 1);
                }
            }
        }

        /**
         * Reads the list as pairs (0,1), (2,3) and so on, so it expects an even count; an odd
         * count makes tags.get(i + 1) throw. For a pair whose end is after DateUtil.getMidNight of
         * its start, a type-2 event at that instant and a type-1 event one second later are added,
         * then the whole list is sorted ascending.
         */
        private void spliteTagsCrossTwoDays(List<TagEvent> tags) {
            List<TagEvent> tagsSplitedTwoDays = new ArrayList<TagEvent>();
            for (int i = 0; i < tags.size(); i = i + 2) {
                long tStart = tags.get(i).getTaggedTimestamp();
                long tEnd = tags.get(i + 1).getTaggedTimestamp();
                long midnight = DateUtil.getMidNight(tStart);
                if (tEnd > midnight) {
                    // devide into 2 tags
                    TagEvent toinEvent = new TagEvent(midnight, 2);
                    TagEvent toutEvent = new TagEvent(midnight + 1, 1);
                    tagsSplitedTwoDays.add(toinEvent);
                    tagsSplitedTwoDays.add(toutEvent);
                }
            }
            // Sorting is skipped when nothing was added, so the incoming order stands.
            if (tagsSplitedTwoDays.size() > 0) {
                tags.addAll(tagsSplitedTwoDays);
                TimelineItemImporter.sortTagEventsByAsc(tags);
            }
        }

        /**
         * Drops data older than the last read mark, expecting each list in ascending time.
         * Example: mark 1000; activities starting at 900, 950, 1000 and 1060 keep the last two,
         * session events at 990 and 1005 keep 1005, and 1060 becomes the new mark. If the newest
         * activity starts before 1000, or there are none, all three lists are cleared.
         */
        private void filterRawdataByPedometerLastSyncTime() {
            Log.d(TAG, "filterRawdataByPedometerLastSyncTime");
            long lastSyncTime = getLastReadDataTime();
            Log.d(TAG, "last sync time: " + lastSyncTime);
            // A mark of 0 means neither the preference nor the pedometer has one, so everything is
            // kept and only the new mark is saved.
            if (lastSyncTime != 0) {
                int activityNum = syncResult.mActivities.size();
                long lastActivityTimestamp = 0;
                Log.d(TAG, "sync result activity size " + activityNum);
                if (activityNum > 0) {
                    lastActivityTimestamp = syncResult.mActivities.get(activityNum - 1).mStartTimestamp;
                    Log.d(TAG, "lastActivityTimestamp " + lastActivityTimestamp);
                }
                if (activityNum <= 0 || lastActivityTimestamp < lastSyncTime) {
                    logSyncMessage("No data is newer than last data synced, do not import those activities");
                    syncResult.mActivities.clear();
                    syncResult.mSessionEvents.clear();
                    syncResult.mTapEventSummarys.clear();
                } else {
                    // The mark is the start of the newest activity, and kept activities need a
                    // start at or after the mark.
                    SharedPreferencesUtils.sharedInstance().saveLong("shared_ref", "sync_last_get_data_time", syncResult.mActivities.get(activityNum - 1).mStartTimestamp);
                    int startActivityIdx = 0;
                    for (com.obladex.ble.shine.result.Activity act : syncResult.mActivities) {
                        if (act.mStartTimestamp >= lastSyncTime) {
                            break;
                        }
                        startActivityIdx++;
                    }
                    // Session events and tap summaries are trimmed only when some activities were
                    // dropped; with startActivityIdx 0 all three lists stay whole.
                    if (startActivityIdx != 0) {
                        ArrayList<com.obladex.ble.shine.result.Activity> activities = new ArrayList<>();
                        activities.addAll(syncResult.mActivities.subList(startActivityIdx, activityNum));
                        syncResult.mActivities = activities;

                        if (syncResult.mSessionEvents.size() > 0) {
                            int startIndex = 0;
                            for (SessionEvent event : syncResult.mSessionEvents) {
                                if (event.mTimestamp < lastSyncTime) {
                                    startIndex++;
                                } else {
                                    break;
                                }
                            }
                            int end = syncResult.mSessionEvents.size();
                            ArrayList<SessionEvent> eventArrayList = new ArrayList<SessionEvent>();
                            eventArrayList.addAll(syncResult.mSessionEvents.subList(startIndex, end));
                            syncResult.mSessionEvents = eventArrayList;
                        }

                        if (syncResult.mTapEventSummarys.size() > 0) {
                            int startIndex = 0;
                            for (TapEventSummary summary : syncResult.mTapEventSummarys) {
                                if (summary.mTimestamp < lastSyncTime) {
                                    startIndex++;
                                } else {
                                    break;
                                }
                            }
                            int end = syncResult.mTapEventSummarys.size();
                            ArrayList<TapEventSummary> summaries = new ArrayList<TapEventSummary>();
                            summaries.addAll(syncResult.mTapEventSummarys.subList(startIndex, end));
                            syncResult.mTapEventSummarys = summaries;
                        }
                    }
                }
            } else {
                int activityNum = syncResult.mActivities.size();
                if (activityNum > 0) {
                    SharedPreferencesUtils.sharedInstance().saveLong("shared_ref", "sync_last_get_data_time", syncResult.mActivities.get(activityNum - 1).mStartTimestamp);
                }
            }
        }

        /**
         * The preference mark wins; 0 there falls back to the current pedometer's last synced
         * time, which can be 0 as well.
         */
        protected long getLastReadDataTime() {
            Log.d(TAG, "getLastReadDataTime");
            long saved = SharedPreferencesUtils.sharedInstance().getLong("shared_ref", "sync_last_get_data_time", 0);
            if (saved == 0) {
                saved = PedometerService.getInstance().getCurrentPedometer().getLastSyncedTime();
                Log.d(TAG, "get last sync time from pedometer " + saved);
            }
            return saved;
        }
    }

    /**
     * Simulated devices skip the local update and count as saved. The switch needs that save plus
     * a switch target on the session with a non-blank server id; changeCurrentDeviceListener then
     * ends the session. A JSONException while sending ends it with PUSH_PEDOMETER_FAILED, any
     * missing piece with UPDATE_LOCAL_PEDOMETER_FAILED.
     */
    protected void switchPedometer() {
        boolean isSavePedometerSucc = true;
        if ((getCurrentDeviceWrapper() instanceof SimulatedShineWrapper)) {
        } else {
            isSavePedometerSucc = updatePedometer(isSyncSuccess(), getCurrentDeviceWrapper());
        }
        Pedometer newPedometer = getActiveSession().getPedometerSwitchTo();
        if (isSavePedometerSucc &&
                newPedometer != null &&
                StringUtils.isNotBlank(newPedometer.getServerId())
                ) {
            logSyncMessage("Saved pedometer to local db succeeded, now set exchange the isCurrent status, start pushing to server");
            try {
                PedometerService.getInstance().changeCurrentDevice(newPedometer, changeCurrentDeviceListener);
            } catch (JSONException e) {
                setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
                stopSession();
            }
        } else {
            setActiveSessionResult(SyncFailureOptions.UPDATE_LOCAL_PEDOMETER_FAILED);
            stopSession();
        }
    }

    /**
     * Imports a read into local storage and records today's before and after figures in the
     * session's import log. Users without a linked device import only from a known device whose
     * status is not 3, which the log calls second-hand; with a linked device these checks are
     * skipped.
     */
    public void saveEvlariaSyncData(SyncResult syncResult, List<TagEvent> tagEventDetails, boolean isSyncSuccess) {
        ShineDeviceWrapper syncDeviceWrapper = getCurrentDeviceWrapper();

        ArrayList<Activity> autoActivitys = null;
        boolean shouldOverwriteOriginalPedometerInfo = PedometerService.getInstance().doesUserHaveLinkedDevice();
        if (!shouldOverwriteOriginalPedometerInfo) {
            // without a linked device, only import when the device is known and not second-hand
            if (syncDeviceWrapper == null) {
                logSyncMessage("Save synced data. Current device = null. Cannot import activities");
                return;
            } else {
                int originalState = syncDeviceWrapper.getStatus();
                if (originalState == 3) {
                    logSyncMessage("This Shine is second-hand (linked to another account before). Do not import those activities when re-setup");
                    return;
                }
            }
        }
        // only today's data is imported
        DayRange dayRange = PrometheusUtils.TODAY;
        // Today's stored day is read before and after the import so the log can show what the sync
        // added.
        ActivityDay beforeSyncActivityDay = ActivityDayQueryManager.getInstance().findActivityDayByDay(
                dayRange.day);
        String modelNumber = syncDeviceWrapper.getModelNumber();
        if (syncResult != null) {

            ArrayList<Activity> activities = null;

            // The same imported list serves session import and raw storage; autoActivitys keeps it
            // for the points summary further down.
            autoActivitys = ShineActivityImporter.importShineActivity(syncResult.mActivities);
            activities = autoActivitys;

            // Auto sleep sessions are built from the SDK's activities, not the imported ones.
            List autoSleepSessions = SleepSessionBuilder.buildAutoSleepSessions(syncResult.mActivities);
            DailySessionImporter.SessionImportInfo sessionImportInfo = null;
            List bookMarks = null;
            // Venus models import flash-style sessions with tag events, other models triple-tap
            // bookmarks from the tap summaries; both receive the session start time and the device
            // serial.
            if (ShineDeviceWrapper.isVenus(modelNumber)) {
                sessionImportInfo = DailySessionImporter.importFlashSessionsFromSyncResult(
                        activities, tagEventDetails,
                        autoSleepSessions,
                        this.getActiveSession().getStartTime(),
                        syncDeviceWrapper.getSerialNumber()
                );
            } else {
                bookMarks = DailySessionImporter.importTripleTapBookmarks(syncResult.mTapEventSummarys);
                sessionImportInfo = DailySessionImporter.importShineSessionsFromSyncResult(
                        activities, bookMarks,
                        autoSleepSessions,
                        this.getActiveSession().getStartTime(),
                        syncDeviceWrapper.getSerialNumber()
                );
            }
            // The synced minutes, as imported, also go to the raw data store: the drawer home's
            // goals count them and DataSynchronizer uploads them as the goals' raw data.
            try {
                // A failure to store activities is printed and swallowed, so the log counts below
                // are still filled in.
                ActivityService.getInstance().batchSaveActivities(activities);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int nBookMarks = bookMarks != null ? bookMarks.size() : 0;
            int nActivities = activities != null ? activities.size() : 0;
            int nAutoSleepSessions = autoSleepSessions != null ? autoSleepSessions.size() : 0;
            int nTagEvents = tagEventDetails != null ? tagEventDetails.size() : 0;

            getActiveSession().importDataLog.tagEvents = nTagEvents;
            getActiveSession().importDataLog.bookmarks = nBookMarks;
            getActiveSession().importDataLog.activities = nActivities;
            getActiveSession().importDataLog.importInfo(sessionImportInfo);
            getActiveSession().importDataLog.bookmarksDetail = bookMarks;
            getActiveSession().importDataLog.tagEventDetails = tagEventDetails;

            logSyncMessage("nAutoSleepSession from SDK: " + nAutoSleepSessions);
            // Checks the newest activity against the session start; the log line reads CORRECT
            // when the session started later, otherwise ERRRR.
            if (nActivities > 0) {
                long startTimestamp = getActiveSession().getStartTime();
                long shineLastActivityTimestamp = activities.get(nActivities - 1).getStartTime();
                logSyncMessage(String.format("%s:Last activity time verify: session starts at %d, last activity start time is %d",
                        (startTimestamp > shineLastActivityTimestamp ? "CORRECT" : "ERRRR"), startTimestamp, shineLastActivityTimestamp));
            }
        }

        ActivityDay afterSyncActivityDay = ActivityDayQueryManager.getInstance().findActivityDayByDay(
                dayRange.day);

        int originalPoints = beforeSyncActivityDay != null ? beforeSyncActivityDay.getPoints() : 0;
        int originalSteps = beforeSyncActivityDay != null ? beforeSyncActivityDay.getSteps() : 0;
        int afterSyncPoints = afterSyncActivityDay != null ? afterSyncActivityDay.getPoints() : 0;
        int afterSyncSteps = afterSyncActivityDay != null ? afterSyncActivityDay.getSteps() : 0;

        this.getActiveSession().importDataLog.date = dayRange.day;
        this.getActiveSession().importDataLog.preSync = originalPoints;
        this.getActiveSession().importDataLog.autoSleepState = (Settings.currentSettings().isAutoSleepState() ? 1 : 0);

        // With new activities, postSync and totalPoints are added to and today's points and steps
        // come from the day as stored after import. Without any, postSync takes the earlier
        // points, totalPoints becomes 0, and the session's figures are filled only while still 0,
        // so a value already set stays.
        if (autoActivitys != null && autoActivitys.size() > 0) {
            logSyncMessage(String.format("Today's point before sync: %d", originalPoints));

            int pointsEarned = ShineActivityImporter.pointsEarnedForToday(dayRange, autoActivitys);
            logSyncMessage(String.format("Today's point earned during sync: %d", pointsEarned));

            logSyncMessage(String.format("Today's point after sync: %d", afterSyncPoints));

            int todayPointsBaseOnRawData = afterSyncPoints;
            int todaySteps = afterSyncSteps;

            // Session-based points go into postSync, while setTodayPoints takes the raw-data
            // figure; both are logged side by side.
            int todayPointsBaseOnSession = TimeLineItemService.getInstance().getSessionPointsForActivityDay(afterSyncActivityDay);
            logSyncMessage("TodayPointsBaseOnRawData: " + todayPointsBaseOnRawData);
            logSyncMessage("TodayPointsBaseOnSession: " + todayPointsBaseOnSession);
            this.getActiveSession().importDataLog.postSync += todayPointsBaseOnSession;
            this.getActiveSession().importDataLog.totalPoints += ShineActivityImporter.totalPoints(autoActivitys);
            getActiveSession().setTodayPoints(todayPointsBaseOnRawData);
            getActiveSession().setTodaySteps(todaySteps);
        } else {
            logSyncMessage("Save synced data. Nothing to import");
            this.getActiveSession().importDataLog.postSync = originalPoints;
            this.getActiveSession().importDataLog.totalPoints = 0;

            if (getActiveSession().getTodayPoints() == 0) {
                getActiveSession().setTodayPoints(originalPoints);
                getActiveSession().setTodaySteps(originalSteps);
            }
        }
    }

    /**
     * Returns null here; startSyncing, the saving task and handleOnDeviceConnected call methods on
     * its result directly, so those steps need an override that returns the device.
     */
    protected ShineDeviceWrapper getCurrentDeviceWrapper() {
        return null;
    }

    /**
     * Clears the result to DEFAULT so the next attempt starts clean, then after 5 s scans again
     * with a fresh scanning timeout; phase and retry count stay as stopSession left them.
     */
    protected void retrySyncing() {
        logSyncMessage(String.format("Delay 5s - lastFailureCode %d", getActiveSession().getSyncResult()));
        setActiveSessionResult(SyncFailureOptions.DEFAULT);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logSyncMessage(String.format("Retry : %d", getActiveSession().getNumberOfAttemptedRetries()));
                considerToScanDevice();
            }
        }, 5 * 1000);
    }

    protected void considerToScanDevice() {
        startScanning();
        startTimeoutTimer(SCANNING_TIMEOUT);
    }

    /**
     * Runs after a successful read: either update the firmware or go straight to reading the
     * config.
     */
    protected void validateShineAndConsiderStartOTA() {
        logSyncMessage("Check a normal OAD");
        if (shouldDoNormalOTA(true, getCurrentDeviceWrapper())) {
            startOTAToLatestFirmware();
        } else {
            startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG);
        }
    }

    /**
     * With isCheck true, the session's willCheckOAD flag, set from startSession's isForceOAD, must
     * be on. After that all three must hold: the current firmware needs an upgrade, the model
     * matches the firmware type, and the latest firmware is ready. A null wrapper passes null
     * version and model to those checks.
     */
    protected boolean shouldDoNormalOTA(boolean isCheck, ShineDeviceWrapper currentDeviceWrapper) {
        if (isCheck && !getActiveSession().isWillCheckOAD()) {
            logSyncMessage("Don't check OTA in this mode");
            return false;
        }
        String currentVersion = null;
        if (currentDeviceWrapper != null) {
            currentVersion = currentDeviceWrapper.getFirmwareRevisionString();
        }
        String latestVersion = FirmwareDownloadService.latestFirmware.getVersionNumber();
        String currentModelNumber = null;
        if (currentDeviceWrapper != null) {
            currentModelNumber = currentDeviceWrapper.getModelNumber();
        }

        logSyncMessage(String.format("Firmware: current %s, latest %s", currentVersion, latestVersion));

        return FirmwareDownloadService.shouldUpgradeFirmware(currentVersion) &&
                FirmwareDownloadService.isTheSameTypeOfFirmware(currentModelNumber) &&
                FirmwareDownloadService.isFirmwareReady(latestVersion);
    }

    /**
     * Compares the connected model with the session's required type: EVLARIA_SHINE accepts
     * non-Venus models, EVLARIA_FLASH only Venus ones, and any other requirement is refused.
     */
    protected boolean validateCurrentConnectedDevice(String modelNumber) {
        switch (getActiveSession().getRequiredModelNumber()) {
            case EvlariaDeviceOptions.EVLARIA_SHINE:
                return !ShineDeviceWrapper.isVenus(modelNumber);
            case EvlariaDeviceOptions.EVLARIA_FLASH:
                return ShineDeviceWrapper.isVenus(modelNumber);
            default:
                return false;
        }
    }

    /**
     * Missing firmware data does not end the session: the OTA is marked failed with
     * OAD_FAILED_FILE_NOT_READY, progress shows complete, and the flow moves on to reading config,
     * where handleAfterVerifyingDeviceConfig later turns the OTA failure into
     * SUCCESSFULLY_BUT_OAD_FAILED outside UPDATE_FIRMWARE mode.
     */
    protected void startOTAToLatestFirmware() {
        byte[] firmwareData = FirmwareDownloadService.getFirmwareData(FirmwareDownloadService.getVersionNumber());
        if (firmwareData == null) {
            logSyncMessage("Cannot get latest firmware data!");
            postProgressOTAChanged(1);
            getActiveSession().setOTAFailed(true);
            setActiveSessionResult(SyncFailureOptions.OAD_FAILED_FILE_NOT_READY);
            startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG);
        } else {
            // The phase is set before the timer and the start Message, so progress events pass the
            // OADING check in handleOnOTAProgressChanged.
            setActiveSessionPhase(SyncPhaseOptions.OADING);
            startTimeoutTimer();
            postOTAStart();
            startOTAing(firmwareData);
        }
    }

    protected void startOADToSpecialFirmware() {

    }

    /**
     * Handles the SDK dropping a device the session still marks connected; a session already
     * marked disconnected returns at once, and phases outside the list return without changes.
     */
    protected void handleUnexpectedDisconnnect(boolean isSDKConfima) {
        if (!getActiveSession().isConnected()) {
            return;
        }

        logSyncMessage("Warning:device is closed by SDK but current session status is connected");

        int currentPhase = getActiveSessionPhase();
        // others: auto stop by timeout handler
        if (currentPhase == SyncPhaseOptions.GETTING_ACTIVITY_DATA ||
                currentPhase == SyncPhaseOptions.GETTING_CONFIG ||
                currentPhase == SyncPhaseOptions.SETTING_CONFIG ||
                currentPhase == SyncPhaseOptions.OADING ||
                currentPhase == SyncPhaseOptions.SPECIAL_OADING ||
                currentPhase == SyncPhaseOptions.SETTING_CONNECTION_PARAMS ||
                currentPhase == SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE ||
                currentPhase == SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH ||
                currentPhase == SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS
                ) {
            stopTimeoutTimer();
        } else {
            // now we do nothing
            return;
        }

        logSyncMessage("Exception :device is closed by SDK but current session status is connected, SDK dropped the connection");

        // Maps the phase to a failure code; phases without a case of their own, OADING and
        // SETTING_CONNECTION_PARAMS among them, get OAD_FAILED.
        int correctResult;
        switch (currentPhase) {
            case SyncPhaseOptions.GETTING_ACTIVITY_DATA:
                correctResult = SyncFailureOptions.GETTING_ACTIVITY_FAILED;
                break;

            case SyncPhaseOptions.GETTING_CONFIG:
            case SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS:
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE:
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH:
                correctResult = SyncFailureOptions.GETTING_CONFIG_FAILED;
                break;

            case SyncPhaseOptions.SETTING_CONFIG:
                correctResult = SyncFailureOptions.SETTING_DEVICE_CONFIG_FAILED;
                break;

            case SyncPhaseOptions.SPECIAL_OADING:
                correctResult = SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED;
                break;
            default:
                correctResult = SyncFailureOptions.OAD_FAILED;
                break;
        }
        // If the result already equals that code nothing more is done. Otherwise a close report
        // (isSDKConfima false) marks the session disconnected and skips closing, while a
        // disconnect report (true) closes the profile in stopSession; both count as finished for
        // the retry rules.
        if (correctResult != getActiveSessionResult()) {
            setActiveSessionResult(correctResult);
            if (!isSDKConfima) {
                getActiveSession().setConnected(false);
            }
            stopSession(isSDKConfima, true);
        }
    }

    /**
     * Builds the config from the pedometer, the session's today points and today's stored day,
     * then forces the tagging state to 0 before writing.
     */
    protected void updateConfiguration(Pedometer pedometer) {
        logSyncMessage("Start setting device config back to shine");
        ShineConfiguration shineConfig = buildShineConfig(pedometer,
                getActiveSession().getTodayPoints(), ActivityDayQueryManager.getInstance().findActivityDayByDay(
                        PrometheusUtils.TODAY.day));
        shineConfig.mActivityTaggingState = 0;
        startSettingDeviceConfig(shineConfig);
    }

    protected int nextDeviceIndex() {
        return 0;
    }

    protected void connectDeviceIndex(int index) {
        // should be overrided if use
    }

    /**
     * A positive delay posts the connect to the main looper after that many milliseconds; 0 or
     * less connects at once. closeShineProfileAfterOAD passes 3000.
     */
    public void connectProfile(final ShineDevice device, int delayTimeInMs) {
        logSyncMessage(String.format("Delay %d", delayTimeInMs));
        if (delayTimeInMs > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectProfile(device);
                }
            }, delayTimeInMs);
        } else {
            connectProfile(device);
        }
    }

    protected void checkAndStartGettingSerialNumber() {
    }

    /**
     * Reads the config back after a write; in GETTING_CONFIG_AFTER_SETTING both the success and
     * the failure callback finish the device steps.
     */
    private void verifySettingDeviceConfig() {
        logSyncMessage("Verify setting device config");
        startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING);
    }

    protected void contactToCS() {
    }

    /**
     * Hooks read by closeShineProfileAfterOAD for the phase while reconnecting and for the failure
     * code when no device is known.
     */
    protected int getConnectingPhaseAfterOADing() {
        return SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING;
    }

    protected int getConnectingResultFailedCodeAfterOADing() {
        return SyncFailureOptions.CONNECT_DEVICE_AFTER_OADING_FAILED;
    }

    /**
     * callbacks of SDK
     */

    protected void handleOnScanResult(ShineDevice device, int rssi) {
        // override by subclass
    }

    /**
     * A close report passes false: the session is marked disconnected and no close is attempted.
     */
    protected void handleOnDeviceClosed() {
        logSyncMessage("Device is closed by SDK");
        handleUnexpectedDisconnnect(false);
    }

    /**
     * A disconnect report passes true, so stopSession closes the profile.
     */
    protected void handleOnDeviceDisconnected() {
        logSyncMessage("Device is disconnected by SDK");
        handleUnexpectedDisconnnect(true);
    }

    /**
     * The watchdog stops and the session is marked connected before branching on phase. After a
     * normal OTA the new firmware and model are stored on pedometer and wrapper and the flow reads
     * config; after a special OTA the firmware is saved and checkAndStartGettingSerialNumber,
     * empty here, continues. Any other phase ends the session with result 31 and no retry.
     */
    protected void handleOnDeviceConnected(final String firmwareVersion, final String modelNumber, final ShineDevice shineDevice) {

        stopTimeoutTimer();

        getActiveSession().setConnected(true);
        int currentPhase = getActiveSessionPhase();
        Log.d(TAG, "handleOnDeviceConnected, current session phase: " + currentPhase);
        if (currentPhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING) { // after ota
            logSyncMessage(String.format("Device state changed: after oad, connected to %s - %s deviceModel %s", shineDevice.getSerialNumber(), firmwareVersion, modelNumber));
            PedometerService.getInstance().saveFirmwareVersion(firmwareVersion);
            this.getCurrentDeviceWrapper().setFirmwareRevisionString(firmwareVersion);
            this.getCurrentDeviceWrapper().setModelNumber(modelNumber);
            // The session's mapped value for 1.0 is sent so the UI shows the OTA as complete.
            postProgressOTAChanged(getActiveSession().getDoubleOTAProgress(1.0f));
            startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG);
        } else if (currentPhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING) {
            logSyncMessage(String.format("Device state changed: after special oad, connected to %s - %s deviceModel %s", shineDevice.getSerialNumber(), firmwareVersion, modelNumber));
            PedometerService.getInstance().saveFirmwareVersion(firmwareVersion);
            checkAndStartGettingSerialNumber();
        } else {
            logSyncMessage(String.format("Device state changed: connected to %s - %s deviceModel %s, but no matched phase, stop connect", shineDevice.getSerialNumber(), firmwareVersion, modelNumber));
            setActiveSessionResult(31);
            stopSession(true, false);
        }
    }

    /**
     * A failure code is set only for the two connecting phases; in any other phase the current
     * result is kept. Ends without closing a profile and without a retry.
     */
    protected void handleOnDeviceConnectFailed() {
        int currentPhase = getActiveSessionPhase();
        if (currentPhase == SyncPhaseOptions.CONNECTING_DEVICE) {
            setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_FAILED);
        } else if (currentPhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING) {
            setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_AFTER_OADING_FAILED);
        }
        stopSession(false, false);
    }

    /**
     * Returns false and changes nothing while the previous session is not over. Otherwise resets
     * the session, records the start in epoch seconds, stores isForceOAD as willCheckOAD and
     * starts scanning; isForceOAD enables the firmware check but does not bypass the conditions in
     * shouldDoNormalOTA.
     */
    public boolean startSession(final boolean isForceOAD) {
        if (this.getActiveSession().isActiveSessionOver()) {
            setupSession();
            getActiveSession().setStartTime(Calendar.getInstance().getTimeInMillis() / 1000);
            getActiveSession().setWillCheckOAD(isForceOAD);
            logSyncMessage("SyncMode: " + SyncLog.getSyncModeString(getSyncMode()));
            logSyncingDescription();
            considerToScanDevice();
            return true;
        } else {
            logSyncMessage("Session has already started");
            return false;
        }
    }

    protected void logSyncingDescription() {

    }

    /**
     * Prefixes the message with seconds since the session start, padded to three characters (7 s
     * gives "  7"), writes it to the debug log, appends it to the session's sync log and posts the
     * whole accumulated log to the UI; it is also called from the saving task's background thread.
     */
    @SuppressLint("DefaultLocale")
    protected void logSyncMessage(String message) {
        String time = String.format("%3d", (Calendar.getInstance().getTimeInMillis() / 1000) - getActiveSession().getStartTime());
        String threadName = Thread.currentThread().getName();
        String messageWithTimeAndThread = String.format("[%s] -- %s", time, message, threadName);

        Log.d(TAG, messageWithTimeAndThread);
        getActiveSession().insertSyncLog(messageWithTimeAndThread);
        postSessionLogChanged(getActiveSession().getSyncLog());
    }

    /**
     * Writes this sync's device facts into the current pedometer and saves it locally. Returns
     * false without saving when the pedometer is not linked and the sync failed, or when no serial
     * is available, as with a null wrapper.
     */
    public boolean updatePedometer(boolean isSuccessfulSync, ShineDeviceWrapper deviceWrapper) {
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
        if (!PedometerService.getInstance().isLinkedPedometer(pedometer) && !isSuccessfulSync) {
            return false;
        }
        String sn = null;
        boolean isSimulatedSync = false;
        if (deviceWrapper == null) {
        } else if ((deviceWrapper instanceof SimulatedShineWrapper)) {
            isSimulatedSync = true;
            sn = ((SimulatedShineWrapper) deviceWrapper).getSimulatedSN();
        } else {
            sn = deviceWrapper.getShine().getSerialNumber();
        }
        if (sn != null) {
            logSyncMessage(String.format("Update pedometer to local for device %s, modelNumber %s. Sync result: %b", sn, deviceWrapper.getModelNumber(), isSuccessfulSync));
            boolean isSimulator = isSimulatedSync;
            String firmwareString = "0.0.28x.boot2_prod";

            long currentTime = DateUtil.getCurrentTimeInSeconds();

            // Firmware, last successful sync time and device type change only on success;
            // simulated devices get a fixed firmware string instead of the wrapper's.
            if (isSuccessfulSync) {
                if (!isSimulator) {
                    firmwareString = deviceWrapper.getFirmwareRevisionString();
                }
                pedometer.setFirmwareRevisionString(firmwareString);

                pedometer.setLastSuccessfulSyncedTime(currentTime);
                pedometer.setDeviceType(1);
            }
            // Serial, model and last synced time are written whether or not the sync succeeded;
            // PARING sessions also set the activation time.
            pedometer.setSerialNumberString(sn);
            pedometer.setDeviceModel(deviceWrapper.getModelNumber());
            pedometer.setLastSyncedTime(currentTime);
            if (getActiveSession().getSyncType() == SyncLog.SyncMode.PARING) {
                pedometer.setActivatedTime(currentTime);
            }
            PedometerService.getInstance().saveOrUpdate(pedometer);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves locally first and only then pushes to the server, whose listener ends the session; a
     * failed local save ends it with UPDATE_LOCAL_PEDOMETER_FAILED.
     */
    protected void savePedometer() {
        if (updatePedometer(isSyncSuccess(), getCurrentDeviceWrapper())) {
            PedometerService.getInstance().pushCurrentPedometerToServer(updatePedometerListener);
        } else {
            setActiveSessionResult(SyncFailureOptions.UPDATE_LOCAL_PEDOMETER_FAILED);
            stopSession();
        }
    }

    /**
     * Shine connection
     */

    protected void handleOnGettingDeviceConfigurationFailed(ShineConfiguration config) {
        // A failed read ends the session only in the tag-check and link phases. In GETTING_CONFIG
        // the stored settings are written anyway, and after a write the failed verification is
        // logged and the device steps finish normally.
        stopTimeoutTimer();

        final int phase = getActiveSessionPhase();
        switch (phase) {
            case SyncPhaseOptions.GETTING_CONFIG: {
                logSyncMessage("Read configuration failed, continue to update configuration");
                updateConfiguration(PedometerService.getInstance().getCurrentPedometer());
                break;
            }
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH:
            case SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE:
            case SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS: {
                setActiveSessionResult(SyncFailureOptions.GETTING_CONFIG_FAILED);
                stopSession();
                break;
            }
            case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING: {
                // a failed verification does not block the following processes
                logSyncMessage("Verify configuration failed, continue to do following processes");
                verifyConfig(config);
                handleAfterVerifyingDeviceConfig();
                break;
            }

            default:
                break;
        }
    }

    protected void handleOnGettingDeviceConfigurationSucceeded(ShineConfiguration config) {
        stopTimeoutTimer();

        // The phase is read once before useConfig, which can move the session on (to
        // GETTING_ACTIVITY_DATA through startSyncing), so updateConfig and goNextProcess act on
        // the phase the read was made for.
        int currentPhase = getActiveSessionPhase();
        verifyConfig(config);
        useConfig(currentPhase, config);
        updateConfig(currentPhase, config);
        goNextProcess(currentPhase);
    }

    protected void handleOnMapEventAnimationSucceeded() {

    }

    protected void handleOnMapEventAnimationFailed() {

    }

    protected void handleOnSettingDeviceConfigurationSucceeded() {
        // The timer stops in every phase, but only a write made in SETTING_CONFIG leads to
        // verification.
        stopTimeoutTimer();
        if (getActiveSessionPhase() == SyncPhaseOptions.SETTING_CONFIG) {
            // verify setting config
            verifySettingDeviceConfig();
        }
    }

    protected void handleOnSettingDeviceConfigurationFailed() {
        // Failures outside SETTING_CONFIG are ignored and leave any running timer in place.
        int currentPhase = getActiveSessionPhase();
        if (currentPhase != SyncPhaseOptions.SETTING_CONFIG) {
            return;
        }

        stopTimeoutTimer();
        setActiveSessionResult(SyncFailureOptions.SETTING_DEVICE_CONFIG_FAILED);
        stopSession();
    }

    protected void handleOnSyncFailed(SyncResult result) {
        int currentPhase = getActiveSessionPhase();
        // Callbacks arriving after the session has moved past reading data are ignored, so a read
        // is not saved again.
        if (currentPhase != SyncPhaseOptions.GETTING_ACTIVITY_DATA) {
            return;
        }

        stopTimeoutTimer();
        startDataSavingTask(result, false);
    }

    protected void handleOnSyncSucceeded(SyncResult result) {
        int currentPhase = getActiveSessionPhase();
        if (currentPhase != SyncPhaseOptions.GETTING_ACTIVITY_DATA) {
            return;
        }
        stopTimeoutTimer();
        startDataSavingTask(result, true);
    }

    protected void handleOnActivateFailed() {

    }

    protected void handleOnActivateSucceeded() {

    }

    protected void handleOnGettingActivationStateFailed() {

    }

    protected void handleOnGettingActivationStateSucceeded(boolean isActivated) {

    }

    protected void handleOnChangeSerialNumberFailed() {

    }

    protected void handleOnChangeSerialNumberSucceeded() {

    }

    protected void handleOnOTAProgressChanged(float progress) {
        // Each progress event resets the watchdog's reference time, so the 10 s window measures a
        // stall: events at 100000 and 108000 ms time out only if nothing follows before 118000 ms.
        // The SDK's progress is remapped by the session before being shown and stored.
        int currentPhase = getActiveSessionPhase();

        if (currentPhase != SyncPhaseOptions.OADING && currentPhase != SyncPhaseOptions.SPECIAL_OADING) {
            return;
        }
        float reDesignedProgress = getActiveSession().getDoubleOTAProgress(progress);

        Log.d(TAG, String.format("OAD real progress: %f, virtual progress: %f", progress, reDesignedProgress));

        restartTimeoutTimer();
        postProgressOTAChanged(reDesignedProgress);
        getActiveSession().setLastOTAProgress(reDesignedProgress);
    }

    protected void handleOnOTASucceeded() {
        // postOTAEnd is sent in every phase; the reconnect happens only while the session is still
        // in an OTA phase, otherwise this just logs.
        int currentPhase = getActiveSessionPhase();
        postOTAEnd();
        if (currentPhase == SyncPhaseOptions.OADING || currentPhase == SyncPhaseOptions.SPECIAL_OADING) {
            stopTimeoutTimer();
            getActiveSession().setOTAFailed(false);
            closeShineProfileAfterOAD();
        } else {
            logSyncMessage("handleOnOTASucceeded, but timeout");
        }
    }

    /**
     * A normal OTA failure is not fatal: progress shows complete, OAD_FAILED is set unless a
     * timeout result is already present, and the flow reads config. A special OTA failure ends the
     * session, and so does a failure in any other phase, with OAD_FAILED_UNKNOW_PHASE.
     */
    protected void handleOnOTAFailed() {
        stopTimeoutTimer();
        int currentPhase = getActiveSessionPhase();
        getActiveSession().setOTAFailed(true);

        postOTAEnd();

        if (currentPhase == SyncPhaseOptions.OADING) {
            logSyncMessage("OTA failed/timeout");
            postProgressOTAChanged(1.0f);
            if (getActiveSessionResult() != SyncFailureOptions.OAD_FAILED_TIMEOUT) {
                setActiveSessionResult(SyncFailureOptions.OAD_FAILED);
            }
            startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG);
        } else if (currentPhase == SyncPhaseOptions.SPECIAL_OADING) {
            if (getActiveSessionResult() != SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED_TIMEOUT) {
                setActiveSessionResult(SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED);
            }
            stopSession();
        } else {
            setActiveSessionResult(SyncFailureOptions.OAD_FAILED_UNKNOW_PHASE);
            stopSession();
        }
    }

    protected void handleOnReadRssiSucceeded(int rssi) {

    }

    protected void handleOnReadRssiFailed() {

    }

    protected void handleOnPlayAnimationSucceeded() {

    }

    protected void handleOnPlayAnimationFailed() {

    }

    protected void handleOnUnmapAllEventAnimationSucceeded() {

    }

    protected void handleOnUnmapAllEventAnimationFailed() {

    }

    protected void handleOnStreamingUserInputEventsFailed() {

    }

    protected void handleOnStreamingUserInputEventsReceivedEvent(int eventCode) {

    }

    protected void handleOnStreamingUserInputEventsEnded() {

    }

    protected void handleOnSettingParametersSucceeded(ShineConnectionParameters parms) {
        // The parameter write is not required to succeed: both outcomes stop the timer and start
        // reading data.
        stopTimeoutTimer();
        startSyncing();
    }

    protected void handleOnSettingParametersFailed(ShineConnectionParameters parms) {
        stopTimeoutTimer();
        startSyncing();
    }

    /**
     * The post methods send what codes 0 (log text), 1 (state), 2 (dialog request), 3 (OTA
     * progress), 4 (data changed), 5 (OTA start) and 6 (OTA end). Each builds a
     * LinkingSyncingEvent, copies its bundle into a new Message and sends it; without a handler
     * nothing is sent.
     */
    protected void postSessionStateChanged(int sessionPhase, int sessionResult) {
        if (updateUIHandler != null) {
            LinkingSyncingEvent event = new LinkingSyncingEvent("", sessionPhase, sessionResult);
            // State Messages also carry the running time, the switch target and the session type.
            event.setDuration((int) getActiveSession().getRunningTimeInSeconds());
            event.setPedometerSwitch(getActiveSession().getPedometerSwitchTo());
            event.setSessionType(getActiveSession().getSyncType());
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.what = 1;
            message.setData(bundle);
            updateUIHandler.sendMessage(message);
        }
    }

    protected void postSyncDataChanged() {
        if (updateUIHandler != null) {
            LinkingSyncingEvent event = new LinkingSyncingEvent();
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.setData(bundle);
            message.what = 4;
            updateUIHandler.sendMessage(message);
        }
    }

    protected void postProgressOTAChanged(float progress) {
        if (updateUIHandler != null) {
            LinkingSyncingEvent event = new LinkingSyncingEvent(progress);
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.setData(bundle);
            message.what = 3;
            updateUIHandler.sendMessage(message);
        }
    }

    protected void postSessionLogChanged(String log) {
        if (updateUIHandler != null) {
            LinkingSyncingEvent event = new LinkingSyncingEvent(log, 0, 0);
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.setData(bundle);
            message.what = 0;
            updateUIHandler.sendMessage(message);
        }
    }

    protected void postOTAStart() {
        if (updateUIHandler != null) {
            LinkingSyncingEvent event = new LinkingSyncingEvent();
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.setData(bundle);
            message.what = 5;
            updateUIHandler.sendMessage(message);
        }
    }

    protected void postOTAEnd() {
        if (updateUIHandler != null) {
            LinkingSyncingEvent event = new LinkingSyncingEvent();
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.setData(bundle);
            message.what = 6;
            updateUIHandler.sendMessage(message);
        }
    }

    protected void postShowingDialogToGetUserInput(LinkingSyncingEvent event) {
        if (updateUIHandler != null) {
            // The caller's event gets the session type and current phase added before it is sent.
            event.setSessionType(getActiveSession().getSyncType());
            event.setSessionPhase(getActiveSessionPhase());
            Bundle bundle = event.getBundle();
            Message message = new Message();
            message.what = 2;
            message.setData(bundle);
            updateUIHandler.sendMessage(message);
        }
    }

    /**
     * Ends the session after every server answer. Code 1000 copies the server id and update time
     * onto the local pedometer, code 1001 takes the server's values, and any other code or an
     * error sets PUSH_PEDOMETER_FAILED, which stopSession leaves out of the sync log under
     * API_REQUEST_FAILED.
     */
    private RequestListener<PedometerRequest> updatePedometerListener = new RequestListener<PedometerRequest>() {
        @Override
        public void onResponse(PedometerRequest volleyResponse) {
            Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
            int code = volleyResponse.metaMessage.getCode();
            logSyncMessage(String.format("Push pedometer status code: %d", code));
            if (code == 1000) {
                pedometer.setUpdatedAt(volleyResponse.pedometer.getUpdatedAt());
                pedometer.setServerId(volleyResponse.pedometer.getServerId());
                PedometerService.getInstance().saveOrUpdate(pedometer);
            } else if (code == 1001) {
                pedometer.updatePedometerValuesFromPedometer(volleyResponse.pedometer);
                PedometerService.getInstance().saveOrUpdate(pedometer);
            } else {
                setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
            }
            stopSession();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            logSyncMessage("Push pedometer failed " + PrometheusUtils.parsingShineRequestError((ShineRequestError) error));
            setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
            stopSession();
        }
    };

    /**
     * Continues the link steps with the object that was sent (originalData), saved with the server
     * id and time on code 1000. In the link-and-switch phase it becomes the switch target:
     * simulated devices switch at once, real ones end with SWITCH_TO_NEW_DEVICE. A plain link ends
     * the session; other codes and errors end it with PUSH_PEDOMETER_FAILED.
     */
    private RequestListener<PedometerRequest> createNewPedometerListener = new RequestListener<PedometerRequest>() {
        @Override
        public void onResponse(PedometerRequest volleyResponse) {
            Pedometer pedometer = volleyResponse.originalData;
            int code = volleyResponse.metaMessage.getCode();
            logSyncMessage(String.format("Push pedometer status code: %d", code));
            if (code == 1000) {
                pedometer.setUpdatedAt(volleyResponse.pedometer.getUpdatedAt());
                pedometer.setServerId(volleyResponse.pedometer.getServerId());
                PedometerService.getInstance().saveOrUpdate(pedometer);
                if (getActiveSessionPhase() == SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH) {
                    getActiveSession().setPedometerSwitchTo(pedometer);

                    if ((getCurrentDeviceWrapper() instanceof SimulatedShineWrapper)) {
                        switchPedometer();
                    } else {
                        setActiveSessionResult(SyncFailureOptions.SWITCH_TO_NEW_DEVICE);
                        stopSession();
                    }
                } else {
                    stopSession();
                }
            } else {
                setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
                stopSession();
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            logSyncMessage("Push pedometer failed " + PrometheusUtils.parsingShineRequestError((ShineRequestError) error));
            setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
            stopSession();
        }
    };

    /**
     * On code 1000 the new device becomes current, inherits the old one's sync times and is saved,
     * those fields are pushed to the server, and the old device is cleared and saved. The session
     * ends after any answer.
     */
    private RequestListener<DevicesRequest> changeCurrentDeviceListener = new RequestListener<DevicesRequest>() {
        @Override
        public void onResponse(DevicesRequest volleyResponse) {
            Pedometer newDevice = volleyResponse.newDevice;
            Pedometer oldDevice = PedometerService.getInstance().getCurrentPedometer();
            int code = volleyResponse.metaMessage.getCode();
            logSyncMessage(String.format("Change current device status code: %d", code));

            if (code == 1000) {
                newDevice.setCurrent(true);
                newDevice.setLastSuccessfulSyncedTime(oldDevice.getLastSuccessfulSyncedTime());
                newDevice.setLastSyncedTime(oldDevice.getLastSyncedTime());
                PedometerService.getInstance().saveOrUpdate(newDevice);
                Map<String, Object> parameters = new LinkedHashMap<String, Object>();

                parameters.put("serverId", newDevice.getServerId());
                parameters.put("lastSyncedTime", newDevice.getLastSyncedTime());
                parameters.put("lastSuccessfulSyncedTime", newDevice.getLastSuccessfulSyncedTime());
                parameters.put("updatedAt", newDevice.getUpdatedAt());
                // This follow-up push is not waited on: its listener does nothing and stopSession
                // runs right after the request is sent.
                PedometerService.getInstance().putChangedValueToServer(new RequestListener<PedometerRequest>() {
                    @Override
                    public void onResponse(PedometerRequest volleyResponse) {
                        // nothing to do
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, parameters);

                oldDevice.setCurrent(false);

                PedometerService.getInstance().saveOrUpdate(oldDevice);
            } else {
                setActiveSessionResult(SyncFailureOptions.PUSH_PEDOMETER_FAILED);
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
}
