/*
 * Drives one BLE device connection through a numeric state machine and turns transport and phase
 * callbacks into calls on a single ShineCallback. Connecting runs a fixed chain: the link comes
 * up, a handshake follows, and then the firmware version and model number are read before state 2
 * (idle, connected) is reached and CONNECTED is reported. From state 2 each start method builds
 * one BleOperation, and startPhase records it as currentPhase and moves to that phase's state
 * code; the phase listeners return to 2 on success or failure. Button requests run beside idle or
 * streaming and are tracked by buttonRequestState instead. Every step, request and out-of-place
 * event is written as a trace or unexpected event into the ShineSession, and most methods and
 * callbacks hold transport.lock, which orders user calls against transport callbacks and the retry
 * timer.
 */
package com.obladex.ble.shine;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evlaria.ble.obfuscated.ActivatingOperation;
import com.evlaria.ble.obfuscated.BaseCommand;
import com.evlaria.ble.obfuscated.BleOperation;
import com.evlaria.ble.obfuscated.ButtonAnimationCommand;
import com.evlaria.ble.obfuscated.ChangingSerialNumberOperation;
import com.evlaria.ble.obfuscated.CommandValidator;
import com.evlaria.ble.obfuscated.ConfigSyncOperation;
import com.evlaria.ble.obfuscated.ContextProvider;
import com.evlaria.ble.obfuscated.EventActionUnmappingAllCommand;
import com.evlaria.ble.obfuscated.EventAnimationMappingCommand;
import com.evlaria.ble.obfuscated.FetchTask;
import com.evlaria.ble.obfuscated.FirmwareUploadOperation;
import com.evlaria.ble.obfuscated.GettingActivationStateOperation;
import com.evlaria.ble.obfuscated.PlayAnimationOperation;
import com.evlaria.ble.obfuscated.ScanCommand;
import com.evlaria.ble.obfuscated.SessionManager;
import com.evlaria.ble.obfuscated.SettingConnectionParametersOperation;
import com.evlaria.ble.obfuscated.SettingDeviceConfigOperation;
import com.evlaria.ble.obfuscated.SettingStreamingConfigOperation;
import com.evlaria.ble.obfuscated.ShineSession;
import com.evlaria.ble.obfuscated.ShineTransport;
import com.evlaria.ble.obfuscated.StreamingConfigOperation;
import com.evlaria.ble.obfuscated.SyncTask;
import com.evlaria.ble.obfuscated.SystemControlEventMappingCommand;
import com.evlaria.ble.obfuscated.UnexpectedEvent;
import com.obladex.ble.shine.result.SyncResult;
import com.obladex.ble.util.ByteUtils;
import com.obladex.ble.util.MutableBoolean;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is package-private. connectWithCallback must succeed before other calls are
 * useful: it is the only place callback is assigned, and every later notification goes through it.
 */
public final class ShineProfile {
    /**
     * Connection State Connected
     */
    public static final int CONNECTION_STATE_CONNECTED = 0;
    /**
     * Connection State disconnected
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    /**
     * Connection State closed.
     */
    public static final int CONNECTION_STATE_CLOSED = 2;

    /**
     * Values returned by getDeviceFamily; UNKNOWN is also what callers get outside state 2 or when
     * the model number matches no known prefix.
     */
    public static final int DEVICE_FAMILY_UNKNOWN = 0;
    public static final int DEVICE_FAMILY_SHINE = 1;
    public static final int DEVICE_FAMILY_FLASH = 2;

    private static final String logTag = ShineProfile.class.getSimpleName();

    /**
     * Key of the sync progress in the sync data bundle.
     */
    public static final String SYNC_PROGRESS_KEY = "com.evlaria.ble.Shine.ShineProfile.syncProgressDataKey";

    /**
     * Key of the original epoch in the sync data bundle.
     */
    public static final String SYNC_ORIGINAL_EPOCH_KEY = "com.evlaria.ble.Shine.ShineProfile.syncOriginalEpochKey";
    /**
     * Key of the corrected epoch in the sync data bundle.
     */
    public static final String SYNC_CORRECTED_EPOCH_KEY = "com.evlaria.ble.Shine.ShineProfile.syncCorrectedEpochKey";
    /**
     * Key of the raw sync data in the sync data bundle.
     */
    public static final String SYNC_RAW_DATA_KEY = "com.evlaria.ble.Shine.ShineProfile.syncRawDataKey";

    /**
     * Collects traces and unexpected events for this device. It is created once per profile from
     * the device serial number, cleared at the start of each connectWithCallback, and handed to
     * SessionManager and reset when streaming starts or ends successfully and on close.
     */
    private ShineSession session;

    // 0 initial, 1 connecting, 2 connected, 3-14 running a phase, 19 disconnecting, 20 disconnected, 21 closed
    private volatile int currentState;
    // pending button request: 0 idle, 1 button animation, 2 mapping, 3 unmapping all, 4 system control mapping
    private volatile int buttonRequestState;
    /**
     * Firmware version and model number are read during the connect chain; CommandValidator checks
     * every outgoing phase or button command against this pair, and getDeviceFamily inspects the
     * model prefix.
     */
    private String firmwareVersion;
    private String modelNumber;
    /**
     * Owns the BLE link; its lock is the monitor that most methods and callbacks here hold, so
     * user calls and transport events are handled one at a time.
     */
    private ShineTransport transport;
    /**
     * Assigned only by a successful connectWithCallback; every outcome in this class is reported
     * through it, including those produced from transport and timer threads.
     */
    private ShineCallback callback;
    // tracing commands
    private ScanCommand connectTrace;
    /**
     * Trace of the running phase, opened by startPhase and answered with the phase's own final
     * state when it succeeds or fails.
     */
    private ScanCommand phaseTrace;
    /**
     * Trace of the command a phase most recently asked to send. onStep replaces it for each new
     * command, which is why the retry timer and onResponseReceived compare against or capture it.
     */
    private ScanCommand requestTrace;
    /**
     * Trace of the pending button request, opened in sendRequest and completed in onRequestResult.
     */
    private ScanCommand buttonRequestTrace;
    /**
     * Trace of the current firmware chunk; transferredSize and transferStatus hold the latest
     * values from onPackageTransferred and are written into it when the upload phase succeeds.
     */
    private ScanCommand transferTrace;
    private int transferredSize;
    private int transferStatus;
    // controller
    private BleOperation currentPhase;
    /**
     * Each field holds the latest instance of its phase kind. Listeners tell which phase finished
     * by equals against these, so starting the same kind again replaces the instance, and
     * callbacks from an older object fall into the unexpected-event branch once currentPhase is a
     * different object.
     */
    private ConfigSyncOperation deviceConfigurationPhase;
    private SettingDeviceConfigOperation settingDeviceConfigurationPhase;
    private SyncTask syncPhase;
    private FirmwareUploadOperation otaPhase;
    private PlayAnimationOperation playAnimationPhase;
    private GettingActivationStateOperation activationStatePhase;
    private ChangingSerialNumberOperation changingSerialNumberPhase;
    private SettingConnectionParametersOperation connectionParametersPhase;
    private ActivatingOperation activatingPhase;
    private FetchTask streamingUserInputEventsPhase;
    private StreamingConfigOperation gettingStreamingConfigurationPhase;
    private SettingStreamingConfigOperation settingStreamingConfigurationPhase;

