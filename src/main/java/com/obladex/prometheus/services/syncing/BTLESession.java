/*
 * Holds the mutable state of one Bluetooth LE sync attempt: timing, phase, failure reason, retry
 * count, OTA progress, device facts and a text log. It also turns that state into an uploaded
 * SyncLog. initialize() resets every field, and buildAndPushSessionLog dereferences importDataLog,
 * which this class creates only in initialize(), so a session must be initialized first. Callers
 * add log lines with insertSyncLog, advance the phase with setSyncPhase, and consult canRetry,
 * shouldRetryIfFailed and isActiveSessionOver to decide the next step. isConnected is volatile, so
 * a connection flag written on one thread is seen on another.
 */
package com.obladex.prometheus.services.syncing;

import android.text.TextUtils;
import android.util.Log;

import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.SimulatedShineWrapper;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.request.CreateSyncLogRequest;
import com.obladex.prometheus.utils.RegexUtils;

public class BTLESession {
    public static final String TAG = "BTLESession";
    private static final int MAX_RETRY_TIME = 2; // max number of retries
    public ImportDataLog importDataLog;
    protected long todayPoints;
    protected int todaySteps;
    protected boolean willCheckOAD = true;
    private long startTime;
    private long endTime;
    private int syncPhase;
    private int syncType;
    private int syncResult;//reason of currentSyncFailure
    private boolean isOADFailed = false;
    private float lastOTAProgress;
    private int numberOfAttemptedRetries;//number of attempt
    private volatile boolean isConnected;
    private StringBuilder syncLog;
    private boolean haveDoubleOTA;
    private String invalidSN;
    private int syncMode;
    private int flashState;
    /**
     * battery and requiredModelNumber use -1 as their starting value, and initialize() restores
     * it.
     */
    private int battery = -1;
    private int requiredModelNumber = -1;
    private Pedometer pedometerSwitchTo;

    public BTLESession() {
        super();
    }

    /**
     * Builds a SyncLog from the session and the device and hands it with the listener to
     * pushSyncLog. It returns without uploading when no log text has been collected or the device
     * is simulated.
     */
    public void buildAndPushSessionLog(ShineDeviceWrapper shineDevice, int syncMode, int sucess, int wrongType, final RequestListener<CreateSyncLogRequest> listener) {
        final String preLog = getSyncLog();
        // An empty builder, as left by initialize(), counts as no log, as does a null one.
        if (TextUtils.isEmpty(preLog)) {// no log
            return;
        }
        if (shineDevice instanceof SimulatedShineWrapper) {
            return;
        }
        SyncLog log = new SyncLog(sucess, wrongType);

        StringBuilder currentLog = new StringBuilder(preLog);
        if (shineDevice != null) {
            log.setFirmwareRevisionString(shineDevice.getFirmwareRevisionString());
            log.setInitialFirmwareRevisionString(shineDevice.getIntialFirmwareRevisionString());
            log.setModelNumber(shineDevice.getModelNumber());
            log.setDeviceType(shineDevice.getEvlariaDeviceType());
            // sn stays empty when the wrapper has no Shine. It is recorded only when RegexUtils
            // accepts it, so an empty or malformed serial is left out of the log.
            String sn = "";
            if(shineDevice.getShine() != null){
                sn = shineDevice.getShine().getSerialNumber();
            }
            if (RegexUtils.isValidSN(sn)){
                log.setSerialNumberString(sn);
            }
        }
        // The firmware strings are copied into importDataLog before its toString runs, so the
        // FIRMWARE INFO section there shows this device's values.
        importDataLog.initialFwRevision = log.getInitialRevisionString();
        importDataLog.fwRevision = log.getFirmwareRevisionString();
        // The import summary goes ahead of the collected lines, which are themselves stored newest
        // first.
        currentLog.insert(0, importDataLog.toString() + "\n");
        log.setLog(currentLog.toString());
        log.setStartTime(getStartTime());
        log.setEndTime(getEndTime());
        log.setSyncMode(syncMode);
        log.setBattery(getBattery());
        // Only the ENDED phase counts as successful; ENDED_FAILED, API_REQUEST_FAILED and any
        // other phase give 0.
        log.setIsSuccessful(getSyncPhase() == SyncPhaseOptions.ENDED ? 1 : 0);
        APIClientX.CommonAPI.pushSyncLog(log, listener);
    }

