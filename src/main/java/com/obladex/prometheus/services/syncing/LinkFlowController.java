/*
 * Maps each sync phase of a device link/sync flow to a shineProvider call, and decides which phase
 * comes next after an SDK success, an SDK failure or a timeout. executePhase starts the work for a
 * phase. The three next-phase methods form the transition table that the inherited SyncTimer
 * machinery walks through. On success the table runs IDLE, SCANNING, CONNECTING_DEVICE,
 * PLAYING_ANIMATION, SETTING_CONNECTION_PARAMS, GETTING_ACTIVITY_DATA, then optionally OADING and
 * CONNECTING_DEVICE_AFTER_OADING, then GETTING_CONFIG, SETTING_CONFIG,
 * GETTING_CONFIG_AFTER_SETTING and back to IDLE. Phases that belong to other flows throw
 * UnexpectedStateException in every method.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;
import android.os.Bundle;

import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.prometheus.enums.SyncPhaseOptions;

public class LinkFlowController  extends SyncTimer{               
	
	/**
	 * Returns true once the provider call for a known phase has been started, and false for phase
	 * values outside the switch. It throws for phases this flow never runs. Phases that take input
	 * read it from args in a fixed order, and checkParams is given the expected count before args
	 * are cast.
	 */
	@Override
	public boolean executePhase(int phase, Object... args)
			throws UnexpectedStateException,
			IllegalArgumentException {
		switch (phase) {
		case SyncPhaseOptions.SCANNING:
			shineProvider.startScanning();
			return true;
		// Phase 5 falls through to the throw after the switch and reports an error.
		case SyncPhaseOptions.SERVER_VERIFYING:
			break;
		case SyncPhaseOptions.LOCAL_FINALIZING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE:
			checkParams(2, args);
			return shineProvider.connectProfile((ShineDevice) args[0], (Context) args[1]);
		case SyncPhaseOptions.PLAYING_ANIMATION:
			shineProvider.playAnimation();
			return true;
		case SyncPhaseOptions.SETTING_CONNECTION_PARAMS:
			checkParams(1, args);
			shineProvider.startSettingConnectionParams((ShineConnectionParameters) args[0]);
			return true;
		case SyncPhaseOptions.GETTING_CONFIG:
			// GETTING_CONFIG and GETTING_CONFIG_AFTER_SETTING make the same provider call; only
			// the phase the caller is in decides what the success table does with the result.
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case SyncPhaseOptions.GETTING_ACTIVITY_DATA:
			shineProvider.startSyncing();
			return true;
		case SyncPhaseOptions.SETTING_CONFIG:
			checkParams(1, args);
			shineProvider.startSettingDeviceConfig((ShineConfiguration) args[0]);
			return true;
		case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case SyncPhaseOptions.SPECIAL_OADING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.GETTING_NEW_SERIAL_NUMBER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.INFORMING_TO_SERVER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.OADING:
			checkParams(1, args);
			shineProvider.startOTAing((byte[]) args[0]);
			return true;
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING:
			// Expects the same two arguments as CONNECTING_DEVICE, a ShineDevice then a Context.
			return shineProvider.connectProfile((ShineDevice) args[0], (Context) args[1]);
		default:
			return false;
		}
		// phases that only break out of the switch are not expected to be executed
		throw new UnexpectedStateException();
	}

	/**
	 * nextPhase starts as GETTING_CONFIG, so any case that only breaks falls back to it.
	 * CONNECTING_DEVICE_AFTER_OADING and GETTING_ACTIVITY_DATA without the OTA flag both continue
	 * to GETTING_CONFIG this way, while unknown phases are sent to IDLE.
	 */
	@Override
	public int getNextPhaseWhenReceivingSucceededCallbackFromSDK(
			int phase, Bundle extra) throws UnexpectedStateException {
		int nextPhase = SyncPhaseOptions.GETTING_CONFIG;
		switch (phase) {
		case SyncPhaseOptions.IDLE:
			nextPhase = SyncPhaseOptions.SCANNING;
			break;
		case SyncPhaseOptions.SCANNING:
			nextPhase = SyncPhaseOptions.CONNECTING_DEVICE;
			break;
		case SyncPhaseOptions.SERVER_VERIFYING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.LOCAL_FINALIZING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE:
			nextPhase = SyncPhaseOptions.PLAYING_ANIMATION;
			break;
		case SyncPhaseOptions.PLAYING_ANIMATION:
			nextPhase = SyncPhaseOptions.SETTING_CONNECTION_PARAMS;
			break;
		case SyncPhaseOptions.SETTING_CONNECTION_PARAMS:
			nextPhase = SyncPhaseOptions.GETTING_ACTIVITY_DATA;
			break;
		case SyncPhaseOptions.GETTING_CONFIG:
			nextPhase = SyncPhaseOptions.SETTING_CONFIG;
			break;
		case SyncPhaseOptions.SETTING_CONFIG:
			nextPhase = SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING;
			break;
		case SyncPhaseOptions.GETTING_CONFIG_AFTER_SETTING:
			nextPhase = SyncPhaseOptions.IDLE;
			break;
			
		case SyncPhaseOptions.SPECIAL_OADING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.GETTING_NEW_SERIAL_NUMBER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.INFORMING_TO_SERVER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.GETTING_ACTIVITY_DATA:
			// go to the upgrade phase when the SDK asks for OTA
			if (null != extra && extra.containsKey("shouldOTA")) {
				nextPhase = SyncPhaseOptions.OADING;
			}
			break;
		case SyncPhaseOptions.OADING:
			nextPhase = SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING;
			break;
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_OADING:
			break;
		default:
			nextPhase = SyncPhaseOptions.IDLE;
			break;

		}
		return nextPhase;
	}

	/**
	 * nextPhase starts as IDLE, so SCANNING, CONNECTING_DEVICE, GETTING_ACTIVITY_DATA,
	 * SETTING_CONFIG and the other phases that reach default abort to IDLE. A few steps are
	 * skipped forward instead: a stalled animation still goes on to SETTING_CONNECTION_PARAMS, and
	 * a stalled OADING still goes on to GETTING_CONFIG.
	 */
	@Override
	public int getNextPhaseWhenTimeout(int phase)
			throws UnexpectedStateException {
		int nextPhase = SyncPhaseOptions.IDLE;
		switch (phase) {
		case SyncPhaseOptions.IDLE:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.SERVER_VERIFYING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.LOCAL_FINALIZING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.PLAYING_ANIMATION:
			nextPhase = SyncPhaseOptions.SETTING_CONNECTION_PARAMS;
			break;
		case SyncPhaseOptions.SETTING_CONNECTION_PARAMS:
			nextPhase = SyncPhaseOptions.GETTING_ACTIVITY_DATA;
			break;
		case SyncPhaseOptions.GETTING_CONFIG:
			nextPhase = SyncPhaseOptions.SETTING_CONFIG;
			break;
		case SyncPhaseOptions.SPECIAL_OADING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.GETTING_NEW_SERIAL_NUMBER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.RESETTING_SERIAL_NUMBER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.INFORMING_TO_SERVER:
			throw new UnexpectedStateException();
		case SyncPhaseOptions.OADING:
			nextPhase = SyncPhaseOptions.GETTING_CONFIG;
			break;
		default:
			break;

		}
		return nextPhase;
	}

	/**
	 * A failure callback is handled exactly like a timeout, so the extra bundle is ignored here.
	 */
	@Override
	public int getNextPhaseWhenReceivingFailedCallbackFromSDK(
			int phase, Bundle extra) throws UnexpectedStateException {
		return getNextPhaseWhenTimeout(phase);
	}

}
