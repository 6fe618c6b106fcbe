package com.obladex.prometheus.services.syncing;

import android.content.Context;
import android.os.Bundle;

import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;

/**
 * Phase numbers drive the flow. On success the order is 0, 1, 15, 20, 21, 30, then optionally 42
 * and 43, then 25, 35, 36 and back to 0.
 */
public class SyncFlowController extends SyncTimer {

	@Override
	public boolean executePhase(int phase, Object... params)
			throws UnexpectedStateException, IllegalArgumentException {
		switch (phase) {
		case 1:
			// begin scanning for the device
			shineProvider.startScanning();
			return true;
		case 5:
			break;
		case 10:
			throw new UnexpectedStateException();
		// params must hold the device first and the context second.
		case 15:
			// connect to the found device
			checkParams(2, params);
			return shineProvider.connectProfile((ShineDevice) params[0],
					(Context) params[1]);
		case 20:
			// after profile connected, start playing animation
			shineProvider.playAnimation();
			return true;
		case 21:
			checkParams(1, params);
			shineProvider
					.startSettingConnectionParams((ShineConnectionParameters) params[0]);
			return true;
		case 25:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case 30:
			// start syncing
			shineProvider.startSyncing();
			return true;
		case 35:
			checkParams(1, params);
			shineProvider.startSettingDeviceConfig((ShineConfiguration)params[0]);
			return true;
		case 36:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			throw new UnexpectedStateException();
		case 42:
			// start OTA with the given firmware image
			checkParams(1, params);
			shineProvider.startOTAing((byte[])params[0]);
			return true;
		// Reconnects after OTA and expects the same parameter order as phase 15.
		case 43:
			return shineProvider.connectProfile((ShineDevice) params[0], (Context) params[1]);
		// Unknown phases return false instead of throwing.
		default:
			return false;
		}
		// phase 5 ends here
		throw new UnexpectedStateException();
	}

	@Override
	public int getNextPhaseWhenReceivingSucceededCallbackFromSDK(int phase,
			Bundle bundle) throws UnexpectedStateException {
		switch (phase) {
		case 0:
			return 1;
		case 1:
			return 15;
		case 5:
			throw new UnexpectedStateException();
		case 10:
			throw new UnexpectedStateException();
		case 15:
			return 20;
		case 20:
			return 21;
		case 21:
			return 30;
		case 25:
			return 35;
		case 30:
			// Only the presence of the key matters; its value is never read.
			if (bundle != null && bundle.containsKey("shouldOTA")) {
				return 42;
			}
			return 25;
		case 35:
			return 36;
		case 36:
			return 0;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			throw new UnexpectedStateException();
		case 42:
			return 43;
		case 43:
			return 25;
		default:
			break;
		}
		return 0;
	}

	@Override
	public int getNextPhaseWhenReceivingFailedCallbackFromSDK(int phase,
			Bundle bundle) throws UnexpectedStateException {
		// A failure callback is handled exactly like a timeout.
		return getNextPhaseWhenTimeout(phase);
	}

	@Override
	public int getNextPhaseWhenTimeout(int phase)
			throws UnexpectedStateException {
		// On timeout, phases 20, 21 and 25 skip to the next step and 42 skips to 25. Unlisted
		// phases such as 1, 15, 30, 35, 36 and 43 fall back to 0.
		switch (phase) {
		case 0:
			throw new UnexpectedStateException();
		case 5:
			throw new UnexpectedStateException();
		case 10:
			throw new UnexpectedStateException();
		case 20:
			return 21;
		case 21:
			return 30;
		case 25:
			return 35;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			throw new UnexpectedStateException();
		case 42:
			// OTA did not finish, go on with getting device config
			return 25;
		default:
			break;
		}
		return 0;
	}
}