    /**
     * Allows another attempt while the count is at most 2. Counts 0, 1 and 2 pass and 3 fails, so
     * three increments after initialize() stop retries.
     */
    public boolean canRetry() {
        if (numberOfAttemptedRetries <= MAX_RETRY_TIME) {
            return true;
        }
        return false;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * With double OTA, phase progress from 0 to 1 is mapped onto shares of 3, 0.5, 3 and 0.5 out
     * of 7 of the whole. For example, OADING at 0.5 gives (3.5 + 1.5) / 7 ≈ 0.714. Without double
     * OTA, the input is returned unchanged.
     */
    public float getDoubleOTAProgress(float progress) {
        if (haveDoubleOTA) {
            /**
             * for double ota, map each phase's progress onto its share (out of 7) of the whole progress.
             */
            switch (syncPhase) {
                case SyncPhaseOptions.SPECIAL_OADING:
                    return 3 * progress / 7;
                case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
                    return (3 + 0.5f * progress) / 7;
                case SyncPhaseOptions.OADING:
                    return (3.5f + 3 * progress) / 7;
                case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING:
                    return (6.5f + 0.5f * progress) / 7;
                default:
                    // In double OTA mode, any phase outside the four above yields -1.
                    progress = -1;
                    break;
            }
        }
        return progress;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getFlashState() {
        return flashState;
    }

    public String getInvalidSN() {
        return invalidSN;
    }

    public float getLastOTAProgress() {
        return lastOTAProgress;
    }

    public int getNumberOfAttemptedRetries() {
        return numberOfAttemptedRetries;
    }

    public Pedometer getPedometerSwitchTo() {
        return pedometerSwitchTo;
    }

    public int getRequiredModelNumber() {
        return requiredModelNumber;
    }

    /**
     * The plain difference of the stored end and start values, in whatever unit the setters were
     * given; it is 0 after initialize().
     */
    public long getRunningTimeInSeconds() {
        return getEndTime() - getStartTime();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Null until insertSyncLog or setSyncLog supplies a builder.
     */
    public String getSyncLog() {
        return (syncLog != null) ? syncLog.toString() : null;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public int getSyncPhase() {
        return syncPhase;
    }

    public int getSyncResult() {
        return syncResult;
    }

    public int getSyncType() {
        return syncType;
    }

    public long getTodayPoints() {
        return todayPoints;
    }

    public int getTodaySteps() {
        return todaySteps;
    }

    public void increaseNumberOfAttemptedRetries() {
        numberOfAttemptedRetries++;
    }

    /**
     * The syncLog builder is emptied in place, not replaced, so a builder given through setSyncLog
     * stays the same object. todayPoints starts at -1 while todaySteps starts at 0.
     */
    public void initialize() {
        startTime = 0;
        endTime = 0;
        syncPhase = SyncPhaseOptions.IDLE;
        syncType = SyncLog.SyncMode.UNKNOWN;
        syncResult = SyncFailureOptions.DEFAULT;
        isOADFailed = false;
        numberOfAttemptedRetries = 0;
        lastOTAProgress = 0.0f;
        isConnected = false;
        willCheckOAD = true;
        todayPoints = -1;
        todaySteps = 0;
        importDataLog = new ImportDataLog();
        haveDoubleOTA = false;
        invalidSN = null;
        syncMode = SyncLog.SyncMode.MANUAL;
        flashState = -1;
        battery = -1;
        requiredModelNumber = -1;
        pedometerSwitchTo = null;
        if (syncLog != null && syncLog.length() > 0) {
            syncLog.delete(0, syncLog.length());
        }
    }

    public void insertSyncLog(String info) {
        if (syncLog == null) {
            syncLog = new StringBuilder();
        }
        // Each entry goes in front, so inserting "a" then "b" leaves "b\na\n": newest first.
        syncLog.insert(0, String.format("%s\n", info));
    }

    /**
     * check if the session is over
     *
     * @return true if the current phase is an initial or final one
     */
    public boolean isActiveSessionOver() {
        // STREAMING_USER_INPUT_EVENTS also counts as over, alongside the idle and terminal phases.
        Log.d(TAG, "isActiveSessionOver: current phase is " + syncPhase);
        return (syncPhase == SyncPhaseOptions.IDLE) || (syncPhase == SyncPhaseOptions.ENDED) || (syncPhase == SyncPhaseOptions.ENDED_FAILED)
                || (syncPhase == SyncPhaseOptions.API_REQUEST_FAILED) || (syncPhase == SyncPhaseOptions.STREAMING_USER_INPUT_EVENTS);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isHaveDoubleOTA() {
        return haveDoubleOTA;
    }

    public boolean isOADFailed() {
        return isOADFailed;
    }

    public boolean isQuietBackgroundSync() {
        return (syncMode == SyncLog.SyncMode.BACKGROUND_QUIET);
    }

    /**
     * True after at least one increment or a positive setNumberOfAttemptedRetries.
     */
    public boolean isRetrySyncing() {
        return (numberOfAttemptedRetries > 0);
    }

    public boolean isWillCheckOAD() {
        return willCheckOAD;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFlashState(int flashState) {
        this.flashState = flashState;
    }

    public void setHaveDoubleOTA(boolean haveDoubleOTA) {
        this.haveDoubleOTA = haveDoubleOTA;
    }

    public void setInvalidSN(String sn) {
        this.invalidSN = sn;
    }

    public void setLastOTAProgress(float lastOTAProgress) {
        this.lastOTAProgress = lastOTAProgress;
    }

    public void setNumberOfAttemptedRetries(int numberOfAttemptedRetries) {
        this.numberOfAttemptedRetries = numberOfAttemptedRetries;
    }

    public void setOTAFailed(boolean isOADFailed) {
        this.isOADFailed = isOADFailed;
    }

    public void setPedometerSwitchTo(Pedometer pedometerSwitchTo) {
        this.pedometerSwitchTo = pedometerSwitchTo;
    }

    public void setRequiredModelNumber(int requiredModelNumber) {
        this.requiredModelNumber = requiredModelNumber;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSyncLog(StringBuilder stringBuilder) {
        this.syncLog = stringBuilder;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public void setSyncPhase(int syncPhase) {
        this.syncPhase = syncPhase;
    }

    public void setSyncResult(int syncResult) {
        this.syncResult = syncResult;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    public void setTodayPoints(long todayPoints) {
        this.todayPoints = todayPoints;
    }

    public void setTodaySteps(int todaySteps) {
        this.todaySteps = todaySteps;
    }

    public void setWillCheckOAD(boolean willCheckOAD) {
        this.willCheckOAD = willCheckOAD;
    }

    // check if should retry when the session fail
    public boolean shouldRetryIfFailed() {
        // Only failures and timeouts of getting activity, setting device config, OAD, OAD to
        // special firmware and resetting the serial number are retryable. DEFAULT and every other
        // reason return false.
        return (syncResult == SyncFailureOptions.GETTING_ACTIVITY_FAILED) || (syncResult == SyncFailureOptions.GETTING_ACTIVITY_FAILED_TIMEOUT)
                || (syncResult == SyncFailureOptions.SETTING_DEVICE_CONFIG_FAILED) || (syncResult == SyncFailureOptions.SETTING_DEVICE_CONFIG_FAILED_TIMEOUT)
                || (syncResult == SyncFailureOptions.OAD_FAILED) || (syncResult == SyncFailureOptions.OAD_FAILED_TIMEOUT)
                || (syncResult == SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED) || (syncResult == SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED_TIMEOUT)
                || (syncResult == SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED) || (syncResult == SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED_TIMEOUT);
    }
}