    /**
     * Connect attempts left after a failed link attempt; it is set to 3 each time connecting
     * begins, so one connect can try up to four times.
     */
    private int connectRetries;

    /**
     * Receives transport events. An event arriving in a state where it is not expected is logged
     * with recordUnexpectedEvent and otherwise ignored.
     */
    private ShineTransport.TransportListener transportListener = new ShineTransport.TransportListener() {
        @Override
        public void onHandshake(int result) {
            synchronized (transport.lock) {
                // A handshake is acted on only while connecting (state 1); result 0 moves the
                // chain on to reading the firmware version, and any other result drops the link.
                if (currentState == 1) {
                    if (result == 0) {
                        connectTrace = createRecord("getFirmwareVersion");
                        connectTrace.request = new ScanCommand.CallbackPayload(null);
                        // If the read cannot be issued, the trace is closed with status 1, and
                        // disconnect from state 1 goes straight to 20 without a callback.
                        if (!transport.readFirmwareVersion()) {
                            connectTrace.result = new ScanCommand.ResultPayload(1);
                            disconnect();
                        }
                    } else {
                        disconnect();
                    }
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("result", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onHandshaking", data);
                }
            }
        }

        @Override
        public void onConnectionStateChange(int result, int state) {
            synchronized (transport.lock) {
                // While connecting or disconnecting, the link change answers the open connect or
                // disconnect trace; in other states it is only logged, and the state handling
                // below still runs.
                if (currentState == 1 || currentState == 19) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("state", state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    connectTrace.response = new ScanCommand.DataPayload(result, ret);
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("result", result);
                        data.put("state", state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onConnectionStateChange", data);
                }

                if (currentState == 1) {
                    // A link coming up is not enough: an unpaired device is dropped at once, and a
                    // paired one waits for onHandshake to continue the chain.
                    if (result == 0 && state == BluetoothProfile.STATE_CONNECTED) {
                        if (!transport.isPaired()) {
                            disconnect();
                        }
                    } else {
                        // A failed attempt is retried while connectRetries is positive and the
                        // state stays 1. Starting from 3, the first three failures retry (3 to 2,
                        // 2 to 1, 1 to 0) and the fourth sets state 20 and reports DISCONNECTED.
                        if (connectRetries > 0) {
                            connectRetries--;
                            connectDevice();
                        } else {
                            setState(20);
                            callback.onConnectionStateChanged(ShineProfile.CONNECTION_STATE_DISCONNECTED);
                        }
                    }
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    if (currentState == 19) {
                        // stopByState has no case for 19, so this call finds no phase to stop
                        // here.
                        stopByState();
                        setState(20);
                        callback.onConnectionStateChanged(ShineProfile.CONNECTION_STATE_DISCONNECTED);
                    } else {
                        close();
                    }
                } else if (state == BluetoothProfile.STATE_CONNECTED) {
                    // A link that comes back outside connecting returns to idle only from states
                    // 0, 19, 20 or 21, without rereading firmware or model. CONNECTED is still
                    // reported when the state is left as it was, as in 2 to 18.
                    if (currentState < 1 || currentState >= 19) {
                        setState(2);
                    }
                    callback.onConnectionStateChanged(ShineProfile.CONNECTION_STATE_CONNECTED);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(int result, int rssi) {
            synchronized (transport.lock) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", result);
                    data.put("rssi", rssi);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // RSSI results count only from idle through disconnecting (2 to 19); the callback
                // gets the value on result 0 and a plain failure otherwise.
                if (currentState < 2 || currentState > 19) {
                    recordUnexpectedEvent("onReadRemoteRssi", data);
                    return;
                }

                if (result == 0) {
                    callback.onReadRssiSucceeded(rssi);
                } else {
                    callback.onReadRssiFailed();
                }
            }
        }

        @Override
        public void onFirmwareVersionRead(int result, String version) {
            synchronized (transport.lock) {
                JSONObject data = new JSONObject();
                try {
                    data.put("version", version);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Second link of the connect chain: on success the version is stored and the model
                // number read is issued, and a failed result or a read that cannot be issued drops
                // the link from state 1.
                if (currentState == 1) {
                    connectTrace.response = new ScanCommand.DataPayload(result, data);
                    if (result == 0) {
                        setFirmwareVersion(version);
                        connectTrace = createRecord("getModelNumber");
                        connectTrace.request = new ScanCommand.CallbackPayload(null);
                        if (!transport.readModelNumber()) {
                            connectTrace.result = new ScanCommand.ResultPayload(1);
                            disconnect();
                        }
                    } else {
                        disconnect();
                    }
                } else {
                    recordUnexpectedEvent("onFirmwareVersionRead", data);
                }
            }
        }

        @Override
        public void onModelNumberRead(int result, String modelNumber) {
            synchronized (transport.lock) {
                JSONObject data = new JSONObject();
                try {
                    data.put("model", modelNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Last link of the chain: storing the model number and entering state 2 is what
                // makes the getters and start methods usable, and a fresh connection from state 1
                // is reported as CONNECTED only here.
                if (currentState == 1) {
                    connectTrace.response = new ScanCommand.DataPayload(result, data);
                    if (result == 0) {
                        setModelNumber(modelNumber);
                        setState(2);
                        callback.onConnectionStateChanged(ShineProfile.CONNECTION_STATE_CONNECTED);
                    } else {
                        disconnect();
                    }
                } else {
                    recordUnexpectedEvent("onModelNumberRead", data);
                }
            }
        }

        @Override
        public void onRequestSent(BaseCommand command, int result) {
            synchronized (transport.lock) {
                // Button requests take precedence. While one is pending, a send result for any of
                // the four button command types completes it, even when a phase such as streaming
                // is running. Other results go to the running phase, replacing the status 0
                // written when execute accepted the command.
                if (buttonRequestState != 0 && isButtonAnimationRequest(command)) {
                    onRequestResult(command, result);
                } else if (isPhaseActive()) {
                    requestTrace.result = new ScanCommand.ResultPayload(result, command.toDataJson());
                    currentPhase.onOperationStatus(command, result);
                } else {
                    recordUnexpectedEvent("onRequestSent", command.toNameJson());
                }
            }
        }

        @Override
        public void onPackageTransferred(int result, int totalSize, int transferredSize) {
            // Transfer reports are used only during OTA (state 9). The latest status and byte
            // count are kept for the chunk trace and forwarded to otaPhase.onReport when the
            // upload phase is current.
            if (currentState != 9) {
                JSONObject data = new JSONObject();
                try {
                    data.put("totalSize", totalSize);
                    data.put("transferredSize", transferredSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recordUnexpectedEvent("onPackageTransfered", data);
            } else {
                ShineProfile.this.transferStatus = result;
                ShineProfile.this.transferredSize = transferredSize;
                if (currentPhase != null && currentPhase.equals(otaPhase)) {
                    otaPhase.onReport(result, totalSize, transferredSize);
                }
            }
        }

        @Override
        public void onFirstResponseReceived(BaseCommand command, int result, byte[] data) {
            // only the first response of the current request is traced
            if (requestTrace == null || requestTrace.firstResponse != null) {
                return;
            }

            JSONObject raw = new JSONObject();
            try {
                raw.put("data", ByteUtils.toHexString(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!isPhaseActive()) {
                recordUnexpectedEvent("onFirstResponseReceived", raw);
            } else {
                requestTrace.firstResponse = new ScanCommand.FirstResponsePayload(result, raw);
            }
        }

        @Override
        public void onResponseReceived(BaseCommand command, int result) {
            synchronized (transport.lock) {
                if (isPhaseActive()) {
                    // The trace is captured before onOperationComplete because the phase may ask
                    // for its next command from inside that call, and onStep would then replace
                    // requestTrace; the response must land on the trace of the command it answers.
                    ScanCommand trace = requestTrace;
                    currentPhase.onOperationComplete(command, result);
                    trace.response = new ScanCommand.DataPayload(result, command.toJson());
                } else {
                    recordUnexpectedEvent("onResponseReceived", command.toJson());
                }
            }
        }
    };

    /**
     * Receives outcomes and command requests from phases. Only callbacks from the phase equal to
     * currentPhase act, and each outcome sets state 2 before its callback, so a handler can start
     * the next phase from inside the callback.
     */
    private BleOperation.Listener phaseListener = new BleOperation.Listener() {

        // One timer thread per profile runs the delayed send retries of sendRequestImpl.
        private Timer timer = new Timer("PhaseControllerCallbackTimer");

        @Override
        public void onSuccess(BleOperation phase) {
            synchronized (transport.lock) {
                if (phase != null && phase.equals(currentPhase)) {
                    // The phase's own final state is stored as the response code of the phase
                    // trace, for success and failure alike.
                    phaseTrace.response = new ScanCommand.DataPayload(currentPhase.getState(), null);
                    if (phase.equals(deviceConfigurationPhase)) {
                        setState(2);
                        callback.onGettingDeviceConfigurationSucceeded(deviceConfigurationPhase.getResult().configuration);
                    } else if (phase.equals(syncPhase)) {
                        setState(2);
                        callback.onSyncSucceeded();
                    } else if (phase.equals(settingDeviceConfigurationPhase)) {
                        setState(2);
                        callback.onSettingDeviceConfigurationSucceeded();
                    } else if (phase.equals(otaPhase)) {
                        // After a successful upload the profile goes to 2 and then disconnects.
                        // With no phase state left, stopByState does nothing, the state becomes 19
                        // and the link is dropped, so DISCONNECTED follows the OTA success
                        // callback once the drop arrives.
                        setState(2);
                        disconnect();
                        callback.onOTASucceeded();
                    } else if (phase.equals(playAnimationPhase)) {
                        setState(2);
                        callback.onPlayAnimationSucceeded();
                    } else if (phase.equals(changingSerialNumberPhase)) {
                        setState(2);
                        // The new serial number is written onto the transport's device, so later
                        // reads of it, such as the one in startChangingSerialNumber, see the
                        // change.
                        setDeviceSerialNumber(changingSerialNumberPhase.getSerialNumber());
                        callback.onChangingSerialNumberSucceeded();
                    } else if (phase.equals(connectionParametersPhase)) {
                        setState(2);
                        callback.onSettingConnectionParametersSucceeded(connectionParametersPhase.getConnectionParameters());
                    } else if (phase.equals(activatingPhase)) {
                        setState(2);
                        callback.onActivateSucceeded();
                    } else if (phase.equals(activationStatePhase)) {
                        setState(2);
                        callback.onGettingActivationStateSucceeded(activationStatePhase.getActivationState());
                    } else if (phase.equals(streamingUserInputEventsPhase)) {
                        setState(2);
                        // The session is handed to SessionManager and reset before reporting the
                        // end, as was done when streaming started.
                        resetSession();
                        callback.onStreamingUserInputEventsEnded();
                    } else if (phase.equals(gettingStreamingConfigurationPhase)) {
                        setState(2);
                        callback.onGettingStreamingConfigurationSucceeded(gettingStreamingConfigurationPhase.getStreamingConfig());
                    } else if (phase.equals(settingStreamingConfigurationPhase)) {
                        setState(2);
                        callback.onSettingStreamingConfigurationSucceeded();
                    }
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", phase.getClass().getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onSyncPhaseCompleted", data);
                }
            }
        }

        @Override
        public void onFailure(BleOperation phase) {
            synchronized (transport.lock) {
                if (phase != null && phase.equals(currentPhase)) {
                    phaseTrace.response = new ScanCommand.DataPayload(currentPhase.getState(), null);
                    if (phase.equals(otaPhase)) {
                        setState(2);
                        callback.onOTAFailed();
                    } else if (phase.equals(changingSerialNumberPhase)) {
                        setState(2);
                        callback.onChangingSerialNumberFailed();
                    } else if (phase.equals(connectionParametersPhase)) {
                        setState(2);
                        callback.onSettingConnectionParametersFailed(connectionParametersPhase.getConnectionParameters());
                    } else if (phase.equals(playAnimationPhase)) {
                        setState(2);
                        callback.onPlayAnimationFailed();
                    } else if (phase.equals(settingDeviceConfigurationPhase)) {
                        setState(2);
                        callback.onSettingDeviceConfigurationFailed();
                    } else if (phase.equals(deviceConfigurationPhase)) {
                        setState(2);
                        // The failure callback still receives whatever configuration the phase
                        // holds in its result.
                        callback.onGettingDeviceConfigurationFailed(deviceConfigurationPhase.getResult().configuration);
                    } else if (phase.equals(syncPhase)) {
                        setState(2);
                        callback.onSyncFailed();
                    } else if (phase.equals(activatingPhase)) {
                        setState(2);
                        callback.onActivateFailed();
                    } else if (phase.equals(activationStatePhase)) {
                        setState(2);
                        callback.onGettingActivationStateFailed();
                    } else if (phase.equals(streamingUserInputEventsPhase)) {
                        setState(2);
                        callback.onStreamingUserInputEventsFailed();
                    } else if (phase.equals(gettingStreamingConfigurationPhase)) {
                        setState(2);
                        callback.onGettingStreamingConfigurationFailed();
                    } else if (phase.equals(settingStreamingConfigurationPhase)) {
                        setState(2);
                        callback.onSettingStreamingConfigurationFailed();
                    }
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", phase.getClass().getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onSyncPhaseFailed", data);
                }
            }
        }

        @Override
        public void onStep(BleOperation phase, BaseCommand request) {
            synchronized (transport.lock) {
                if (phase != null && phase.equals(currentPhase)) {
                    requestTrace = createRecord(request.getName());
                    requestTrace.request = new ScanCommand.CallbackPayload(request.toValueJson());
                    // Each command a phase wants sent gets its own trace. A command
                    // CommandValidator rejects for this firmware and model never reaches the
                    // transport, and the phase gets status 3 directly; accepted ones are sent with
                    // 2 retries.
                    if (CommandValidator.validate(firmwareVersion, modelNumber, request)) {
                        sendRequestImpl(request, 2);

                    } else {
                        requestTrace.result = new ScanCommand.ResultPayload(3);
                        currentPhase.onOperationStatus(request, 3);
                    }
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", phase.getClass().getName());
                        data.put("request", request.toValueJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onSyncPhaseSendRequest", data);
                }
            }
        }


        // Status codes: 0 once execute accepts the command, and 1 when it refuses and no retries
        // are left, which is reported to the phase. With retries 2 the command is tried at about
        // 0, 250 and 500 ms, three attempts in all, before status 1.
        public void sendRequestImpl(final BaseCommand request, final int retries) {
            if (transport.execute(request)) {
                requestTrace.result = new ScanCommand.ResultPayload(0, request.toDataJson());
            } else if (retries <= 0) {
                requestTrace.result = new ScanCommand.ResultPayload(1, request.toDataJson());
                currentPhase.onOperationStatus(request, 1);
            } else {
                Log.d(logTag, "sendRequestImpl - " +
                        "request: " + request.getName() +
                        ", retry left: " + retries);
                final BleOperation phase = currentPhase;
                final ScanCommand trace = requestTrace;
                // The retry runs on the timer thread and takes the lock itself, since it is no
                // longer inside the caller's synchronized block.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (transport.lock) {
                            // The retry is dropped if a newer request or phase has taken over.
                            if (phase == currentPhase && trace == requestTrace) {
                                sendRequestImpl(request, retries - 1);
                            }
                        }
                    }
                }, 250L);
            }
        }
    };

    /**
     * Extra callbacks of the firmware upload phase: onChunk starts a raw transfer of each chunk,
     * onPackageTransferred feeds its progress back, and onSuccess stops the transfer and closes
     * the chunk trace.
     */
    private FirmwareUploadOperation.Listener otaListener = new FirmwareUploadOperation.Listener() {

        @Override
        public void onSuccess(FirmwareUploadOperation phase) {
            synchronized (transport.lock) {
                if (phase != null && phase.equals(currentPhase)) {
                    // The transfer is stopped first; the chunk trace then gets the last status and
                    // byte count seen by onPackageTransferred.
                    transport.stopTransfer();
                    if (transferTrace != null) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("transferredSize", transferredSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        transferTrace.result = new ScanCommand.ResultPayload(transferStatus, data);
                    }
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", phase.getClass().getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onSyncPhaseStopTransferData", data);
                }
            }
        }

        @Override
        public void onProgress(FirmwareUploadOperation phase, float progress) {
            // Progress is forwarded to the callback as given by the phase, only while the upload
            // phase is current.
            if (phase != null && phase.equals(currentPhase)) {
                callback.onOTAProgressChanged(progress);
            } else {
                JSONObject data = new JSONObject();
                try {
                    data.put("expectedPhase", currentPhase.getClass().getName());
                    data.put("actualPhase", phase.getClass().getName());
                    data.put("progress", progress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recordUnexpectedEvent("onSyncPhaseProgressChanged", data);
            }
        }

        @Override
        public void onChunk(FirmwareUploadOperation phase, byte[] buffer, float interpacketDelay) {
            synchronized (transport.lock) {
                if (phase != null && phase.equals(currentPhase)) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("dataLength", buffer.length);
                        data.put("interpacketDelay", interpacketDelay);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each chunk opens a new transfer trace and clears the counters, so the values
                    // recorded at the end describe the last chunk only.
                    transferTrace = createRecord("transferData");
                    transferTrace.request = new ScanCommand.CallbackPayload(data);
                    transferredSize = 0;
                    transferStatus = 0;
                    transport.startTransfer(buffer, interpacketDelay);
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", phase.getClass().getName());
                        data.put("dataLength", buffer.length);
                        data.put("interpacketDelay", interpacketDelay);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onSyncPhaseTransferData", data);
                }
            }
        }
    };

    /**
     * Lets the application decide through stopReading whether the sync phase keeps reading; the
     * result and bundle are passed on as the phase gives them.
     */
    private SyncTask.SyncListener syncListener = new SyncTask.SyncListener() {

        @Override
        public void onSyncFinished(SyncTask syncPhase,
                                   SyncResult result, Bundle syncData,
                                   MutableBoolean stopReading) {
                // For a phase that is not current, stopReading is set to true without calling
                // the callback.
                if(syncPhase != null && syncPhase.equals(currentPhase)) {
                    callback.onSyncDataRead(result, syncData, stopReading);
                }else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", syncPhase.getClass().getName());
                        data.put("syncResult", result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onSyncPhaseProgressChanged", data);
                    stopReading.setValue(true);
                }
        }

    };

    /**
     * Each status from the streaming phase is forwarded to the callback as one received event.
     */
    private FetchTask.StatusListener userInputEventsListener = new FetchTask.StatusListener() {

        @Override
        public void onStatusChanged(FetchTask phase, int status) {
            synchronized (transport.lock) {
                if (phase != null && phase.equals(currentPhase)) {
                    callback.onStreamingUserInputEventsReceivedEvent(status);
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("expectedPhase", currentPhase.getClass().getName());
                        data.put("actualPhase", phase.getClass().getName());
                        data.put("eventID", String.valueOf(status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordUnexpectedEvent("onUserInputEventsReceived", data);
                }
            }
        }
    };

    /**
     * Sets the shared context and initializes the SessionManager singleton before building the
     * session for this device's serial number and the transport bound to it. setState(0) matches
     * the field's default, so the profile starts in the initial state.
     */
    ShineProfile(Context context, ShineDevice device) {
        ContextProvider.setContext(context);
        SessionManager.getInstance().init();
        session = new ShineSession(device.getSerialNumber());
        transport = new ShineTransport(context, device);
        transport.setSession(session);
        setState(0);
    }

    /**
     * Starts a connection from the initial or disconnected state, clearing the session before the
     * connect trace is added. On success the state becomes 1, three retries are armed and callback
     * is stored; on failure the state and callback stay unchanged and false is returned.
     */
    boolean connectWithCallback(boolean autoConnect, ShineCallback callback) {
        synchronized (transport.lock) {
            if (currentState != 0
                    && currentState != 20) {
                recordUnexpectedEvent("connect");
                return false;
            }

            session.clear();
            connectTrace = createRecord("connect");
            connectTrace.request = new ScanCommand.CallbackPayload(null);
            boolean result = transport.connect(autoConnect, transportListener);
            connectTrace.result = new ScanCommand.ResultPayload(
                    result ? 0 : 1);
            if (result) {
                setState(1);
                connectRetries = 3;
                this.callback = callback;
            }
            return result;
        }
    }

    /**
     * Connect Device again after it was disconnected
     * @return result return true if connect command is fired
     */
    public boolean connect() {
        // Only a disconnected profile (20) can reconnect this way. It keeps the stored callback,
        // calls the no-argument transport connect and sets state 1, so the link events that follow
        // run the same connect chain.
        synchronized (transport.lock) {
            if (currentState == 20) {
                boolean result = connectDevice();
                if (result) {
                    setState(1);
                    connectRetries = 3;
                }
                return result;
            } else {
                recordUnexpectedEvent("connect");
                return false;
            }
        }
    }

    /**
     * Disconnect Device
     */
    public void disconnect() {
        synchronized (transport.lock) {
            // Acts in states 1 to 18. From 1 the link is dropped and the state set to 20 at once,
            // with no callback. From a later state stopByState runs before setState(19), since
            // each stop method checks for its own phase state; DISCONNECTED is reported when the
            // link drop arrives.
            if (currentState >= 1
                    && currentState < 19) {
                connectTrace = createRecord("disconnect");
                connectTrace.request = new ScanCommand.CallbackPayload(null);
                if(currentState == 1) {
                    transport.disconnect();
                    setState(20);
                } else {
                    stopByState();
                    setState(19);
                    transport.disconnect();
                }
                connectTrace.result = new ScanCommand.ResultPayload(0);
            }else {
                recordUnexpectedEvent("disconnect");
            }
        }
    }

    /**
     * Close Device connection
     */
    public void close() {
        // Allowed from any state but 0 and 21. The running phase is stopped while its state code
        // is still current, then the link and session are closed, the session is tracked and
        // reset, and CLOSED is reported.
        synchronized (transport.lock) {
            if (currentState != 0
                    && currentState != 21) {
                ScanCommand closeTrace = createRecord("close");
                closeTrace.request = new ScanCommand.CallbackPayload(null);

                stopByState();
                setState(21);

                transport.close();
                closeTrace.result = new ScanCommand.ResultPayload(0);

                session.close();

                resetSession();
                callback.onConnectionStateChanged(ShineProfile.CONNECTION_STATE_CLOSED);
            }else {
                recordUnexpectedEvent("close");
            }
        }
    }

    /**
     * get device
     * @return ShineDevice return null if no connection was started yet
     */
    public ShineDevice getDevice() {
        // In any state but 0 this returns the transport's device and traces its name, address and
        // serial number; when the device is null the trace still gets an empty response.
        synchronized (transport.lock) {
            if(currentState != 0) {
                ShineDevice device = null;
                ScanCommand trace = createRecord("getDevice");
                trace.request = new ScanCommand.CallbackPayload(null);

                device = transport.getDevice();
                trace.result = new ScanCommand.ResultPayload(0);
                JSONObject ret = new JSONObject();
                if(device != null) {
                    try {
                        ret.put("name", device.getName());
                        ret.put("address", device.getAddress());
                        ret.put("serialNumber", device.getSerialNumber());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                trace.response = new ScanCommand.DataPayload(
                        0,
                        ret);
                return device;
            }else {
                recordUnexpectedEvent("getDevice");
                return null;
            }
        }
    }

    public int getDeviceFamily() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                // Decided by model number prefix: "SH" or a second fixed prefix gives SHINE (1),
                // and "FL" gives FLASH, so a model starting with "FL" maps to 2. Outside state 2,
                // including while a phase runs, the answer is UNKNOWN.
                if(modelNumber.startsWith("SH")
                    || (modelNumber.startsWith("evlaria model num"))) {
                    return ShineProfile.DEVICE_FAMILY_SHINE;
                }
                if(modelNumber.startsWith("FL")) {
                    return ShineProfile.DEVICE_FAMILY_FLASH;
                }
                return ShineProfile.DEVICE_FAMILY_UNKNOWN;
            }else {
                recordUnexpectedEvent("getDeviceFamily");
                return ShineProfile.DEVICE_FAMILY_UNKNOWN;
            }
        }
    }

    /**
     * get device firmwareVerison
     * @return String return null if not connected
     */
    public String getFirmwareVersion() {
        synchronized (transport.lock) {
            // Values are handed out only while idle; during a phase or after disconnecting null is
            // returned even if a version was already read.
            if(currentState == 2) {
                return firmwareVersion;
            }else {
                recordUnexpectedEvent("getFirmwareVersion");
                return null;
            }
        }
    }

    /**
     * get device modelNumber
     * @return String return null if not connected
     */
    public String getModelNumber() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                return modelNumber;
            }else {
                recordUnexpectedEvent("getModelNumber");
                return null;
            }
        }
    }

    /**
     * Read device rssi.
     * @return  true if the readRemoteRssi command was initiated successfully
     */
    public boolean readRssi() {
        synchronized (transport.lock) {
            // Allowed from idle through running phases (2 to 18); the value arrives later in
            // onReadRemoteRssi.
            if (currentState < 2
                    || currentState >= 19) {
                recordUnexpectedEvent("readRSSI");
                return false;
            }

            return transport.readRemoteRssi();
        }
    }

    /**
     * Stop the activating phase.
     */
    public void stopActivating() {
        synchronized (transport.lock) {
            // Each stop method checks for its own phase state code (here 4), so a call cancels
            // only the phase it names; stopCurrentPhase then cancels currentPhase and traces the
            // stop.
            if(currentState == 4) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopActivating");
            }
        }
    }

    public void stopChangingSerialNumber() {
        synchronized (transport.lock) {
            // Cancels only in state 10; stopByState reaches this method during disconnect and
            // close as well.
            if(currentState == 10) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopChangingSerialNumber");
            }
        }
    }

    public void stopGettingActivationState() {
        synchronized (transport.lock) {
            if(currentState == 5) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopGettingActivationState");
            }
        }
    }

    public void stopGettingDeviceConfiguration() {
        synchronized (transport.lock) {
            if(currentState == 6) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopGettingDeviceConfiguration");
            }
        }
    }

