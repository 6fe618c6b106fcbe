/*
 * Runs the pairing (linking) session for a wearable over Bluetooth LE, on top of the shared
 * session flow of AbstractShineCommunicator. While scanning, each device seen is stored by serial
 * number. When the scan timer fires, the devices are checked one at a time with the server for
 * ownership and duplication, then filtered, ranked and connected in ranked order until one with
 * the required model answers. A connected device plays an animation, and the user may be asked to
 * confirm before activation, optional serial-number repair and syncing. The repair path flashes a
 * special firmware where needed, reserves a new serial number from the server, writes it, confirms
 * it with the server, then updates firmware or reads configuration. The active session phase,
 * which each callback checks before acting, and the position fields and lists below carry the
 * state between steps.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.DSNValidateResultOptions;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.ShineOwnershipStatus;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.request.ConfirmSerialNumberRequest;
import com.obladex.prometheus.request.GetShineStatusRequest;
import com.obladex.prometheus.request.NewSerialNumberRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.syncing.dsn.AbstractDSNFix;
import com.obladex.prometheus.services.syncing.dsn.DSNFixHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RegexUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.TestConfigManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LinkShineCommunicator extends AbstractShineCommunicator {

	/**
	 * Preferences category that caches a serial number reserved by the server;
	 * startResetingSerialNumber clears the whole category, so the cached value lives only until a
	 * reset is attempted.
	 */
	private static final String CATEGORY = "LinkService";
	private static final String NEW_SN_KEY = "LinkServiceNewSNKey";
	
	/**
	 * The single instance handed out by sharedCommunicator, created under the class lock there.
	 */
	private static LinkShineCommunicator sharedCommunicator = null;
	/**
	 * Ranking bonuses for the comparator in finalizeAvailableDevices: a device that is not
	 * duplicated gains duplicateBonus, and one with a valid serial number gains invalidBonus.
	 * Validity therefore outweighs duplication, and both outweigh any RSSI gap smaller than 10000.
	 */
	static int duplicateBonus = 10000;
	static int invalidBonus = 20000;
	
	/**
	 * Index into listFinalizedDevices of the device whose ownership status is being requested;
	 * getShineStatusListener reads it to match a response to its device.
	 */
	protected int itemCheckingPos;
	/**
	 * Index into listAvailableDevices of the device being connected; getCurrentDeviceWrapper,
	 * nextDeviceIndex and the connect callbacks all read it.
	 */
	protected int deviceConnectingPos;
	/**
	 * Ranked candidates to connect to, filled by finalizeAvailableDevices; index 0 is the
	 * best-ranked device.
	 */
	protected List<ShineDeviceWrapper> listAvailableDevices;
	/**
	 * Devices that connected and reported an acceptable model number; its size decides which
	 * failure connectAnotherDevice reports and gates the serial-fix dialog.
	 */
	protected List<ShineDeviceWrapper> listExpectedDevices;
	/**
	 * Every scanned device in first-seen order, frozen from the scan map so positions stay stable
	 * while the server checks run.
	 */
	protected List<ShineDeviceWrapper> listFinalizedDevices;
	/**
	 * Scan results keyed by serial number: a device seen again replaces its earlier wrapper and
	 * RSSI but keeps its first-seen position in the LinkedHashMap.
	 */
	protected LinkedHashMap<String, ShineDeviceWrapper> mapScannedDevices;
	/**
	 * Serial-number repair strategy; null until a duplicated or special serial number is found or
	 * a default is filled in, and reset to null for each session.
	 */
	protected AbstractDSNFix dsnFixMethod;
	/**
	 * When true, device steps are replaced by made-up data and getCurrentDeviceWrapper returns the
	 * simulated device; startSession turns it off again.
	 */
	protected boolean isSimulatedMode;
	
	/**
	 * Receives the server ownership check for the device at itemCheckingPos. Only one request is
	 * outstanding at a time, and each response starts the next one through checkNextDevice.
	 */
	private RequestListener<GetShineStatusRequest> getShineStatusListener = new RequestListener<GetShineStatusRequest>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// A response arriving after the session ended must not touch the cleared lists or
			// start further requests.
			if (isActiveSessionOver()) {
				return;
			}
			logSyncMessage(String.format(
					"Network error when checking Shine ownership status: %s",
					PrometheusUtils
							.parsingShineRequestError((ShineRequestError) error)));
			// A network error ends the whole verification instead of skipping one device, because
			// the ranking needs every status.
			stopTimeoutTimer();
			setActiveSessionResult(SyncFailureOptions.SERVER_VERIFY_FAILED_NETWORK);
			stopSession(false, false);
		}

		@Override
		public void onResponse(GetShineStatusRequest response) {
			if (isActiveSessionOver()) {
				return;
			}
			ShineDeviceWrapper currentWrapper = listFinalizedDevices
					.get(itemCheckingPos);
			int status = response.result;
			// The server sends duplication as an integer flag; only 1 counts as duplicated.
			boolean isDuplicated = response.duplicated == 1;
			logSyncMessage(String.format(
					"Check ownership of %s: %s, duplicated:%s", currentWrapper
							.getShine().getSerialNumber(),
					PedometerService.shineOwnershipStateMap.get(status,
							"Unknown"), String.valueOf(isDuplicated)));
			currentWrapper.setStatus(status);
			currentWrapper.setDuplicated(isDuplicated);
			// A duplicate may need serial-number repair later, so the reset strategy is chosen now
			// and its special firmware download starts early.
			if (isDuplicated) {
				setupDSNFixMethod();
			}
			checkNextDevice();
		}
	};
	
	/**
	 * Handles the server's confirmation that the newly written serial number is in use; the
	 * firmware step runs only after this succeeds.
	 */
	private RequestListener<ConfirmSerialNumberRequest> confirmSerialNumberRequestListener = new RequestListener<ConfirmSerialNumberRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			logSyncMessage(String
					.format("Network error when confirming new serial number with server: %s",
							PrometheusUtils
									.parsingShineRequestError((ShineRequestError) error)));
			setActiveSessionResult(SyncFailureOptions.CONFIRM_SERIAL_NUMBER_SERVER_NETWORK_FAILED);
			stopSession();
		}

		@Override
		public void onResponse(ConfirmSerialNumberRequest response) {
			int code = response.metaMessage.getCode();
			// Code 1000 is treated as success; any other code is logged with its message and ends
			// the session with a confirm failure.
			if (code == 1000) {
				startOADAfterResettingSN();
			} else {
				logSyncMessage(code + response.metaMessage.getMessage());
				setActiveSessionResult(SyncFailureOptions.CONFIRM_SERIAL_NUMBER_SERVER_NETWORK_FAILED);
				stopSession();
			}
		}
	};
	/**
	 * Handles the server's reservation of a new serial number for the current device.
	 */
	private RequestListener<NewSerialNumberRequest> newSerialNumberRequestListener = new RequestListener<NewSerialNumberRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			logSyncMessage(String.format(
					"Getting new serial number error: %s",
					PrometheusUtils
							.parsingShineRequestError((ShineRequestError) error)));
			setActiveSessionResult(SyncFailureOptions.GET_NEW_SERIAL_NUMBER_NETWORK_FAILED);
			stopSession();
		}

		@Override
		public void onResponse(NewSerialNumberRequest response) {
			int code = response.metaMessage.getCode();
			if (code == 1000) {
				String serialNumber = response.serialNumber;
				logSyncMessage("Reserved sn from server:" + serialNumber);
				// Only a 10-character serial number is used. It is cached before writing, so
				// checkAndStartGettingSerialNumber can reuse the same reservation instead of
				// asking the server again.
				if (serialNumber != null && serialNumber.length() == 10) {
					SharedPreferencesUtils.sharedInstance().saveInfo(CATEGORY,
							NEW_SN_KEY, serialNumber);
					startResetingSerialNumber(serialNumber);
					return;
				}
			} else {
				logSyncMessage(code + response.metaMessage.getMessage());
				setActiveSessionResult(SyncFailureOptions.GET_NEW_SERIAL_NUMBER_CANNOT_GENERATE);
			}
			// Reached for a non-success code and also for a success code whose serial number is
			// missing or not 10 characters long.
			stopSession(true, false);
		}
	};
	

	// *************************************************//
	// PUBLIC FUNCTIONS //
	// *************************************************//
	public static LinkShineCommunicator sharedCommunicator(final Context context) {
		// The class lock keeps creation to one instance when callers race. initialize runs on
		// every call, not only when the instance is created.
		synchronized (LinkShineCommunicator.class) {
			if (sharedCommunicator == null) {
				sharedCommunicator = new LinkShineCommunicator();
			}
			sharedCommunicator.initialize(context);
			return sharedCommunicator;
		}
	}

	private LinkShineCommunicator() {
		super();
	}
	

	/**
	 * Cancel only moves on to the next ranked candidate while connecting or animating; in any
	 * other phase it is just logged.
	 */
	public void onCancelPressed() {
		logSyncMessage("[Dialog] - Cancel");
		if (getActiveSessionPhase() == SyncPhaseOptions.CONNECTING_DEVICE
				|| getActiveSessionPhase() == SyncPhaseOptions.PLAYING_ANIMATION) {
			connectAnotherDevice();
		}
	}

	public void onCancelSwitchPressed() {
		// Simulated mode passes a made-up configuration (battery level 200, clock state 1)
		// straight to the success handler instead of reading the device.
		if (isSimulatedMode) {
			setActiveSessionPhase(SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE);
			ShineConfiguration config = new ShineConfiguration();
			config.mBatteryLevel = 200;
			config.mClockState = 1;
			handleOnGettingDeviceConfigurationSucceeded(config);
		} else {
			// Reads the device configuration in the phase for linking another device without
			// switching; onSwitchDeviceButtonPressed uses the switching phase instead.
			startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE);
		}
	}

	public void onNegativeButtonPressed() {
		logSyncMessage("[Dialog] - Try again");
		if (getActiveSessionPhase() == SyncPhaseOptions.CONNECTING_DEVICE
				|| getActiveSessionPhase() == SyncPhaseOptions.PLAYING_ANIMATION) {
			connectAnotherDevice();
		}
	}

	/**
	 * The user accepted the device that just animated, so linking continues with the device at
	 * deviceConnectingPos.
	 */
	public void onPositiveButtonPressed() {
		logSyncMessage("[Dialog] - Link now");
		prepareSyncData();
	}

	public void onSwitchDeviceButtonPressed() {
		if (isSimulatedMode) {
			setActiveSessionPhase(SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH);
			ShineConfiguration config = new ShineConfiguration();
			config.mBatteryLevel = 200;
			config.mClockState = 1;
			handleOnGettingDeviceConfigurationSucceeded(config);
		} else {
			startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH);
		}
	}

	public void setIsSimulatedMode(boolean isSimulatedMode) {
		this.isSimulatedMode = isSimulatedMode;
	}
	
	@Override
	public void setupSession() {
		// Clears the previous session's lists, positions and fix strategy before the base setup
		// runs.
		resetScanResult();
		itemCheckingPos = 0;
		deviceConnectingPos = 0;
		dsnFixMethod = null;
		super.setupSession();
	}

	@Override
	public boolean startSession(boolean forceSync) {
		// The sync mode is set before the base start, and it is stamped on the active session only
		// when the session actually started.
		setSyncMode(SyncLog.SyncMode.PARING);
		boolean isStarted = super.startSession(forceSync);
		if (isStarted) {
			BTLESessionManager.sharedManager().getActiveSession()
					.setSyncType(SyncLog.SyncMode.PARING);
			isSimulatedMode = false;
			return true;
		}
		return false;
	}

	/**
	 * Runs a session without Bluetooth. It sets up state and the start time by hand, uses the
	 * default serial-fix strategy, and goes straight to the switch check and saving the pedometer.
	 */
	public void startSessionInTestMode() {
		setupSession();
		logSyncingDescription();
		// The start time is stored in seconds, not milliseconds.
		getActiveSession().setStartTime(
				Calendar.getInstance().getTimeInMillis() / 1000);
		isSimulatedMode = true;
		dsnFixMethod = DSNFixHelper.getDefaultMethodInstance();
		startSyncingInTestMode();
	}

	@Override
	public void startSyncing() {
		// Reached after activation is verified or connection parameters are set; the current
		// device is checked again for a serial-number problem that cannot be repaired.
		int modeToDetermine = validateShineDeviceToResetSerialNumber(
				getCurrentDeviceWrapper(), true);
		if (modeToDetermine == DSNValidateResultOptions.CONTACT_TO_CS) { // Cannot reset sn, contact customer service
			contactToCS();
		} else {
			// Makes sure a fix strategy exists before the base sync runs.
			checkFixDSNMethod();
			// When a real current pedometer already exists, a switch dialog (code 3) is shown and
			// syncing waits for the user's answer.
			if (!confirmSwitchNewDevice()) {
				super.startSyncing();
			}
		}

	}

	public void startSyncingInTestMode() {
		if (!confirmSwitchNewDevice()) {
			savePedometer();
		}
	}

	@Override
	public boolean updatePedometer(boolean shouldUpsert,
			ShineDeviceWrapper wrapper) {
		// On upsert, the link time (in seconds) is written to the current pedometer before the
		// base update runs.
		if (shouldUpsert) {
			Pedometer pedometer = PedometerService.getInstance()
					.getCurrentPedometer();
			pedometer.setLinkedTime(DateUtil.getCurrentTimeInSeconds());
			PedometerService.getInstance().saveOrUpdate(pedometer);
		}
		return super.updatePedometer(shouldUpsert, wrapper);
	}

	// *************************************************//
	// PRIVATE FUNCTIONS //
	// *************************************************//

	/**
	 * Add a candidate device and save to map
	 * 
	 * @param deviceWrapper
	 */
	private void addCandidateDeviceWrapperIfNecessary(
			ShineDeviceWrapper deviceWrapper) {
		// Wrappers come from scan callbacks, so this is only a null guard.
		if (deviceWrapper != null) {
			String serialNumber = deviceWrapper.getShine().getSerialNumber();
			mapScannedDevices.put(serialNumber, deviceWrapper);

			// A special serial number marks a repair candidate, so the reset strategy is prepared
			// while still scanning.
			if (SerialNumberValidator.isSpecialSerialNumber(serialNumber)) {
				setupDSNFixMethod();
			}
		}
	}

	/**
	 * Move to check current device status
	 * 
	 * @param position
	 *            position of the device in the FinalizedDevice list
	 */
	private void checkDeviceStatus(int position) {
		// Stores the position first so the shared listener attributes the response to this device.
		itemCheckingPos = position;
		ShineDeviceWrapper currentWrapper = listFinalizedDevices
				.get(itemCheckingPos);
		APIClientX.CommonAPI.downloadShineStatus(currentWrapper.getShine()
				.getSerialNumber(), getShineStatusListener);
	}

	private void checkFixDSNMethod() {
		// Keeps any strategy chosen earlier, such as the reset method picked for a duplicate, and
		// only fills in the default when none was set.
		if (dsnFixMethod == null) {
			dsnFixMethod = DSNFixHelper.getDefaultMethodInstance();
		}
	}

	/**
	 * Check whether has next device to check or not
	 */
	private void checkNextDevice() {
		// The map size equals the size of listFinalizedDevices, because that list was filled from
		// the map values. Example: with 3 devices, the response for position 2 gives nextPos 3,
		// which ends the checks.
		int nextPos = itemCheckingPos + 1;
		if (nextPos >= mapScannedDevices.size()) {
			// All statuses are in, so the shared 30-second verification timer is stopped before
			// ranking.
			stopTimeoutTimer();
			finalizeAvailableDevices();
		} else {
			checkDeviceStatus(nextPos);
		}
	}

	/**
	 * Returns true when a dialog was shown and the caller must wait for the user instead of
	 * continuing.
	 */
	private boolean confirmSwitchNewDevice() {
		Pedometer currentPedometer = PedometerService.getInstance()
				.getCurrentPedometer();
		boolean retVal = false;
		if (currentPedometer.isRealAndCurrent()) {
			retVal = true;
			LinkingSyncingEvent linkingSyncingEvent = new LinkingSyncingEvent();
			linkingSyncingEvent
					.setExtraCode(3);
			postShowingDialogToGetUserInput(linkingSyncingEvent);
		}
		return retVal;
	}

	/**
	 * Connect to device at current position
	 */
	private void connectToCurrentDevice() {
		// Does nothing when there is no current device, for example when no candidates were
		// ranked.
		if (getCurrentDeviceWrapper() != null) {
			setActiveSessionPhase(SyncPhaseOptions.CONNECTING_DEVICE);
			connectDeviceIndex(deviceConnectingPos);
		}
	}

	/**
	 * Filter the usable device and order expected based on duplication,
	 * serial number validity and RSSI value
	 */
	private void finalizeAvailableDevices() {
		setActiveSessionPhase(SyncPhaseOptions.LOCAL_FINALIZING);
		// Add usable device to available device list
		for (ShineDeviceWrapper wrapper : listFinalizedDevices) {
			String serialNumber = wrapper.getShine().getSerialNumber();
			// Keeps usable devices, plus duplicated devices and devices with special serial
			// numbers, because those two may still be repaired.
			if (wrapper.isUseable() || wrapper.isDuplicated()
					|| SerialNumberValidator.isSpecialSerialNumber(serialNumber)) {
				listAvailableDevices.add(wrapper);
			}
		}
		// Order
		Collections.sort(listAvailableDevices,
				new Comparator<ShineDeviceWrapper>() {
					@Override
					public int compare(ShineDeviceWrapper lhs,
							ShineDeviceWrapper rhs) {
						boolean rhsDuplicate = rhs.isDuplicated();
						boolean rhsInvalid = !RegexUtils.isValidSN(rhs
								.getSerialNumber());
						boolean lhsDuplicate = lhs.isDuplicated();
						boolean lhsInvalid = !RegexUtils.isValidSN(lhs
								.getSerialNumber());

						// Higher weight sorts first because the comparator returns rhs minus lhs.
						// Example: a valid, non-duplicated device at RSSI -70 scores 29930, and a
						// valid, duplicated one at -40 scores 19960, so the weaker but clean
						// device is tried first.
						int weightRhs = rhs.getRssi()
								+ (rhsDuplicate ? 0 : duplicateBonus)
								+ (rhsInvalid ? 0 : invalidBonus);
						int weightLhs = lhs.getRssi()
								+ (lhsDuplicate ? 0 : duplicateBonus)
								+ (lhsInvalid ? 0 : invalidBonus);

						return weightRhs - weightLhs;
					}
				});
		// Connecting starts at index 0, the best-ranked candidate.
		startConnectingToCandidates();
	}

	private boolean isMutipleDeviceAvailable() {
		// Null or at most one candidate means there is no choice to offer the user.
		if (listAvailableDevices == null || listAvailableDevices.size() <= 1) {
			return false;
		}
		return true;
	}

	private boolean isRetrying() {
		// Any retry counts; retries skip the multiple-device dialog.
		if (getActiveSession().getNumberOfAttemptedRetries() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reset data to scan again
	 */
	private void resetScanResult() {
		// Reuses existing collections and creates them only on first use.
		if (mapScannedDevices != null) {
			mapScannedDevices.clear();
		} else {
			mapScannedDevices = new LinkedHashMap<String, ShineDeviceWrapper>();
		}
		if (listExpectedDevices != null) {
			listExpectedDevices.clear();
		} else {
			listExpectedDevices = new ArrayList<ShineDeviceWrapper>();
		}
		if (listAvailableDevices != null) {
			listAvailableDevices.clear();
		} else {
			listAvailableDevices = new ArrayList<ShineDeviceWrapper>();
		}
		if (listFinalizedDevices != null) {
			listFinalizedDevices.clear();
		} else {
			listFinalizedDevices = new ArrayList<>();
		}
	}

	private void setupDSNFixMethod() {
		// The first detection wins; later duplicates or special serial numbers neither replace the
		// strategy nor start another download.
		if (dsnFixMethod == null) {
			dsnFixMethod = DSNFixHelper.getResetSNMethodInstance();
			dsnFixMethod.downloadSpecialFirmware();
		}
	}

	/**
	 * Start checking the ownership status of the scanned devices
	 */
	private void startCheckingDeviceStatus() {
		// Called when the scan timer expires; an empty scan ends the session with a
		// no-device-found result.
		itemCheckingPos = 0;
		if (mapScannedDevices == null || mapScannedDevices.size() <= 0) {
			setActiveSessionResult(SyncFailureOptions.SCAN_FAILED_NO_DEVICE_FOUND);
			stopSession(false, false);
			return;
		}
		// Freezes the scan results into a list so positions stay stable during the server checks.
		listFinalizedDevices.addAll(mapScannedDevices.values());
		setActiveSessionPhase(SyncPhaseOptions.SERVER_VERIFYING);
		// One 30-second timer covers all the sequential status requests, not each request
		// separately.
		startTimeoutTimer(30000L);
		checkDeviceStatus(itemCheckingPos);
	}

	private void startConnectingToCandidates() {
		setActiveSessionPhase(SyncPhaseOptions.CONNECTING_DEVICE);
		int finalizedSize = listFinalizedDevices.size();
		int availableSize = listAvailableDevices.size();
		// -1 means no failure was found, so connecting should go ahead.
		int sessionResult = -1;
		logSyncMessage(String.format("Available|Duplicated: %d / %d",
				availableSize, finalizedSize));

		// With exactly one scanned device and no candidate, that device's ownership status
		// explains the failure; with several devices and none usable, one generic failure is
		// reported.
		if (finalizedSize == 1) {
			if (availableSize == 0) {
				ShineDeviceWrapper shineDeviceWrapper = listFinalizedDevices
						.get(0);
				if (shineDeviceWrapper.getStatus() == ShineOwnershipStatus.SHINE_STATUS_DEACTIVATED) {
					sessionResult = SyncFailureOptions.CONNECT_DEVICE_FAILED_SHINE_DEACTIVATED;
				} else if (shineDeviceWrapper.getStatus() == ShineOwnershipStatus.SHINE_STATUS_ALREADY_LINKED_TO_CURRENT_ACCOUNT) {
					sessionResult = SyncFailureOptions.CONNECT_DEVICE_FAILED_LINKED_TO_CURRENT_ACCOUNT;
				} else {
					sessionResult = SyncFailureOptions.CONNECT_DEVICE_FAILED_LINKED_TO_ANOTHER_ACCOUNT;
				}
			}
		} else {
			if (availableSize == 0) {
				sessionResult = SyncFailureOptions.CONNECT_DEVICE_FAILED_MUTIPLE_DETECTED_WITHOUT_AVAILABLE;
			}
		}

		if (sessionResult != -1) {
			setActiveSessionResult(sessionResult);
			stopSession(false, false);
			return;
		}

		connectDeviceIndex(0);
	}

	/**
	 * Start resetting to server reserved serial number
	 * 
	 * @param serialNumber
	 *            serial number received from server
	 */
	private void startResetingSerialNumber(String serialNumber) {
		// The cached reservation is dropped as the reset starts, so an attempt that fails from
		// here on asks the server for a new serial number next time.
		logSyncMessage("Start resetting to sn:" + serialNumber);
		setActiveSessionPhase(SyncPhaseOptions.RESETTING_SERIAL_NUMBER);
		startTimeoutTimer();
		SharedPreferencesUtils.sharedInstance().reset(CATEGORY);
		shineProvider.startChangeSerialNumber(serialNumber);
	}

	// *************************************************//
	// OVERRIDE FUNCTIONS //
	// *************************************************//

	@Override
	protected void checkAndStartGettingSerialNumber() {
		// A serial number cached by an earlier attempt is reused; the empty default means nothing
		// is cached.
		String serialNumber = SharedPreferencesUtils.sharedInstance()
				.getInfo(CATEGORY, NEW_SN_KEY, "");
		if (StringUtils.isEmpty(serialNumber)) {
			logSyncMessage("Request new serial number from server");
			ShineDeviceWrapper wrapper = getCurrentDeviceWrapper();
			boolean isFlash = false;
			// Flash devices request a serial number through a separate call from other devices.
			if (wrapper != null && wrapper.getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH) {
				isFlash = true;
			}
			if (isFlash) {
				APIClientX.DSNFixAPI
						.requestNewFlashSerialNumber(newSerialNumberRequestListener);
			} else {
				APIClientX.DSNFixAPI
						.requestNewShineSerialNumber(newSerialNumberRequestListener);
			}
		} else {
			logSyncMessage("Use the requested serial number: " + serialNumber);
			startResetingSerialNumber(serialNumber);
		}
	}

	@Override
	public void cleanupSession() {
		// The special firmware is removed only when the session reached ENDED and a fix strategy
		// was set.
		if (getActiveSessionPhase() == SyncPhaseOptions.ENDED
				&& dsnFixMethod != null) {
			dsnFixMethod.removeSpecialFirmware();
		}
		super.cleanupSession();
	}

	protected void connectAnotherDevice() {
		// nextDeviceIndex wraps to 0 past the end, so 0 here means every candidate has been tried.
		int nextPos = nextDeviceIndex();
		if (nextPos > 0) { // Still has devices to try
			logSyncMessage("[Timer] -- Restarted -- Try to connect next device");
			connectDeviceIndex(nextPos);
		} else if (getActiveSessionResult() == SyncFailureOptions.CONNECT_DEVICE_FAILED_TIMEOUT) {
			logSyncMessage("Connect device timeout and no more device to connect");
			stopSession(false, true);
		} else {
			if (listExpectedDevices.size() == 0) {
				logSyncMessage("Don't have expected device to connect");
				setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_FAILED_NO_EXPECTED_DEVICE_TO_CONNECT);
			} else {
				logSyncMessage("Don't have more device to try connecting");
				setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_FAILED_NO_MORE_EXPECTED_DEVICES_TO_CONNECT);
			}
			stopSession(false, true);
		}
	}

	/**
	 * Connect to a device at specify position
	 * 
	 * @param position
	 *            specify device position in the available device list
	 */
	@Override
	protected void connectDeviceIndex(int position) {
		// Sets the position before connecting so the connect callbacks and getCurrentDeviceWrapper
		// refer to the same device; the position must lie within listAvailableDevices.
		deviceConnectingPos = position;
		ShineDeviceWrapper wrapper = listAvailableDevices
				.get(deviceConnectingPos);
		connectProfile(wrapper.getShine());
	}

	@Override
	protected void considerToScanDevice() {
		// A retry reconnects to the device already chosen without scanning; a fresh attempt clears
		// earlier results before scanning.
		if (getActiveSession().isRetrySyncing()) {
			connectToCurrentDevice();
		} else {
			resetScanResult();
			super.considerToScanDevice();
		}
	}

	@Override
	protected void contactToCS() {
		// Ends the session with the result for a duplicated, linked device whose serial number
		// cannot be repaired.
		setActiveSessionResult(SyncFailureOptions.DUPLICATE_BUT_LINKED);
		stopSession(true, false);
	}

	@Override
	protected int getConnectingPhaseAfterOADing() {
		// After special flashing, the reconnect uses its own phase so that handleOnDeviceConnected
		// continues with the serial-number steps.
		if (getActiveSessionPhase() == SyncPhaseOptions.SPECIAL_OADING) {
			return SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING;
		}
		return super.getConnectingPhaseAfterOADing();
	}

	@Override
	protected int getConnectingResultFailedCodeAfterOADing() {
		// Matches the phase above so that a failed reconnect after special flashing reports its
		// own failure code.
		if (getActiveSessionPhase() == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING) {
			return SyncFailureOptions.CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED;
		}
		return super.getConnectingResultFailedCodeAfterOADing();
	}

	@Override
	protected ShineDeviceWrapper getCurrentDeviceWrapper() {
		// In simulated mode the test device replaces the scan results entirely.
		if (isSimulatedMode) {
			return TestConfigManager.getSimulatedDevice();
		}
		if (listAvailableDevices == null
				|| listAvailableDevices.size() == 0) {
			return null;
		}
		return listAvailableDevices.get(deviceConnectingPos);
	}

	@Override
	protected int getEndSessionPhaseResult(int result) {
		return SyncUtils.getSessionPhaseBaseOnResultCode(result);
	}

	@Override
	protected int getSyncMode() {
		return mSyncMode;
	}

	@Override
	protected void handleOnActivateFailed() {
		// Callbacks that arrive outside the activating phase are dropped.
		if (getActiveSessionPhase() != SyncPhaseOptions.ACTIVATING) {
			return;
		}
		stopTimeoutTimer();
		setActiveSessionResult(SyncFailureOptions.ACTIVATE_FAILED);
		stopSession();
	}

	@Override
	protected void handleOnActivateSucceeded() {
		if (getActiveSessionPhase() != SyncPhaseOptions.ACTIVATING) {
			return;
		}
		stopTimeoutTimer();
		// Activation success is not taken at face value; the device's activation state is read
		// back before syncing.
		verifyActivationState();
	}

	@Override
	protected void handleOnChangeSerialNumberFailed() {
		if (getActiveSessionPhase() != SyncPhaseOptions.RESETTING_SERIAL_NUMBER) {
			return;
		}
		stopTimeoutTimer();
		// Keeps a timeout result set by handleWhenTimeOut instead of overwriting it with the
		// generic failure.
		if (getActiveSessionResult() != SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED_TIMEOUT) {
			setActiveSessionResult(SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED);
		}
		stopSession(true, false);
	}

	@Override
	protected void handleOnChangeSerialNumberSucceeded() {
		if (getActiveSessionPhase() != SyncPhaseOptions.RESETTING_SERIAL_NUMBER) {
			return;
		}
		stopTimeoutTimer();
		setActiveSessionPhase(SyncPhaseOptions.INFORMING_TO_SERVER);
		// The current device is expected to report the new serial number now; its duplicated flag
		// is cleared before the server is told.
		String newSerialNumber = getCurrentDeviceWrapper().getShine()
				.getSerialNumber();
		getCurrentDeviceWrapper().setDuplicated(false);
		APIClient.DSNFixAPI.confirmUsedSerialNumber(newSerialNumber,
				confirmSerialNumberRequestListener);
	}

	@Override
	protected void handleOnDeviceConnected(String fwRev, String modelNumber,
			ShineDevice shineProfile) {
		int currentPhase = getActiveSessionPhase();
		// On the first connection, the device is checked against the model number the session
		// requires, and a mismatch moves on to the next candidate.
		if (currentPhase == SyncPhaseOptions.CONNECTING_DEVICE
				|| getActiveSessionPhase() == SyncPhaseOptions.PLAYING_ANIMATION) {
			stopTimeoutTimer();
			getActiveSession().setConnected(true);

			if (!validateCurrentConnectedDevice(modelNumber)) { //If device is invalid
				logSyncMessage(String
						.format("Need %d[shine:1,flash:3] but model number is %s, try to connect other device",
								getActiveSession().getRequiredModelNumber(),
								modelNumber));
				// Try the other devices instead
				connectAnotherDevice();
				return;
			}

			ShineDeviceWrapper wrapper = listAvailableDevices
					.get(deviceConnectingPos);
			listExpectedDevices.add(wrapper);
			wrapper.setFirmwareRevisionString(fwRev);
			wrapper.setModelNumber(modelNumber);
			
			// Makes this device's type the current device type before the animation plays.
			DeviceManager.getDefault().setCurrentDevice(wrapper.getDeviceType());

			playAnimation();
		} else if (currentPhase == SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING) {
			stopTimeoutTimer();
			getActiveSession().setConnected(true);

			postProgressOTAChanged(getActiveSession().getDoubleOTAProgress(1.0F));
			checkAndStartGettingSerialNumber();
		} else {
			super.handleOnDeviceConnected(fwRev, modelNumber, shineProfile);
		}
	}

	@Override
	protected void handleOnGettingActivationStateFailed() {
		if (getActiveSessionPhase() != SyncPhaseOptions.VERIFY_ACTIVATION_STATE) {
			return;
		}
		stopTimeoutTimer();
		setActiveSessionResult(SyncFailureOptions.GET_ACTIVATION_STATE_FAILED);
		stopSession();
	}

	@Override
	protected void handleOnGettingActivationStateSucceeded(boolean isActive) {
		if (getActiveSessionPhase() != SyncPhaseOptions.VERIFY_ACTIVATION_STATE) {
			return;
		}
		stopTimeoutTimer();
		logSyncMessage("Activation state: isActivated=" + String.valueOf(isActive));
		if (isActive) {
			startSyncing();
		} else {
			setActiveSessionResult(SyncFailureOptions.VERIFY_ACTIVATION_STATE_FAILED);
			stopSession();
		}
	}

	@Override
	protected void handleOnPlayAnimationFailed() {
		if (getActiveSessionPhase() != SyncPhaseOptions.PLAYING_ANIMATION) {
			return;
		}
		stopTimeoutTimer();
		setActiveSessionResult(SyncFailureOptions.PLAY_ANIMATION_FAILED);
		stopSession();
	}

	@Override
	protected void handleOnPlayAnimationSucceeded() {
		if (getActiveSessionPhase() != SyncPhaseOptions.PLAYING_ANIMATION) {
			return;
		}
		stopTimeoutTimer();
		ShineDeviceWrapper wrapper = getCurrentDeviceWrapper();
		ShineDevice device = wrapper.getShine();
		logSyncMessage(String.format("Played animation on device %s",
				device.getSerialNumber()));

		// With one candidate, or on a retry, there is no choice to offer. The repair dialog (code
		// 1) appears only when exactly one device connected and it needs a new serial number;
		// otherwise linking continues. With several candidates the user confirms this device (code
		// 0).
		if (!isMutipleDeviceAvailable() || isRetrying()) {
			checkFixDSNMethod();
			int ret = validateShineDeviceToResetSerialNumber(wrapper, false);
			if (listExpectedDevices.size() == 1 && ret == DSNValidateResultOptions.GET_NEW_SN_AND_LINK) {
				// Valid shine device to fix serial number
				LinkingSyncingEvent linkingSyncingEvent = new LinkingSyncingEvent();
				linkingSyncingEvent
						.setExtraCode(1);
				postShowingDialogToGetUserInput(linkingSyncingEvent);
				return;
			}
			prepareSyncData();
		} else {
			LinkingSyncingEvent linkingSyncingEvent = new LinkingSyncingEvent();
			linkingSyncingEvent
					.setExtraCode(0);
			postShowingDialogToGetUserInput(linkingSyncingEvent);
		}
	}

	@Override
	protected void handleOnScanResult(ShineDevice device, int rssi) {
		// Results are kept only during scanning, so ones that arrive after the scan timer are
		// ignored.
		if (getActiveSessionPhase() != SyncPhaseOptions.SCANNING) {
			return;
		}
		ShineDeviceWrapper wrapper = new ShineDeviceWrapper(device, rssi);
		addCandidateDeviceWrapperIfNecessary(wrapper);
	}

	@Override
	protected void handleWhenTimeOut(int phase) {
		// Scanning ends by its timer, not by a device count: on expiry, scanning stops and server
		// verification begins.
		switch (phase) {
		case SyncPhaseOptions.SCANNING:
			stopScanning();
			startCheckingDeviceStatus();
			break;
		case SyncPhaseOptions.SERVER_VERIFYING:
			logSyncMessage("Time out when send request to server to verify the device status");
			setActiveSessionResult(SyncFailureOptions.SERVER_VERIFY_TIMEOUT);
			stopSession(false, false);
			break;
		case SyncPhaseOptions.CONNECTING_DEVICE:
			setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_FAILED_TIMEOUT);
			connectAnotherDevice();
			break;
		case SyncPhaseOptions.ACTIVATING:
			setActiveSessionResult(SyncFailureOptions.ACTIVATE_FAILED_TIMEOUT);
			stopSession();
			break;
		case SyncPhaseOptions.VERIFY_ACTIVATION_STATE:
			setActiveSessionResult(SyncFailureOptions.GET_ACTIVATION_STATE_FAILED_TIMEOUT);
			stopSession();
			break;
		case SyncPhaseOptions.PLAYING_ANIMATION:
			setActiveSessionResult(SyncFailureOptions.PLAY_ANIMATION_FAILED_TIMEOUT);
			stopSession();
			break;
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
			setActiveSessionResult(SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED_TIMEOUT);
			// The session is not stopped here; if handleOnChangeSerialNumberFailed runs, it keeps
			// this timeout result.
			shineProvider.stopChangeSerialNumber();
			break;
		case SyncPhaseOptions.SPECIAL_OADING:
			logSyncMessage(String.format("Last OTA progress: %f",
					getActiveSession().getLastOTAProgress()));
			setActiveSessionResult(SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED_TIMEOUT);
			// Stops the special OTA instead of the session; the timeout result is set first.
			stopOTA();
			break;
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
			setActiveSessionResult(SyncFailureOptions.CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED_TIMEOUT);
			stopSession();
			break;
		default:
			super.handleWhenTimeOut(phase);
			break;
		}

	}

	@Override
	protected void logSyncingDescription() {
		logSyncMessage("Start linking");
	}

	@Override
	protected int nextDeviceIndex() {
		// Closes the current connection before moving on. Example: with 3 candidates at position
		// 2, nextPos becomes 3 and wraps to 0, which connectAnotherDevice reads as nothing left.
		int nextPos = deviceConnectingPos + 1;
		if (deviceConnectingPos >= 0) {
			closeShineProfile();
		}

		if (nextPos >= listAvailableDevices.size()) {
			nextPos = 0;
		}
		return nextPos;
	}
	

	protected void prepareSyncData() {
		// Download firmware anyway
		ShineDeviceWrapper wrapper = getCurrentDeviceWrapper();
		String modelNumber = wrapper.getModelNumber();
		// The latest firmware download starts on every path, with a null handler.
		APIClient.CommonAPI.downloadLatestFirmwareWithHandler(null, modelNumber);
		// Flash devices are activated and their activation state verified before syncing; other
		// devices go straight to setting connection parameters.
		if (getCurrentDeviceWrapper().getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH) {// Activates
																// if
																// Venus
			logSyncMessage(modelNumber + " is Venus, start activating");
			startActivating();
		} else {
			logSyncMessage(modelNumber + " is not Venus, start setting connection params");
			startSettingConnectionParams();
		}
	}

	protected void startActivating() {
		logSyncMessage("Start activating");
		setActiveSessionPhase(SyncPhaseOptions.ACTIVATING);
		startTimeoutTimer();
		shineProvider.startActivating();
	}

	public void startGettingActivationState() {
		setActiveSessionPhase(SyncPhaseOptions.VERIFY_ACTIVATION_STATE);
		startTimeoutTimer();
		shineProvider.startGettingActivationState();
	}

	protected void startOADAfterResettingSN() {
		ShineDeviceWrapper currentWrapper = getCurrentDeviceWrapper();
		// Updates to the latest firmware if it is ready; otherwise reads the configuration so the
		// session can continue without the update.
		if (shouldDoNormalOTA(false, currentWrapper)) {
			logSyncMessage("After resetting sn, ota to "
					+ FirmwareDownloadService.latestFirmware.getVersionNumber());
			startOTAToLatestFirmware();
		} else {
			logSyncMessage("After resetting sn, latest fw is not ready");
			startGettingDeviceConfig(SyncPhaseOptions.GETTING_CONFIG);
		}
	}

	@Override
	protected void startOADToSpecialFirmware() {
		ShineDeviceWrapper currentWrapper = getCurrentDeviceWrapper();
		boolean isFlash = false;
		if (currentWrapper != null && currentWrapper.getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH) {
			isFlash = true;
		}
		// A Flash device skips the special flash and goes straight to getting a serial number.
		if (isFlash) {// For Venus, the current fw version is good enough, so
						// don't have to OAD to an other one
			logSyncMessage("Current device is Flash, don't need a special OTA, start getting new serial number");
			checkAndStartGettingSerialNumber();
		} else {
			String currentFWVersion = null;
			if (currentWrapper != null) {
				currentFWVersion = currentWrapper.getFirmwareRevisionString();
			}
			String specialVersion = DSNFixHelper.getSpecialFirmwareVersion();
			// Flashes the special firmware only when the current version is unknown or differs
			// from it. The session is marked as a double OTA so progress covers both flashes.
			if (StringUtils.isEmpty(currentFWVersion)
					|| !currentFWVersion.equals(specialVersion)) {
				if (FirmwareDownloadService
						.isFirmwareReady(specialVersion)) {
					byte[] FWData = DSNFixHelper.getSpecialFirmwareData();
					if (FWData != null) {
						getActiveSession().setHaveDoubleOTA(true);
						setActiveSessionPhase(SyncPhaseOptions.SPECIAL_OADING);
						startTimeoutTimer();
						startOTAing(FWData);
					} else {
						logSyncMessage("Cannot get special firmware data! Stop session");
						setActiveSessionResult(SyncFailureOptions.OAD_FAILED_FILE_NOT_READY);
						getActiveSession().setOTAFailed(true);
						stopSession(true, false);
					}
				} else {
					logSyncMessage("Fw to reset SN is not ready! Stop session");
					setActiveSessionResult(SyncFailureOptions.OAD_FAILED_FILE_NOT_READY);
					stopSession(true, false);
				}
			} else {
				// The device already runs the special firmware, so its version is saved and the
				// serial-number step begins.
				logSyncMessage(String.format(
						"Current fw revision: %s, don't need a special OTA, start getting new serial number",
						currentFWVersion));
				PedometerService.getInstance().saveFirmwareVersion(
						currentFWVersion);
				checkAndStartGettingSerialNumber();
			}
		}
	}
	

	protected void stopActivating() {
		logSyncMessage("Stop activating");
		shineProvider.stopActivating();
	}

	public void stopGettingActivationState() {
		logSyncMessage("Stop getting activation state");
		shineProvider.stopGettingActivationState();
	}

	@Override
	protected void updateConfiguration(Pedometer pedometer) {
		super.updateConfiguration(pedometer);
	}

	@Override
	protected void validateShineAndConsiderStartOTA() {
        logSyncMessage("Check a special OAD");
		// Both CONTACT_TO_CS and GET_NEW_SN_AND_LINK leave the normal OTA path; every other result
		// falls back to the base behaviour.
		int ret = validateShineDeviceToResetSerialNumber(
				getCurrentDeviceWrapper(), true);
		if (ret == DSNValidateResultOptions.CONTACT_TO_CS || ret == DSNValidateResultOptions.GET_NEW_SN_AND_LINK) {
			if (ret == DSNValidateResultOptions.CONTACT_TO_CS) {
				logSyncMessage("[Link] Show contact to CS dialog");
				contactToCS();
			} else {
				logSyncMessage("[Link] Start otaing to special firmware");
				startOADToSpecialFirmware();
			}
		} else {
			super.validateShineAndConsiderStartOTA();
		}
	}

	/**
	 * Validate a shine device in terms of resetting serial number
	 * @param wrapper
	 * @param logStatus
	 * @return 1: can fix by OAD to reset sn, 2: contact to cs, otherwise: no need to fix
	 */
	protected int validateShineDeviceToResetSerialNumber(
			ShineDeviceWrapper wrapper, boolean logStatus) {
		// Delegates to SerialNumberValidator and returns a DSNValidateResultOptions value. For
		// non-flash devices the result also depends on firmware version, owner, the chosen fix
		// strategy and the special firmware version; for flash devices it depends only on the
		// serial number and duplication.
		String serialNumber = wrapper.getShine().getSerialNumber();
		String currentFWVersion = wrapper.getFirmwareRevisionString();
		boolean isDuplicated = wrapper.isDuplicated();
		boolean hasOwner = wrapper.hasOwner();
		boolean isApplyDSNFixing = DSNFixHelper.shouldApplyResetSNFix();
		boolean isFlash = wrapper.getDeviceType() == EvlariaDeviceOptions.EVLARIA_FLASH;
		if (logStatus) {
			// The latest firmware version is read only for the log line; String.valueOf keeps a
			// null version printable.
			String latestFWVersion = FirmwareDownloadService.latestFirmware.getVersionNumber();
			logSyncMessage(String
					.format("[ShineStatus] current SN:%s, current fw:%s, lastest fw %s, duplicated:%s, hasOwner:%s, enabledDSNFix:%s, isFlash:%s",
							serialNumber, currentFWVersion,
							String.valueOf(latestFWVersion),
							String.valueOf(isDuplicated),
							String.valueOf(hasOwner),
							String.valueOf(isApplyDSNFixing),
							String.valueOf(isFlash)));
		}
		if (!isFlash) {
			String specialVersion = DSNFixHelper.getSpecialFirmwareVersion();
			return SerialNumberValidator.validateShine(serialNumber,
					currentFWVersion, isDuplicated, hasOwner, dsnFixMethod,
					specialVersion);
		} else {
			return SerialNumberValidator.validateFlash(serialNumber,
					isDuplicated);
		}
	}
	

	/**
	 * Starts reading the activation state; handleOnGettingActivationStateSucceeded or
	 * handleOnGettingActivationStateFailed receives the result.
	 */
	protected void verifyActivationState() {
		logSyncMessage("Verify activation state");
		startGettingActivationState();
	}

}
