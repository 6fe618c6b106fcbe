/*
 * Runs a fixed sequence of sync phases against the inherited shineProvider. executePhase starts
 * the device work for one phase, casting its varargs to the types that phase needs. The next-phase
 * methods then choose where to go when that work succeeds, fails or times out. On success the path
 * is SCANNING, CONNECTING_DEVICE, PLAYING_ANIMATION, SETTING_CONNECTION_PARAMS,
 * GETTING_ACTIVITY_DATA, optionally OADING and CONNECTING_DEVICE_AFTER_OADING, then
 * GETTING_CONFIG, SETTING_CONFIG, GETTING_CONFIG_AFTER_SETTING and back to IDLE. The server,
 * finalizing, special OTA and serial-number phases throw UnexpectedStateException in every method.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;
import android.os.Bundle;

import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.prometheus.enums.SyncPhaseOptions;

public class SyncFlowController extends SyncTimer {

	/**
	 * Returns true after handing the phase's operation to shineProvider, or the connect result for
	 * CONNECTING_DEVICE; unknown phases return false. params must hold, in order, the values each
	 * phase reads: CONNECTING_DEVICE needs a ShineDevice, then a Context.
	 */
	@Override
	public boolean executePhase(int phase, Object... params)
			throws UnexpectedStateException, IllegalArgumentException {
		switch (phase) {
		case SyncPhaseOptions.SCANNING:
			// begin scanning for the device
			shineProvider.startScanning();
			return true;
		case SyncPhaseOptions.SERVER_VERIFYING:
			// Leaves the switch and reaches the throw after it.
			break;
		case SyncPhaseOptions.LOCAL_FINALIZING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE:
			// connect to the found device
			checkParams(2, params);
			return shineProvider.connectProfile((ShineDevice) params[0],
					(Context) params[1]);
		case SyncPhaseOptions.PLAYING_ANIMATION:
			// after profile connected, start playing animation
			shineProvider.playAnimation();
			return true;
		case SyncPhaseOptions.SETTING_CONNECTION_PARAMS:
			checkParams(1, params);
			shineProvider
					.startSettingConnectionParams((ShineConnectionParameters) params[0]);
			return true;
		case SyncPhaseOptions.GETTING_CONFIG:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case SyncPhaseOptions.GETTING_ACTIVITY_DATA:
			// start syncing
			shineProvider.startSyncing();
			return true;
		case SyncPhaseOptions.SETTING_CONFIG:
			checkParams(1, params);
			shineProvider.startSettingDeviceConfig((ShineConfiguration)params[0]);
			return true;
		case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case SyncPhaseOptions.SPECIAL_OADING:
		case SyncPhaseOptions.GETTING_NEW_SERIAL_NUMBER:
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
		case SyncPhaseOptions.INFORMING_TO_SERVER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.OADING:
			// start OTA with the given firmware image
			checkParams(1, params);
			shineProvider.startOTAing((byte[])params[0]);
			return true;
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING:
			// Reads the same two params as CONNECTING_DEVICE: a ShineDevice, then a Context.
			return shineProvider.connectProfile((ShineDevice) params[0], (Context) params[1]);
		default:
			return false;
		}
		// phase 5 ends here
		throw new UnexpectedStateException();
	}

	/**
	 * Maps a finished phase to the next one; any phase not listed falls through to IDLE.
	 */
	@Override
	public int getNextPhaseWhenReceivingSucceededCallbackFromSDK(int phase,
			Bundle bundle) throws UnexpectedStateException {
		switch (phase) {
		case SyncPhaseOptions.IDLE:
			return SyncPhaseOptions.SCANNING;
		case SyncPhaseOptions.SCANNING:
			return SyncPhaseOptions.CONNECTING_DEVICE;
		case SyncPhaseOptions.SERVER_VERIFYING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.LOCAL_FINALIZING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE:
			return SyncPhaseOptions.PLAYING_ANIMATION;
		case SyncPhaseOptions.PLAYING_ANIMATION:
			return SyncPhaseOptions.SETTING_CONNECTION_PARAMS;
		case SyncPhaseOptions.SETTING_CONNECTION_PARAMS:
			return SyncPhaseOptions.GETTING_ACTIVITY_DATA;
		case SyncPhaseOptions.GETTING_CONFIG:
			return SyncPhaseOptions.SETTING_CONFIG;
		case SyncPhaseOptions.GETTING_ACTIVITY_DATA:
			// Only the presence of the shouldOTA key matters, not its value: with it the sync goes
			// to OADING, otherwise straight to GETTING_CONFIG.
			if (bundle != null && bundle.containsKey("shouldOTA")) {
				return SyncPhaseOptions.OADING;
			}
			return SyncPhaseOptions.GETTING_CONFIG;
		case SyncPhaseOptions.SETTING_CONFIG:
			return SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING;
		case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING:
			return SyncPhaseOptions.IDLE;
		case SyncPhaseOptions.SPECIAL_OADING:
		case SyncPhaseOptions.GETTING_NEW_SERIAL_NUMBER:
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
		case SyncPhaseOptions.INFORMING_TO_SERVER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.OADING:
			return SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING;
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING:
			// After reconnecting from an OTA, the flow rejoins the normal path at GETTING_CONFIG.
			return SyncPhaseOptions.GETTING_CONFIG;
		default:
			break;
		}
		return SyncPhaseOptions.IDLE;
	}

	/**
	 * Failures are routed exactly like timeouts, and the bundle is ignored.
	 */
	@Override
	public int getNextPhaseWhenReceivingFailedCallbackFromSDK(int phase,
			Bundle bundle) throws UnexpectedStateException {
		return getNextPhaseWhenTimeout(phase);
	}

	/**
	 * PLAYING_ANIMATION and SETTING_CONNECTION_PARAMS advance as they do on success, and
	 * GETTING_CONFIG moves on to SETTING_CONFIG. Any phase not listed, such as SCANNING,
	 * CONNECTING_DEVICE or GETTING_ACTIVITY_DATA, ends in IDLE.
	 */
	@Override
	public int getNextPhaseWhenTimeout(int phase)
			throws UnexpectedStateException {
		switch (phase) {
		case SyncPhaseOptions.IDLE:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.SERVER_VERIFYING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.LOCAL_FINALIZING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.PLAYING_ANIMATION:
			return SyncPhaseOptions.SETTING_CONNECTION_PARAMS;
		case SyncPhaseOptions.SETTING_CONNECTION_PARAMS:
			return SyncPhaseOptions.GETTING_ACTIVITY_DATA;
		case SyncPhaseOptions.GETTING_CONFIG:
			return SyncPhaseOptions.SETTING_CONFIG;
		case SyncPhaseOptions.SPECIAL_OADING:
		case SyncPhaseOptions.GETTING_NEW_SERIAL_NUMBER:
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
		case SyncPhaseOptions.INFORMING_TO_SERVER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.OADING:
			// OTA did not finish, go on with getting device config
			return SyncPhaseOptions.GETTING_CONFIG;
		default:
			break;
		}
		return SyncPhaseOptions.IDLE;
	}
}
