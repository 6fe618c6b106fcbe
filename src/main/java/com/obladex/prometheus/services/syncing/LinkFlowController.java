package com.obladex.prometheus.services.syncing;

import android.content.Context;
import android.os.Bundle;

import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;

/**
 * Phase table for linking and syncing. Phases after 36 are OTA (42) and reconnect (43); 37 to 41
 * are never valid here.
 */
public class LinkFlowController  extends SyncTimer{               
	
	@Override
	public boolean executePhase(int phase, Object... args)
			throws UnexpectedStateException,
			IllegalArgumentException {
		switch (phase) {
		case 1:
			shineProvider.startScanning();
			return true;
		// Phase 5 falls through to the throw after the switch and reports an error.
		case 5:
			break;
		case 10:
			throw new UnexpectedStateException();
		case 15:
			checkParams(2, args);
			return shineProvider.connectProfile((ShineDevice) args[0], (Context) args[1]);
		case 20:
			shineProvider.playAnimation();
			return true;
		case 21:
			checkParams(1, args);
			shineProvider.startSettingConnectionParams((ShineConnectionParameters) args[0]);
			return true;
		case 25:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case 30:
			shineProvider.startSyncing();
			return true;
		case 35:
			checkParams(1, args);
			shineProvider.startSettingDeviceConfig((ShineConfiguration) args[0]);
			return true;
		case 36:
			shineProvider.startGettingDeviceConfiguration();
			return true;
		case 37:
			throw new UnexpectedStateException();
		case 38:
			throw new UnexpectedStateException();
		case 39:
			throw new UnexpectedStateException();
		case 40:
			throw new UnexpectedStateException();
		case 41:
			throw new UnexpectedStateException();
		case 42:
			checkParams(1, args);
			shineProvider.startOTAing((byte[]) args[0]);
			return true;
		case 43:
			return shineProvider.connectProfile((ShineDevice) args[0], (Context) args[1]);
		// Any phase not listed is treated as nothing done rather than as an error.
		default:
			return false;
		}
		// phases that only break out of the switch are not expected to be executed
		throw new UnexpectedStateException();
	}

	@Override
	public int getNextPhaseWhenReceivingSucceededCallbackFromSDK(
			int phase, Bundle extra) throws UnexpectedStateException {
		// Phase 30 without "shouldOTA", and phase 43, keep this 25, so both go on to reading the
		// device config.
		int nextPhase = 25;
		// Success chain: 0→1→15→20→21→30→25→35→36→0; with OTA, 30→42→43→25.
		switch (phase) {
		case 0:
			nextPhase = 1;
			break;
		case 1:
			nextPhase = 15;
			break;
		case 5:
			throw new UnexpectedStateException();
		case 10:
			throw new UnexpectedStateException();
		case 15:
			nextPhase = 20;
			break;
		case 20:
			nextPhase = 21;
			break;
		case 21:
			nextPhase = 30;
			break;
		case 25:
			nextPhase = 35;
			break;
		case 35:
			nextPhase = 36;
			break;
		case 36:
			nextPhase = 0;
			break;
			
		case 37:
			throw new UnexpectedStateException();
		case 38:
			throw new UnexpectedStateException();
		case 39:
			throw new UnexpectedStateException();
		case 40:
			throw new UnexpectedStateException();
		case 41:
			throw new UnexpectedStateException();
		case 30:
			// go to the upgrade phase when the SDK asks for OTA
			if (null != extra && extra.containsKey("shouldOTA")) {
				nextPhase = 42;
			}
			break;
		case 42:
			nextPhase = 43;
			break;
		case 43:
			break;
		default:
			nextPhase = 0;
			break;

		}
		return nextPhase;
	}

	@Override
	public int getNextPhaseWhenTimeout(int phase)
			throws UnexpectedStateException {
		// Phases not listed (1, 15, 30, 35, 36, 43) end at 0. 20, 21 and 25 still move on without
		// an answer, and OTA (42) resumes at config reading.
		int nextPhase = 0;
		switch (phase) {
		case 0:
			throw new UnexpectedStateException();
		case 5:
			throw new UnexpectedStateException();
		case 10:
			throw new UnexpectedStateException();
		case 20:
			nextPhase = 21;
			break;
		case 21:
			nextPhase = 30;
			break;
		case 25:
			nextPhase = 35;
			break;
		case 37:
			throw new UnexpectedStateException();
		case 38:
			throw new UnexpectedStateException();
		case 39:
			throw new UnexpectedStateException();
		case 40:
			throw new UnexpectedStateException();
		case 41:
			throw new UnexpectedStateException();
		case 42:
			nextPhase = 25;
			break;
		default:
			break;

		}
		return nextPhase;
	}

	/**
	 * A failed callback moves through the same table as a timeout.
	 */
	@Override
	public int getNextPhaseWhenReceivingFailedCallbackFromSDK(
			int phase, Bundle extra) throws UnexpectedStateException {
		return getNextPhaseWhenTimeout(phase);
	}

}