    public void stopGettingStreamingConfiguration() {
        synchronized (transport.lock) {
            if(currentState == 13) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopGettingStreamingConfiguration");
            }
        }
    }


    public void stopOTA() {
        synchronized (transport.lock) {
            // Cancels an upload in state 9. Within this class transport.stopTransfer is called
            // only from otaListener.onSuccess.
            if(currentState == 9) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopOTA");
            }
        }
    }


    public void stopSettingConnectionParameters() {
        synchronized (transport.lock) {
            if(currentState == 11) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopSettingConnectionParameters");
            }
        }
    }


    public void stopSettingDeviceConfiguration() {
        synchronized (transport.lock) {
            if(currentState == 7) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopSettingDeviceConfiguration");
            }
        }
    }

    public void stopSettingStreamingConfiguration() {
        synchronized (transport.lock) {
            if(currentState == 14) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopSettingStreamingConfiguration");
            }
        }
    }


    public void stopStreamingUserInputEvents() {
        synchronized (transport.lock) {
            // Streaming runs in state 12, the one phase during which button requests are also
            // accepted.
            if(currentState == 12) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopStreamingUserInputEvents");
            }
        }
    }


    public void stopSync() {
        synchronized (transport.lock) {
            if(currentState == 8) {
                stopCurrentPhase();
            }else {
                recordUnexpectedEvent("stopSync");
            }
        }
    }

    //////////////////////////////////////////////////
    //////////////   Control Method //////////////////
    //////////////////////////////////////////////////


    /**
     * At most 2 event-animation mappings are accepted.
     *
     * @param mappings the mapping.
     * @return  true if the write command was initiated successfully
     */
    public boolean mapEventAnimations(ShineEventAnimationMapping[] mappings) {
        synchronized (transport.lock) {
            // Button requests are accepted only when idle (2) or streaming (12), and only one at a
            // time. buttonRequestState is cleared in onRequestResult, or when the request is not queued.
            if ((currentState != 2
                    && currentState != 12)
                    || buttonRequestState != 0) {
                recordUnexpectedEvent("startMapEventAnimation");
                return false;
            }
            // More than two mappings are refused after the state check and before
            // buttonRequestState is set, so nothing stays pending and no unexpected event is
            // recorded.
            if (mappings.length > 2) {
                return false;
            }

            buttonRequestState = 2;
            EventAnimationMappingCommand command = new EventAnimationMappingCommand();
            command.setMappings(mappings);
            return sendRequest(command);
        }
    }

    /**
     * Play an animation on the device
     *
     * @return  true if the phase was started
     */
    public boolean playAnimation() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                // Playing an animation runs in state 3. There is no stop method for it,
                // stopByState has no case for 3 and createStopRecord yields no record, so
                // disconnect and close do not cancel it.
                playAnimationPhase = new PlayAnimationOperation(phaseListener);
                return startPhase(playAnimationPhase);
            }else {
                recordUnexpectedEvent("startPlayAnimation");
                return false;
            }
        }
    }

    /**
     * run this command to unmap all records mapped to animations
     *
     * @return  true if the write command was initiated successfully
     */
    public boolean unmapAllEventAnimation() {
        synchronized (transport.lock) {
            if ((currentState != 2
                    && currentState != 12)
                    || buttonRequestState != 0) {
                recordUnexpectedEvent("startUnmapAllEventAnimation");
                return false;
            }

            buttonRequestState = 3;
            EventActionUnmappingAllCommand command = new EventActionUnmappingAllCommand();
            // This command takes no arguments; its payload is built here before it is queued.
            command.buildPayload();
            return sendRequest(command);
        }
    }

    /**
     * Start a button animation
     *
     * @return  true if the write command was initiated successfully
     */
    public boolean startButtonAnimation(short target, short override) {
        synchronized (transport.lock) {
            if ((currentState != 2
                    && currentState != 12)
                    || buttonRequestState != 0) {
                recordUnexpectedEvent("startButtonAnimation");
                return false;
            }

            buttonRequestState = 1;
            ButtonAnimationCommand command = new ButtonAnimationCommand();
            command.setAnimation(target, override);
            return sendRequest(command);
        }
    }

    /**
     * Map the system control event
     *
     * @return  true if the write command was initiated successfully
     */
    public boolean systemControlEventMapping(short target) {
        synchronized (transport.lock) {
            if ((currentState != 2
                    && currentState != 12)
                    || buttonRequestState != 0) {
                recordUnexpectedEvent("startEventMappingSystemControl");
                return false;
            }

            buttonRequestState = 4;
            // The upper three bits are always set by 0xE0, and the cast keeps the low eight bits;
            // a target that converts to 3 gives event code 0xE3.
            byte eventCode = (byte)(0xE0 | ByteUtils.unsignedShort(target));
            SystemControlEventMappingCommand command = new SystemControlEventMappingCommand();
            command.setEventCode(eventCode);
            return sendRequest(command);
        }
    }

    //////////////////////////////////////////////////
    //////////////     Phase Method    ///////////////
    //////////////////////////////////////////////////

    public boolean startGettingStreamingConfiguration() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                gettingStreamingConfigurationPhase = new StreamingConfigOperation(phaseListener);
                return startPhase(gettingStreamingConfigurationPhase);
            }else {
                recordUnexpectedEvent("startGettingStreamingConfiguration");
                return false;
            }
        }
    }

    public boolean startSettingStreamingConfiguration(ShineStreamingConfiguration streamingConfig) {
        synchronized (transport.lock) {
            if(currentState == 2) {
                settingStreamingConfigurationPhase = new SettingStreamingConfigOperation(phaseListener, streamingConfig);
                return startPhase(settingStreamingConfigurationPhase);
            }else {
                recordUnexpectedEvent("startSettingStreamingConfiguration");
                return false;
            }
        }
    }

    /**
     * configure the shine connection parameters
     *
     * @param connectionParameters the connection parameters
     * @return  true if the phase was started
     */
    public boolean startSettingConnectionParameters(
            ShineConnectionParameters connectionParameters) {
        synchronized (transport.lock) {
            if(currentState == 2) {
                // The phase keeps the requested parameters, which both the success and failure
                // callbacks read back from it.
                connectionParametersPhase = new SettingConnectionParametersOperation(phaseListener, connectionParameters);
                return startPhase(connectionParametersPhase);
            }else {
                recordUnexpectedEvent("startSettingConnectionParameters");
                return false;
            }
        }
    }

    /**
     * start OTA
     *
     * @param firmwareData firmware data
     * @return  true if the phase was started
     */
    public boolean startOTA(byte[] firmwareData) {
        synchronized (transport.lock) {
            if(currentState == 2) {
                // The upload phase gets phaseListener for its commands and outcome and otaListener
                // for raw chunk streaming.
                otaPhase = new FirmwareUploadOperation(phaseListener, otaListener, firmwareData);
                return startPhase(otaPhase);
            }else {
                recordUnexpectedEvent("startOTA");
                return false;
            }
        }
    }

    /**
     * Change the serial number of the device
     *
     * @param newSerialNumber  new serial number
     * @return true if the phase was started
     */
    public boolean startChangingSerialNumber(String newSerialNumber) {
        synchronized (transport.lock) {
            if (currentState == 2) {
                // The current serial number is read from the transport's device and passed in
                // beside the new one.
                String oldSerialNumber = transport.getDevice().getSerialNumber();
                changingSerialNumberPhase = new ChangingSerialNumberOperation(phaseListener, newSerialNumber, oldSerialNumber);
                return startPhase(changingSerialNumberPhase);
            } else {
                recordUnexpectedEvent("startChangingSerialNumber");
                return false;
            }
        }
    }

    public boolean startSettingDeviceConfiguration(ShineConfiguration configuration) {
        synchronized (transport.lock) {
            if(currentState == 2) {
                settingDeviceConfigurationPhase = new SettingDeviceConfigOperation(phaseListener, configuration);
                return startPhase(settingDeviceConfigurationPhase);
            }else {
                recordUnexpectedEvent("startSettingDeviceConfiguration");
                return false;
            }
        }
    }

    public boolean startGettingDeviceConfiguration() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                deviceConfigurationPhase = new ConfigSyncOperation(phaseListener);
                return startPhase(deviceConfigurationPhase);
            }else {
                recordUnexpectedEvent("startGettingDeviceConfiguration");
                return false;
            }
        }
    }

    public boolean startGettingActivationState() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                activationStatePhase = new GettingActivationStateOperation(phaseListener);
                return startPhase(activationStatePhase);
            }else {
                recordUnexpectedEvent("startGettingActivationState");
                return false;
            }
        }
    }

    public boolean startActivating() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                activatingPhase = new ActivatingOperation(phaseListener);
                return startPhase(activatingPhase);
            }else {
                recordUnexpectedEvent("startActivating");
                return false;
            }
        }
    }

    public boolean startSync() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                // Sync gets syncListener as well, so data read by the phase reaches
                // onSyncDataRead.
                syncPhase = new SyncTask(phaseListener, syncListener);
                return startPhase(syncPhase);
            }else {
                recordUnexpectedEvent("startSync");
                return false;
            }
        }
    }


    public boolean startStreamingUserInputEvents() {
        synchronized (transport.lock) {
            if(currentState == 2) {
                // The session is handed to SessionManager and reset before streaming begins, and
                // again when streaming ends successfully.
                resetSession();
                streamingUserInputEventsPhase = new FetchTask(phaseListener, userInputEventsListener);
                return startPhase(streamingUserInputEventsPhase);
            }else {
                recordUnexpectedEvent("startStreamingUserInputEvents");
                return false;
            }
        }
    }

    /**
     * Most operations report through a Succeeded and Failed pair; connection state passes one of
     * the CONNECTION_STATE constants, and streaming events, sync data and OTA progress have their
     * own calls. Most calls are made while transport.lock is held, and Java monitors are
     * reentrant, so a handler may call back into the profile.
     */
    public interface ShineCallback {
        public abstract void onPlayAnimationSucceeded();
        public abstract void onPlayAnimationFailed();
        public abstract void onConnectionStateChanged(int state);
        public abstract void onSyncSucceeded();
        public abstract void onSyncFailed();
        public abstract void onSettingDeviceConfigurationSucceeded();
        public abstract void onSettingDeviceConfigurationFailed();
        public abstract void onActivateSucceeded();
        public abstract void onActivateFailed();
        public abstract void onGettingStreamingConfigurationSucceeded(
                ShineStreamingConfiguration streamingConfig);
        public abstract void onGettingStreamingConfigurationFailed();
        public abstract void onSettingStreamingConfigurationSucceeded();
        public abstract void onSettingStreamingConfigurationFailed();
        public abstract void onGettingActivationStateSucceeded(boolean result);
        public abstract void onGettingActivationStateFailed();
        public abstract void onStreamingUserInputEventsFailed();
        public abstract void onStreamingUserInputEventsReceivedEvent(int event);
        public abstract void onStreamingUserInputEventsEnded();
        /**
         * The handler sets stopReading to tell the sync phase whether to stop reading more data.
         */
        public abstract void onSyncDataRead(SyncResult result,
                                            Bundle syncData, MutableBoolean stopReading);
        public abstract void onGettingDeviceConfigurationSucceeded(
                ShineConfiguration configuration);
        public abstract void onGettingDeviceConfigurationFailed(
                ShineConfiguration configuration);
        public abstract void onReadRssiSucceeded(int rssi);
        public abstract void onReadRssiFailed();
        public abstract void onOTAProgressChanged(float progress);
        public abstract void onOTASucceeded();
        public abstract void onOTAFailed();
        public abstract void onChangingSerialNumberSucceeded();
        public abstract void onChangingSerialNumberFailed();
        public abstract void onSettingConnectionParametersSucceeded(
                ShineConnectionParameters connectionParameters);
        public abstract void onSettingConnectionParametersFailed(
                ShineConnectionParameters connectionParameters);
        public abstract void onStartButtonAnimationFailed();
        public abstract void onStartButtonAnimationSucceeded();
        public abstract void onUnmapAllEventAnimationSucceeded();
        public abstract void onUnmapAllEventAnimationFailed();
        public abstract void onMapEventAnimationSucceeded();
        public abstract void onMapEventAnimationFailed();
        public abstract void onSystemControlEventMappingSucceeded();
        public abstract void onSystemControlEventMappingFailed();
    }

    /**
     * The stop record also acts as a filter: a phase with no stop name, such as
     * PlayAnimationOperation, is not cancelled at all. Otherwise cancel runs between the request
     * and result of the stop trace.
     */
    private void stopCurrentPhase() {
        ScanCommand lastTrace = createStopRecord(currentPhase);
        if(lastTrace == null) {
            return;
        }
        lastTrace.request = new ScanCommand.CallbackPayload(null);
        currentPhase.cancel();
        lastTrace.result = new ScanCommand.ResultPayload(0);
    }

    /**
     * The order matters: state and currentPhase are set before start(), so if the phase asks for a
     * command or reports from inside start, the listeners already treat it as current. An unknown
     * phase type returns false without changing anything.
     */
    private boolean startPhase(BleOperation phase) {
        int code = getPhaseCode(phase);
        if(code == -1) {
            return false;
        }
        ScanCommand trace = createStartRecord(phase);
        if(trace == null) {
            return false;
        }
        phaseTrace = trace;
        phaseTrace.request = new ScanCommand.CallbackPayload(null);
        setState(code);
        currentPhase = phase;
        currentPhase.start();
        phaseTrace.result = new ScanCommand.ResultPayload(0);
        return true;
    }

    /**
     * Each branch calls the public stop method, which checks the state again before cancelling.
     * Only states 4 to 14 are covered here.
     */
    private void stopByState() {
        if (currentState == 4) {
            stopActivating();
        } else if (currentState == 5) {
            stopGettingActivationState();
        } else if (currentState == 6) {
            stopGettingDeviceConfiguration();
        } else if (currentState == 7) {
            stopSettingDeviceConfiguration();
        } else if (currentState == 8) {
            stopSync();
        } else if (currentState == 9) {
            stopOTA();
        } else if (currentState == 10) {
            stopChangingSerialNumber();
        } else if (currentState == 11) {
            stopSettingConnectionParameters();
        } else if (currentState == 12) {
            stopStreamingUserInputEvents();
        } else if (currentState == 13) {
            stopGettingStreamingConfiguration();
        } else if (currentState == 14) {
            stopSettingStreamingConfiguration();
        }
    }

    /**
     * The names here must cover the same types as getPhaseCode; a type missing here makes
     * startPhase return false.
     */
    private ScanCommand createStartRecord(BleOperation phase) {
        String commandName = null;
        if(phase instanceof ActivatingOperation) {
            commandName = "startActivating";
        }else if(phase instanceof GettingActivationStateOperation) {
            commandName = "startGettingActivationState";
        }else if(phase instanceof PlayAnimationOperation) {
            commandName = "startPlayAnimation";
        }else if(phase instanceof ConfigSyncOperation) {
            commandName = "startGettingDeviceConfiguration";
        }else if(phase instanceof SettingDeviceConfigOperation) {
            commandName = "startSettingDeviceConfiguration";
        }else if(phase instanceof SyncTask) {
            commandName = "startSync";
        }else if(phase instanceof FirmwareUploadOperation) {
            commandName = "startOTA";
        }else if(phase instanceof ChangingSerialNumberOperation) {
            commandName = "startChangingSerialNumber";
        }else if(phase instanceof SettingConnectionParametersOperation) {
            commandName = "startSettingConnectionParameters";
        }else if(phase instanceof FetchTask) {
            commandName = "startStreamingUserInputEvents";
        }else if(phase instanceof StreamingConfigOperation) {
            commandName = "startGettingStreamingConfiguration";
        }else if(phase instanceof SettingStreamingConfigOperation) {
            commandName = "startSettingStreamingConfiguration";
        }
        return commandName == null ? null : createRecord(commandName);
    }

    /**
     * A null result makes stopCurrentPhase return without cancelling.
     */
    private ScanCommand createStopRecord(BleOperation phase) {
        String commandName = null;
        if(phase instanceof ActivatingOperation) {
            commandName = "stopActivating";
        }else if(phase instanceof GettingActivationStateOperation) {
            commandName = "stopGettingActivationState";
        }else if(phase instanceof PlayAnimationOperation) {
            // playing an animation has no stop record
        }else if(phase instanceof ConfigSyncOperation) {
            commandName = "stopGettingDeviceConfiguration";
        }else if(phase instanceof SettingDeviceConfigOperation) {
            commandName = "stopSettingDeviceConfiguration";
        }else if(phase instanceof SyncTask) {
            commandName = "stopSync";
        }else if(phase instanceof FirmwareUploadOperation) {
            commandName = "stopOTA";
        }else if(phase instanceof ChangingSerialNumberOperation) {
            commandName = "stopChangingSerialNumber";
        }else if(phase instanceof SettingConnectionParametersOperation) {
            commandName = "stopSettingConnectionParameters";
        }else if(phase instanceof FetchTask) {
            commandName = "stopStreamingUserInputEvents";
        }else if(phase instanceof StreamingConfigOperation) {
            commandName = "stopGettingStreamingConfiguration";
        }else if(phase instanceof SettingStreamingConfigOperation) {
            commandName = "stopSettingStreamingConfiguration";
        }
        return commandName == null ? null : createRecord(commandName);
    }

    /**
     * Codes 3 to 14 are the phase states; each stop method and stopByState use the same numbers,
     * so a change here must be mirrored there. For example, SyncTask maps to 8, the state stopSync
     * checks.
     */
    private int getPhaseCode(BleOperation phase) {
        if(phase instanceof ActivatingOperation) {
            return 4;
        }else if(phase instanceof GettingActivationStateOperation) {
            return 5;
        }else if(phase instanceof PlayAnimationOperation) {
            return 3;
        }else if(phase instanceof ConfigSyncOperation) {
            return 6;
        }else if(phase instanceof SettingDeviceConfigOperation) {
            return 7;
        }else if(phase instanceof SyncTask) {
            return 8;
        }else if(phase instanceof FirmwareUploadOperation) {
            return 9;
        }else if(phase instanceof ChangingSerialNumberOperation) {
            return 10;
        }else if(phase instanceof SettingConnectionParametersOperation) {
            return 11;
        }else if(phase instanceof FetchTask) {
            return 12;
        }else if(phase instanceof StreamingConfigOperation) {
            return 13;
        }else if(phase instanceof SettingStreamingConfigOperation) {
            return 14;
        }
        return -1;
    }

    /**
     * The record is returned even without a session, so callers can fill it in either way.
     */
    private ScanCommand createRecord(String name) {
        ScanCommand trace = new ScanCommand(name);
        if(this.session != null) {
            this.session.addTrace(trace);
        }
        return trace;
    }

    /**
     * Each event is stamped with the current state, so the entry shows in which state it arrived.
     */
    private void recordUnexpectedEvent(String eventName, JSONObject... args) {
        if(this.session != null) {
            UnexpectedEvent event = new UnexpectedEvent(currentState, eventName, args);
            this.session.addEvent(event);
        }
    }

    /**
     * The field always takes the newest value, but the session keeps the first one it was given.
     */
    private void setFirmwareVersion(String version) {
        this.firmwareVersion = version;
        if(this.session.getFirmwareVersion() == null) {
            this.session.setFirmwareVersion(version);
        }
    }

    private void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        if(this.session.getModelNumber() == null) {
            this.session.setModelNumber(modelNumber);
        }
    }

    /**
     * Changes the serial number on the transport's device object in place.
     */
    private void setDeviceSerialNumber(String serialNumber) {
        transport.getDevice().setSerialNumber(serialNumber);
    }

    /**
     * SessionManager.track is given the session before reset is called on it, and the same session
     * object stays in use afterwards.
     */
    private void resetSession() {
        SessionManager.getInstance().track(session);
        session.reset();
    }

    /**
     * Unlike phase commands, button commands go through transport.queue and are not retried.
     * Status 3 marks a validator rejection and 1 a refused queue; either way buttonRequestState is
     * cleared so a new button request can start. On success the outcome arrives later through
     * onRequestSent.
     */
    private boolean sendRequest(BaseCommand request) {
        boolean result = true;
        buttonRequestTrace = createRecord(request.getName());
        buttonRequestTrace.request = new ScanCommand.CallbackPayload(request.toValueJson());
        if (!CommandValidator.validate(firmwareVersion, modelNumber, request)) {
            buttonRequestTrace.result = new ScanCommand.ResultPayload(3);
            result = false;
        } else if (!transport.queue(request)) {
            buttonRequestTrace.result = new ScanCommand.ResultPayload(1, request.toDataJson());
            result = false;
        }
        if (!result) {
            buttonRequestState = 0;
        }
        return result;
    }

    private void onRequestResult(BaseCommand request, int status) {
        // Success is status 0 only. The pending kind decides which callback pair fires, and
        // buttonRequestState is cleared before the callback so the handler can start the next
        // button request.
        buttonRequestTrace.result = new ScanCommand.ResultPayload(status, request.toDataJson());
        boolean result = (status == 0);
        switch (buttonRequestState) {

            // onRequestSent calls here only with a request pending, so this case just logs.
            case 0:
                Log.w(logTag, "sendButtonRequestCallback - IDLE");
                break;
            case 1:
                buttonRequestState = 0;
                if (result) {
                    callback.onStartButtonAnimationSucceeded();
                } else {
                    callback.onStartButtonAnimationFailed();
                }
                break;
            case 3:
                buttonRequestState = 0;
                if (result) {
                    callback.onUnmapAllEventAnimationSucceeded();
                } else {
                    callback.onUnmapAllEventAnimationFailed();
                }
                break;
            case 2:
                buttonRequestState = 0;
                if (result) {
                    callback.onMapEventAnimationSucceeded();
                } else {
                    callback.onMapEventAnimationFailed();
                }
                break;
            case 4:
                buttonRequestState = 0;
                if (result) {
                    callback.onSystemControlEventMappingSucceeded();
                } else {
                    callback.onSystemControlEventMappingFailed();
                }
                break;
        }
    }

    /**
     * Only these four types complete a button request; any other command result, even while one is
     * pending, takes the phase path.
     */
    private boolean isButtonAnimationRequest(BaseCommand request) {
        if (!(request instanceof ButtonAnimationCommand)
                && !(request instanceof EventAnimationMappingCommand)
                && !(request instanceof EventActionUnmappingAllCommand)
                && !(request instanceof SystemControlEventMappingCommand)) {
            return false;
        }
        return true;
    }

    /**
     * Only the field changes; no callback is fired here, and callers report state changes
     * themselves.
     */
    private void setState(int state) {
        if (currentState == state) {
            return;
        } else {
            currentState = state;
        }
    }

    /**
     * True for states 3 to 18, above idle and below disconnecting; transport results outside this
     * range are logged as unexpected instead of reaching a phase.
     */
    private boolean isPhaseActive() {
        if((currentState <= 2)
                || (currentState >= 19)) {
            return false;
        }
        return true;
    }

    /**
     * Used for reconnects and connect retries. It opens a new connect trace each time and calls
     * the no-argument transport connect, leaving the state and retry count to the caller.
     */
    private boolean connectDevice() {
        this.connectTrace = createRecord("connect");
        this.connectTrace.request = new ScanCommand.CallbackPayload(null);
        boolean result = transport.connect();
        this.connectTrace.result = new ScanCommand.ResultPayload(
                result ? 0 : 1);
        return result;
    }
}
