/*
 * Runs device management for one shared instance: unlinking a device, switching the current
 * pedometer, manual syncs, the show-my-device animation and bookmark state, plus static helpers
 * that map event types, battery levels and serial numbers to strings and drawables. User actions
 * open dialogs built with a DIALOG_TAG_* value, and onClick routes the pressed button by that tag
 * to a server request or a sync session. Server replies come back through the RequestListener
 * fields, and sync progress comes back as messages on updateUIHandler, which getSyncService
 * attaches to the communicator on every call. Both paths end in notifyDeviceChange, which passes a
 * DEVICE_CHANGE_* code to each registered listener. Callers must call getInstance with an Activity
 * and, for actions on a device, setCurrentPedometer first, because many methods cast context to
 * Activity and use currentPedometer without a null check.
 */
package com.obladex.prometheus.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.ShineSettingStatus;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.event.EnablePullToSyncEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.StopRippleEvent;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.UnlinkRequestX;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.services.syncing.LinkingSyncingEvent;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.story.event.SyncDataFinishedEvent;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Implements the dialog delegate so that every ShineDialogBuilder dialog built here, with
 * setDelegate(this), reports its button press to onClick.
 */
public class DeviceUtils implements ShineDialogBuilder.OnClickOnShineDialog {
	public static final String TAG = "DeviceUtils";
	public static final String DEVICE_TYPE = "DEVICE_TYPE";

	public static final String TAGGING_TYPE = "TAGGING_TYPE";

	/**
	 * Codes passed to OnDeviceChangeListener.onDeviceChange; listeners tell events apart by these
	 * values, so the values 0 to 7 must stay distinct.
	 */
	public static final int DEVICE_CHANGE_UNLINK_CURRENT_DEVICE = 0;
	public static final int DEVICE_CHANGE_SWITCHED_DEVICE = 1;
	public static final int DEVICE_CHANGE_MANUAL_SYNC = 2;

	public static final int DEVICE_CHANGE_NETWORK_ERROR = 3;
	public static final int DEVICE_CHANGE_SYNCING = 4;

	public static final int DEVICE_CHANGE_SYNC_FAILURE = 5;

	public static final int DEVICE_CHANGE_OTA_START = 6;
	public static final int DEVICE_CHANGE_OTA_END = 7;

	/**
	 * Each dialog is created with one of these tags, and onClick switches on the tag to decide
	 * what a button press does, so the values must stay distinct.
	 */
	private static final int DIALOG_TAG_UNLINK = 1;
	private static final int DIALOG_TAG_USE_AS_CURRENT = 2;
	private static final int DIALOG_TAG_SYNC_FIALED = 3;
	private static final int DIALOG_TAG_IMCOMPATIBALE = 4;
	private static final int DIALOG_TAG_PLAY_ANIMATION = 5;
	private static final int DIALOG_TAG_NETWORK_ERROR = 6;
	private static final int DIALOG_TAG_IGNORE_CURRENT_DEVICE_DATA = 7;
	private static final int DIALOG_TAG_IGNORE_TAGIN = 8;

	/**
	 * Single shared instance created lazily in getInstance; its context field is replaced on each
	 * getInstance call.
	 */
	private static DeviceUtils deviceHelper;
	/**
	 * The device that unlink, switch confirmation, the animation and bookmark methods act on; it
	 * is set only through setCurrentPedometer.
	 */
	private Pedometer currentPedometer;

	private Context context;
	/**
	 * Holds the most recent dialog. Most show methods skip building a new dialog while this one is
	 * showing, and onClick dismisses it before acting.
	 */
	private AlertDialogWrapper alertDialog;
	/**
	 * Target device stored by startSwitchDevice and read later by useThisDevice once the user
	 * confirms, so the switch uses the device chosen before the dialog opened.
	 */
	private Pedometer switchTo;

	/**
	 * Listeners are only ever added, so on this shared instance they build up across callers; one
	 * registered twice is called twice per notification.
	 */
	private List<OnDeviceChangeListener> listeners = new ArrayList<DeviceUtils.OnDeviceChangeListener>();

	/**
	 * Handles the server reply to unlinkDevice; the progress dialog is dismissed first on both the
	 * error path and the success path.
	 */
	private RequestListener<UnlinkRequestX> unlinkListener = new RequestListener<UnlinkRequestX>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(TAG, error.toString());
			hideDialog();
			DialogUtils.alertUnexpectedError(context);
		}

		@Override
		public void onResponse(UnlinkRequestX request) {
			hideDialog();
			int result = request.returnRespResult();
			// Both 1000 and 1001 count as success; any other code shows the generic error and
			// leaves the local pedometer in place.
			if (result == 1000 || result == 1001) {
				// Read once before deletion, so the same answer decides both the device-type reset
				// before deleting and the connection teardown after listeners are notified.
				boolean wasCurrent = currentPedometer.isRealAndCurrent();
				if (wasCurrent) {
					DeviceManager.getDefault().setCurrentDevice(EvlariaDeviceOptions.UN_KNOWN);
				}

				PedometerService.getInstance().deletePedometer(currentPedometer);

				notifyDeviceChange(DEVICE_CHANGE_UNLINK_CURRENT_DEVICE);

				// Only unlinking the current device tears down the connection state: the Spotify
				// helper and the notification are cleared, the long connection is stopped only
				// when a communicator exists and the connection is running, and then the
				// communicator is reset.
				if (wasCurrent) {
					SpotifyIntegrationHelper.getInstance().onDestory();
					LongConnectionHelper.getInstance().cancelNotification();
					if (SyncShineCommunicator.getInstance() != null && LongConnectionHelper.isLongConnectionRunning()) {
						SyncShineCommunicator.getInstance().stopLongConnection();
					}
					SyncShineCommunicator.reset();
				}
			} else {
				DialogUtils.alertUnexpectedError(context);
			}
		}
	};

	/**
	 * Used by startSwitchDevice when there is no real current device, so no data has to be carried
	 * over. Success needs result code 1000; the new device is marked current and saved locally
	 * before its fields are pushed to the server.
	 */
	private RequestListener<DevicesRequest> changeCurrentDeviceListener = new RequestListener<DevicesRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			DialogUtils.dismissProgress((Activity) context);
			DialogUtils.alertUnexpectedError((Activity) context);
		}

		@Override
		public void onResponse(DevicesRequest request) {
			DialogUtils.dismissProgress((Activity) context);

			Pedometer missingPedometer = request.newDevice;
			int resultCode = request.returnRespResult();
			if (resultCode != 1000) {
				DialogUtils.alertUnexpectedError((Activity) context);
			} else {
				missingPedometer.setCurrent(true);
				PedometerService.getInstance().saveOrUpdate(missingPedometer);
				Map<String, Object> updateKVs = new LinkedHashMap<String, Object>();
				updateKVs.put("serverId", missingPedometer.getServerId());
				updateKVs.put("lastSyncedTime", missingPedometer.getLastSyncedTime());
				updateKVs.put("lastSuccessfulSyncedTime", missingPedometer.getLastSyncedTime());
				updateKVs.put("updatedAt", missingPedometer.getUpdatedAt());
				// The push result is ignored, so a failed update leaves only the local save in
				// place.
				PedometerService.getInstance().putChangedValueToServer(new RequestListener<PedometerRequest>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(PedometerRequest request) {
					}
				}, updateKVs);

				notifyDeviceChange(DEVICE_CHANGE_SWITCHED_DEVICE);
			}
		}
	};

	/**
	 * Used after the user agrees to ignore the current device's data. Unlike
	 * changeCurrentDeviceListener, success here is judged by HTTP status 200 rather than by the
	 * response result code.
	 */
	private RequestListener<DevicesRequest> switchCurrentDeviceListener = new RequestListener<DevicesRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			DialogUtils.dismissProgress((Activity) context);
			DialogUtils.alertUnexpectedError(context);
		}

		@Override
		public void onResponse(DevicesRequest request) {
			DialogUtils.dismissProgress((Activity) context);

			Pedometer missingPedometer = request.newDevice;
			int statusCode = request.getStatusCode();
			if (statusCode != 200) {
				DialogUtils.alertUnexpectedError(context);
			} else {
				missingPedometer.setCurrent(true);
				Pedometer oldPedomter = PedometerService.getInstance().getCurrentPedometer();
				// A real current device is kept but un-marked, and its sync times move to the new
				// device so that sync history continues. Otherwise the old placeholder is deleted
				// and the new device gets the present time in seconds as both its last sync and
				// its last successful sync.
				if (oldPedomter.isRealAndCurrent()) {
					oldPedomter.setCurrent(false);
					PedometerService.getInstance().saveOrUpdate(oldPedomter);
					missingPedometer.setLastSuccessfulSyncedTime(oldPedomter.getLastSuccessfulSyncedTime());
					missingPedometer.setLastSyncedTime(oldPedomter.getLastSyncedTime());
				} else {
					PedometerService.getInstance().deletePedometer(oldPedomter);
					missingPedometer.setLastSuccessfulSyncedTime(DateUtil.getCurrentTimeInSeconds());
					missingPedometer.setLastSyncedTime(missingPedometer.getLastSuccessfulSyncedTime());
				}

				// Saved only after the times are set, so the local copy and the values pushed just
				// below match.
				PedometerService.getInstance().saveOrUpdate(missingPedometer);
				Map<String, Object> updateKVs = new LinkedHashMap<String, Object>();
				updateKVs.put("serverId", missingPedometer.getServerId());
				updateKVs.put("lastSyncedTime", missingPedometer.getLastSyncedTime());
				updateKVs.put("lastSuccessfulSyncedTime", missingPedometer.getLastSuccessfulSyncedTime());
				updateKVs.put("updatedAt", missingPedometer.getUpdatedAt());
				PedometerService.getInstance().putChangedValueToServer(nullPedometerRequestListener, updateKVs);

				notifyDeviceChange(DEVICE_CHANGE_SWITCHED_DEVICE);
			}
		}
	};

	/**
	 * Shared listener for server pushes whose outcome is not acted on; the local save has already
	 * happened.
	 */
	private RequestListener<PedometerRequest> nullPedometerRequestListener = new RequestListener<PedometerRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(PedometerRequest request) {
		}
	};

	/**
	 * Latest sync-session snapshot, rebuilt from each what==1 message. updateUI,
	 * showDialogToGetUserInput and the ignore-current-device click read it, and it stays null
	 * until the first such message arrives.
	 */
	private LinkingSyncingEvent currentSessionEvent;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
	 * messages from the communicator run on that thread. what 1 carries session state, 4 signals
	 * that sync data is finished, 2 asks for user input, and 5 and 6 bracket OTA. Any other value
	 * is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler updateUIHandler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				currentSessionEvent = new LinkingSyncingEvent(bundle);
				updateUI();
			} else if (msg.what == 4) {
				Log.d(TAG, "handle on sync data finished");
				// The reload runs on the thread-pool executor, so it is not queued behind other
				// AsyncTasks on the default serial executor.
				new RefreshDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (msg.what == 2) {
				showDialogToGetUserInput();
			} else if (msg.what == 5) {
				notifyDeviceChange(DEVICE_CHANGE_OTA_START);
			} else if (msg.what == 6) {
				notifyDeviceChange(DEVICE_CHANGE_OTA_END);
			}
		}
	};

	public DeviceUtils() {
	}

	/**
	 * Returns true only when the phone has BLE and OS support (or the user earlier chose sync
	 * anyway), the network check passes, no session is active and Bluetooth is ready. The
	 * conditions are evaluated left to right with short-circuiting, so a failed network check
	 * means isBluetoothReady is never called and no enable prompt appears. The incompatible dialog
	 * also returns false; choosing sync anyway there stores the preference, so the next call gets
	 * past the first gate.
	 */
	private boolean checkingBeforeSync() {
		boolean hasNecessaryFeature = VersionCheckService.hasBTLEAndOSSupport(context);
		boolean syncAnyway = SharedPreferencesUtils.sharedInstance().getBoolean("shared_ref",
				"pref_sync_anyway", false);
		if (!hasNecessaryFeature && !syncAnyway) {
			showIncompatibleDialog();
		} else {
			if (PrometheusUtils.networkCheckForSyncing(context) && getSyncService().isActiveSessionOver()
					&& isBluetoothReady()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * fill empty alias simply if user didn't do that so far
	 */
	public static void fillEmptyDeviceAlias(List<Pedometer> serverPedometers, List<Pedometer> localPedometers) {
		// Counters start at -1 so that the first device of a type found with an alias brings its
		// count to 0.
		int shineCount = -1, flashCount = -1, pebbleCount = -1;
		List<Pedometer> aggregatePedometers = new ArrayList<Pedometer>();
		aggregatePedometers.addAll(serverPedometers);
		// The two lists are concatenated without removing duplicates, so a device present in both
		// is counted and visited twice.
		aggregatePedometers.addAll(localPedometers);
		// The first pass counts the existing aliases per type. For example, two Shines named on
		// the server leave shineCount at 1, so the next unnamed Shine gets ++shineCount = 2 and
		// the alias "Name's Shine(2)". With no named Shines, the first unnamed one gets 0 and no
		// suffix, and the second gets "(1)". Types other than Shine, Flash and Pebble are skipped
		// in both passes.
		for (Pedometer pedometer : aggregatePedometers) {
			Log.d(TAG, "exist pedometer alias " + pedometer.getDeviceAlias());
			if (StringUtils.isNotBlank(pedometer.getDeviceAlias())) {
				int deviceType = DeviceManager.getCurrentDeviceType(pedometer);
				if (deviceType == EvlariaDeviceOptions.EVLARIA_SHINE) {
					shineCount++;
				} else if (deviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
					flashCount++;
				} else if (deviceType == EvlariaDeviceOptions.PEBBLE) {
					pebbleCount++;
				}
			}
		}
		for (Pedometer pedometer : aggregatePedometers) {
			if (StringUtils.isBlank(pedometer.getDeviceAlias())) {
				int deviceType = DeviceManager.getCurrentDeviceType(pedometer);
				if (deviceType == EvlariaDeviceOptions.EVLARIA_SHINE) {
					createDefaultAlias(pedometer, ++shineCount);
				} else if (deviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
					createDefaultAlias(pedometer, ++flashCount);
				} else if (deviceType == EvlariaDeviceOptions.PEBBLE) {
					createDefaultAlias(pedometer, ++pebbleCount);
				}
			}
		}
	}

	/**
	 * Builds "profile's type" for count 0 and "profile's type(count)" otherwise, falling back to
	 * the phone model when the profile name is blank. It then saves the alias locally and pushes
	 * it together with serverId and updatedAt.
	 */
	private static String createDefaultAlias(Pedometer pedometer, int count) {
		String currentProfileName = ProfileService.getInstance().getCurrentProfile().getName();
		if (StringUtils.isBlank(currentProfileName)) {
			currentProfileName = VersionCheckService.PHONE_MODEL;
		}
		String defaultName;
		String deviceTypeName = DeviceManager.getCurrentDeviceTypeString(pedometer);
		if (count == 0) {
			defaultName = String.format("%s's %s", currentProfileName, deviceTypeName);
		} else {
			defaultName = String.format("%s's %s(%d)", currentProfileName, deviceTypeName, count);
		}
		pedometer.setDeviceAlias(defaultName);
		Map<String, Object> updateKVs = new HashMap<String, Object>();
		updateKVs.put("serverId", pedometer.getServerId());
		updateKVs.put("updatedAt", pedometer.getUpdatedAt());
		updateKVs.put("deviceAlias", defaultName);
		// The alias is saved locally before the server update. A failed push leaves only the local
		// alias; an accepted one brings the server's updatedAt, which the next push must carry.
		PedometerService.getInstance().saveOrUpdate(pedometer);
		PedometerService.getInstance().putChangedValueToServer(new RequestListener<PedometerRequest>() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(PedometerRequest request) {
				if (request.requestIsOK()) {
					pedometer.setUpdatedAt(request.pedometer.getUpdatedAt());
					PedometerService.getInstance().saveOrUpdate(pedometer);
				}
			}
		}, updateKVs);
		return defaultName;
	}

	/**
	 * Built on the first call from the Context passed at that time and reused afterwards, so
	 * strings already resolved are not reloaded. The order must match getActivityTagIndex and
	 * getEventTypeFromRadioIndex.
	 */
	protected static String[] activityRadioTitlesWithSleeping = null;
	protected static String[] activityRadioTitlesWithoutSleeping = null;

	public static String[] getActivityRadioTitles(Context ctx, boolean ignoreSleep) {
		if (ignoreSleep) {
			if (activityRadioTitlesWithoutSleeping == null) {
				activityRadioTitlesWithoutSleeping = new String[] { ctx.getString(R.string.cycling),
						ctx.getString(R.string.swimming), ctx.getString(R.string.tennis),
						ctx.getString(R.string.basketball), ctx.getString(R.string.soccer) };
			}
			return activityRadioTitlesWithoutSleeping;
		} else {
			if (activityRadioTitlesWithSleeping == null) {
				activityRadioTitlesWithSleeping = new String[] { ctx.getString(R.string.history_sleep),
						ctx.getString(R.string.cycling), ctx.getString(R.string.swimming),
						ctx.getString(R.string.tennis), ctx.getString(R.string.basketball),
						ctx.getString(R.string.soccer) };
			}
			return activityRadioTitlesWithSleeping;
		}
	}

	/**
	 * Maps an event type to a radio index in the with-sleep list: 100 goes to 0 (sleep), 2 to 1, 3
	 * to 2, 5 to 3, 6 to 4, and any unlisted type, such as 7, to 5. Types 0, 1 and 4 give -1,
	 * meaning no radio is selected.
	 */
	public static int getActivityTagIndex(int shineEventType, boolean ignoreSleep) {
		int tagIndex = -1;
		switch (shineEventType) {
		case 100:
			tagIndex = 0;
			break;
		case 2:
			tagIndex = 1;
			break;
		case 3:
			tagIndex = 2;
			break;
		case 5:
			tagIndex = 3;
			break;
		case 6:
			tagIndex = 4;
			break;
		case 0:
		case 1:
		case 4:
			tagIndex = -1;
			break;
		default:
			tagIndex = 5;
			break;
		}
		// The without-sleep list lacks the sleep entry, so every index above 0 moves down by one.
		// For example, type 3 gives 2, then 1, which is swimming in that list.
		if (ignoreSleep && tagIndex > 0) {
			tagIndex -= 1;
		}
		return tagIndex;
	}

	/**
	 * Running, cycling, swimming, tennis, basketball and soccer have their own images; every other
	 * type, including 100, falls back to the walking image.
	 */
	public static int getActivityTaggingImagebyType(int shineType) {
		int imageId;
		switch (shineType) {
		case 1:
			imageId = R.drawable.shine_tagging_running;
			break;
		case 2:
			imageId = R.drawable.shine_tagging_cycling;
			break;
		case 3:
			imageId = R.drawable.shine_tagging_swimming;
			break;
		case 5:
			imageId = R.drawable.shine_tagging_tennis;
			break;
		case 6:
			imageId = R.drawable.shine_tagging_basketball;
			break;
		case 7:
			imageId = R.drawable.shine_tagging_soccer;
			break;
		default:
			imageId = R.drawable.shine_tagging_walking;
			break;
		}
		return imageId;
	}

	/**
	 * A non-blank alias is returned unchanged. Otherwise this builds "profile's type" with no
	 * count suffix and no phone-model fallback, saves it, and pushes it while ignoring the reply;
	 * two unnamed devices of the same type can therefore end up with the same alias.
	 */
	public static String getDeviceAlias(Pedometer pedometer, PedometerService pedometerService) {
		if (StringUtils.isNotBlank(pedometer.getDeviceAlias())) {
			return pedometer.getDeviceAlias();
		} else {
			final String defaultDeviceAlias = String.format("%s's %s", ProfileService.getInstance()
					.getCurrentProfile().getName(), DeviceManager.getCurrentDeviceTypeString(pedometer));
			pedometer.setDeviceAlias(defaultDeviceAlias);
			Map<String, Object> kvs = new HashMap<String, Object>();
			kvs.put("serverId", pedometer.getServerId());
			kvs.put("updatedAt", pedometer.getUpdatedAt());
			kvs.put("deviceAlias", defaultDeviceAlias);
			pedometerService.saveOrUpdate(pedometer);
			pedometerService.putChangedValueToServer(new RequestListener<PedometerRequest>() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}

				@Override
				public void onResponse(PedometerRequest request) {
				}
			}, kvs);
			return defaultDeviceAlias;
		}
	}

	/**
	 * -1 gives the literal "Unknown". Otherwise the bands are ≤20, 21–45, 46–70 and 71–100,
	 * checked in that order, so any other negative value falls in the lowest band. For example, 50
	 * gives the medium text. A value above 100 leaves the empty string, which is then formatted
	 * into the battery template.
	 */
	public static String getDeviceBattery(Context context, int batteryLevel) {
		String battery = "";
		if (batteryLevel == -1) {
			battery = "Unknown";
		} else if (batteryLevel <= 20) {
			battery = context.getString(R.string.battery_little);
		} else if (batteryLevel <= 45) {
			battery = context.getString(R.string.battery_low);
		} else if (batteryLevel <= 70) {
			battery = context.getString(R.string.battery_medium);
		} else if (batteryLevel <= 100) {
			battery = context.getString(R.string.battery_high);
		}
		battery = String.format(context.getString(R.string.battery), battery);
		return battery;
	}

	/**
	 * Uses the same 20/45/70 thresholds as the text. -1 and every value above 70, including
	 * anything over 100, show the high image.
	 */
	public static int getDeviceBatteryImage(int batteryLevel) {
		int imageId;
		if (batteryLevel == -1) {
			imageId = R.drawable.ic_battery_high;
		} else if (batteryLevel <= 20) {
			imageId = R.drawable.ic_battery_change_battery;
		} else if (batteryLevel <= 45) {
			imageId = R.drawable.ic_battery_low;
		} else if (batteryLevel <= 70) {
			imageId = R.drawable.ic_battery_medium;
		} else {
			imageId = R.drawable.ic_battery_high;
		}
		return imageId;
	}

    /**
     * Same scheme with quarter thresholds: for example, 60 is above 50 and at most 75, so it gives
     * the medium image. -1 shows the full image.
     */
    public static int getDeviceBatteryImageX(int batteryLevel) {
        int imageId;
        if (batteryLevel == -1) {
            imageId = R.drawable.ic_battery_full_x;
        } else if (batteryLevel <= 25) {
            imageId = R.drawable.ic_battery_low_x;
        } else if (batteryLevel <= 50) {
            imageId = R.drawable.ic_battery_half_x;
        } else if (batteryLevel <= 75) {
            imageId = R.drawable.ic_battery_medium_x;
        } else {
            imageId = R.drawable.ic_battery_full_x;
        }
        return imageId;
    }

	/**
	 * The colour is read from the fourth character of the serial (index 3). A non-blank serial
	 * shorter than four characters makes charAt throw StringIndexOutOfBoundsException. A blank
	 * serial or an unknown letter gets the type's default image, and a type other than Shine,
	 * Flash or Pebble returns 0.
	 */
	public static int getDeviceImageIdBySerialNumber(Pedometer pedometer) {
		int imageId = 0;
		String deviceType = DeviceManager.getCurrentDeviceTypeString(pedometer);
		if (deviceType.equals("Shine")) {
			String serialNumber = pedometer.getSerialNumberString();
			if (StringUtils.isBlank(serialNumber)) {
				imageId = R.drawable.device_shine_gray;
			} else {
				switch (serialNumber.charAt(3)) {
				case 'A':
					imageId = R.drawable.device_shine_gray;
					break;
				case 'B':
					imageId = R.drawable.device_shine_jet;
					break;
				case 'F':
					imageId = R.drawable.device_shine_cokered;
					break;
				case 'G':
					imageId = R.drawable.device_shine_topaz;
					break;
				case 'H':
					imageId = R.drawable.device_shine_champagne;
					break;
				case 'J':
					imageId = R.drawable.device_shine_storm;
					break;
				case 'K':
					imageId = R.drawable.device_shine_coral;
					break;
				case 'L':
					imageId = R.drawable.device_shine_seaglass;
					break;
				case 'M':
					imageId = R.drawable.device_shine_wine;
					break;
				default:
					imageId = R.drawable.device_shine_gray;
					break;
				}
			}
		} else if (deviceType.equals("Flash")) {
			String serialNumber = pedometer.getSerialNumberString();
			if (StringUtils.isBlank(serialNumber)) {
				imageId = R.drawable.device_flash_onyx;
			} else {
				switch (serialNumber.charAt(3)) {
				case 'A':
					imageId = R.drawable.device_flash_onyx;
					break;
				case 'B':
					imageId = R.drawable.device_flash_frost;
					break;
				case 'C':
					imageId = R.drawable.device_flash_codered;
					break;
				case 'D':
					imageId = R.drawable.device_flash_reef;
					break;
				case 'E':
					imageId = R.drawable.device_flash_fuchsia;
					break;
				case 'F':
					imageId = R.drawable.device_flash_zest;
					break;
				case 'G':
					imageId = R.drawable.device_flash_wave;
					break;
				default:
					imageId = R.drawable.device_flash_onyx;
					break;
				}
			}
		} else if (deviceType.equals("Pebble")) {
			imageId = R.drawable.device_pebble;
		}
		return imageId;
	}

	/**
	 * Uses the same serial-letter scheme as getDeviceImageIdBySerialNumber, but returns cover
	 * backgrounds. Pebble gets the generic profile background, and unknown types return 0.
	 */
	public static int getDeviceProfileBackgroundImageId(Pedometer pedometer) {
		int imageId = 0;
		String deviceType = DeviceManager.getCurrentDeviceTypeString(pedometer);
		if (deviceType.equals("Shine")) {
			String serialNumber = pedometer.getSerialNumberString();
			if (StringUtils.isBlank(serialNumber)) {
				imageId = R.drawable.cover_shine_gray;
			} else {
				switch (serialNumber.charAt(3)) {
				case 'A':
					imageId = R.drawable.cover_shine_gray;
					break;
				case 'B':
					imageId = R.drawable.cover_shine_jet;
					break;
				case 'F':
					imageId = R.drawable.cover_shine_red;
					break;
				case 'G':
					imageId = R.drawable.cover_shine_topaz;
					break;
				case 'H':
					imageId = R.drawable.cover_shine_champagne;
					break;
				case 'J':
					imageId = R.drawable.cover_shine_storm;
					break;
				case 'K':
					imageId = R.drawable.cover_shine_coral;
					break;
				case 'L':
					imageId = R.drawable.cover_shine_seaglass;
					break;
				case 'M':
					imageId = R.drawable.cover_shine_wine;
					break;
				default:
					imageId = R.drawable.cover_shine_gray;
					break;
				}
			}
		} else if (deviceType.equals("Flash")) {
			String serialNumber = pedometer.getSerialNumberString();
			if (StringUtils.isBlank(serialNumber)) {
				imageId = R.drawable.cover_flash_onyx;
			} else {
				switch (serialNumber.charAt(3)) {
				case 'A':
					imageId = R.drawable.cover_flash_onyx;
					break;
				case 'B':
					imageId = R.drawable.cover_flash_frost;
					break;
				case 'C':
					imageId = R.drawable.cover_flash_onyx;
					break;
				case 'D':
					imageId = R.drawable.cover_flash_reef;
					break;
				case 'E':
					imageId = R.drawable.cover_flash_fuchsia;
					break;
				case 'F':
					imageId = R.drawable.cover_flash_zest;
					break;
				case 'G':
					imageId = R.drawable.cover_flash_wave;
					break;
				default:
					imageId = R.drawable.cover_flash_onyx;
					break;
				}
			}
		} else if (deviceType.equals("Pebble")) {
			imageId = R.drawable.shine_img_profile_bg;
		}
		return imageId;
	}

	/**
	 * The inverse of getActivityTagIndex. For example, index 2 with ignoreSleep gives 5, and
	 * getActivityTagIndex(5, true) gives 3 - 1 = 2 again. An index outside the list leaves
	 * eventType at 0.
	 */
	public static int getEventTypeFromRadioIndex(int index, boolean ignoreSleep) {
		int eventType = 0;
		if (ignoreSleep) {
			switch (index) {
			case 0:
				eventType = 2;
				break;
			case 1:
				eventType = 3;
				break;
			case 2:
				eventType = 5;
				break;
			case 3:
				eventType = 6;
				break;
			case 4:
				eventType = 7;
				break;
			}
		} else {
			switch (index) {
			case 0:
				eventType = 100;
				break;
			case 1:
				eventType = 2;
				break;
			case 2:
				eventType = 3;
				break;
			case 3:
				eventType = 5;
				break;
			case 4:
				eventType = 6;
				break;
			case 5:
				eventType = 7;
				break;
			}
		}
		return eventType;
	}

	/**
	 * Lazily creates the singleton under the class lock. Because the context is replaced on every
	 * call, dialogs and casts use the most recent caller's context, which must be an Activity for
	 * most instance methods.
	 */
	public static DeviceUtils getInstance(Context context) {
		synchronized (DeviceUtils.class) {
			if (deviceHelper == null) {
				deviceHelper = new DeviceUtils();
			}
			deviceHelper.context = context;
			return deviceHelper;
		}
	}

	/**
	 * String id for each event type; 100 is sleep, and any unlisted type falls back to walking.
	 */
	public static int getTaggingNameId(int shineType) {
		int nameId;
		switch (shineType) {
		case 100:
			nameId = R.string.sleep;
			break;
		case 1:
			nameId = R.string.running;
			break;
		case 2:
			nameId = R.string.cycling;
			break;
		case 3:
			nameId = R.string.swimming;
			break;
		case 5:
			nameId = R.string.tennis;
			break;
		case 6:
			nameId = R.string.basketball;
			break;
		case 7:
			nameId = R.string.soccer;
			break;
		default:
			nameId = R.string.walking;
		}
		return nameId;
	}

	/**
	 * Listeners are called in registration order on the caller's thread. A listener must not
	 * register from inside onDeviceChange, because the for-each iterator over the ArrayList would
	 * then throw ConcurrentModificationException.
	 */
	private void notifyDeviceChange(int type) {
		for (OnDeviceChangeListener listener : listeners) {
			listener.onDeviceChange(type);
		}
	}

	private void showDialogToGetUserInput() {
		// Acts only in the tag-status check phase. Unlike most other show methods, this one does
		// not check for a dialog already showing before replacing alertDialog.
		if (currentSessionEvent.getSessionPhase() == SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS) {
			alertDialog = DialogUtils.buildConfirmDialog(context, this, DIALOG_TAG_IGNORE_TAGIN,
					R.string.ignore_tagin, R.string.alert_ignore_tagin_title);
			alertDialog.show();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button; index 1, sync anyway, stores
	 * the preference that checkingBeforeSync reads.
	 */
	private void showIncompatibleDialog() {
		if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(context)) {
			String[] options = new String[] { context.getString(R.string.alert_cancel),
					context.getString(R.string.sync_anyway) };
			String message = context.getString(R.string.alert_uncompatible);
			message = DeviceManager.getDefault().getContentAccordingToDevice(message);
			alertDialog = new ShineDialogBuilder(context, options).setTitle(R.string.alert_title_device_unspported)
					.setMessage(message).setTag(DIALOG_TAG_IMCOMPATIBALE).setDelegate(this).createWrapper();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	/**
	 * The message names the current pedometer's alias. Confirming starts changeCurrentDevice with
	 * the pedometer from currentSessionEvent, handled by switchCurrentDeviceListener.
	 */
	private void showIngoreCurrentDeviceDataDialog() {
		if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(context)) {
			String[] options = new String[] { context.getString(R.string.alert_cancel),
					context.getString(R.string.alert_ok) };
			alertDialog = new ShineDialogBuilder(context, options).setTitle(R.string.alert_oops)
					.setMessage(
							String.format(context.getString(R.string.alert_cant_find_current_device),
									PedometerService.getInstance().getCurrentPedometer().getDeviceAlias()))
					.setTag(DIALOG_TAG_IGNORE_CURRENT_DEVICE_DATA).setDelegate(this).createWrapper();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	/**
	 * Unlike the other guarded dialogs, this one is not gated by DialogUtils.shouldShowAlert. Its
	 * single button is index 0, which sends DEVICE_CHANGE_NETWORK_ERROR.
	 */
	private void showNetworkErrorDialog() {
		if (alertDialog == null || !alertDialog.isShowing()) {
			String[] options = new String[] { context.getString(R.string.alert_ok) };
			alertDialog = new ShineDialogBuilder(context, options).setTitle(R.string.alert_network_error)
					.setMessage(R.string.alert_network_error_msg).setTag(DIALOG_TAG_NETWORK_ERROR).setDelegate(this)
					.createWrapper();
			alertDialog.show();
		}
	}

	/**
	 * Opened by startSwitchDevice when a real current device exists; confirming with index 1 runs
	 * useThisDevice.
	 */
	private void showSwitchDeviceDialog() {
		String deviceAlias = currentPedometer.getDeviceAlias();
		alertDialog = DialogUtils.buildConfirmDialog(context, this, DIALOG_TAG_USE_AS_CURRENT,
				String.format(context.getString(R.string.alert_use_as_current), deviceAlias),
				R.string.alert_title_warn);
		alertDialog.show();
	}

	/**
	 * onClick has no case for this tag, so pressing OK only dismisses the dialog.
	 */
	private void showSyncFailedDialog() {
		if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(context)) {
			String[] options = new String[] { context.getString(R.string.alert_ok) };
			alertDialog = new ShineDialogBuilder(context, options).setTitle(R.string.alert_oops)
					.setMessage(R.string.sync_try_again).setDelegate(this).setTag(DIALOG_TAG_SYNC_FIALED)
					.createWrapper();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	/**
	 * The message text is adjusted to the current pedometer's device type; confirming with index 1
	 * starts the show-my-device session.
	 */
	private void showWillPlayAnimationDialog() {
		if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(context)) {
			String[] options = new String[] { context.getString(R.string.alert_cancel),
					context.getString(R.string.alert_ok) };
			int deviceType = DeviceManager.getCurrentDeviceType(currentPedometer);
			String message = context.getString(R.string.alert_gonna_play_animation);
			message = DeviceManager.getDefault().getContentAccordingToSpetificDeviceType(message, deviceType);
			alertDialog = new ShineDialogBuilder(context, options).setMessage(message)
					.setTag(DIALOG_TAG_PLAY_ANIMATION).setDelegate(this).createWrapper();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	/**
	 * A progress dialog is shown before the request. A JSONException while building the request
	 * removes it and shows the generic error; otherwise unlinkListener handles the reply.
	 */
	private void unlinkDevice() {
		DialogUtils.alertProgress((Activity) context, context.getString(R.string.loading_message));
		try {
			APIClientX.RegistrationAPI.unlink(currentPedometer.getServerId(), unlinkListener);
		} catch (JSONException e) {
			hideDialog();
			DialogUtils.alertUnexpectedError(context);
		}
	}

	/**
	 * Reacts only to idle phases, meaning sessions that have stopped. A finished switch dismisses
	 * progress, notifies listeners, resets the communicator and re-reads the device type. A
	 * finished manual, streaming or sync session hides the loading indicator; this requires the
	 * context to be a HomeStoryActivity.
	 */
	private void updateUI() {
		final int sessionPhase = currentSessionEvent.getSessionPhase();
		Log.d(TAG, "current phase is " + sessionPhase);
		Log.d(TAG, "current session type is " + currentSessionEvent.getSessionType());
		if (SyncPhaseOptions.isIdle(sessionPhase)) {
			final int sessionType = currentSessionEvent.getSessionType();
			if (sessionPhase == SyncPhaseOptions.ENDED) {
				Log.d(TAG, "sync phase ended");
				if (sessionType == SyncLog.SyncMode.SWITCH_DEVICE) {
					Log.d(TAG, "session type switch device");
					DialogUtils.dismissProgress((Activity) context);
					notifyDeviceChange(DEVICE_CHANGE_SWITCHED_DEVICE);
					SyncShineCommunicator.reset();
					DeviceManager.getDefault().initialDeviceType();
				} else if (sessionType == SyncLog.SyncMode.STREAMING_MANUAL || sessionType == SyncLog.SyncMode.SYNCING) {
					Log.d(TAG, "session type sync");
					((HomeStoryActivity) context).hideLoadingProgress();
					notifyDeviceChange(DEVICE_CHANGE_MANUAL_SYNC);
				}
			} else if (sessionPhase == SyncPhaseOptions.ENDED_FAILED) {
				int resultCode = currentSessionEvent.getResultCode();
				Log.d(TAG, "resultCode is " + resultCode);
				if (LinkingSyncingEvent.needAlert(currentSessionEvent)) {// alert
																			// user
																			// about
																			// sync
																			// failed
					// something went wrong, dismiss current dialog
					if (alertDialog != null && alertDialog.isShowing()) {
						// Cleared here because the guarded show methods below do nothing while
						// another dialog is showing.
						alertDialog.dismiss();
					}
					// When a switch could not find the current device, the user is asked whether
					// to drop its data. The early return skips the SYNC_FAILURE notification and
					// the hideLoadingProgress call.
					if (sessionType == SyncLog.SyncMode.SWITCH_DEVICE && resultCode == SyncFailureOptions.SCAN_FAILED_NO_DEVICE_FOUND) {
						DialogUtils.dismissProgress((Activity) context);
						showIngoreCurrentDeviceDataDialog();
						return;
					} else {
						showSyncFailedDialog();
						PrometheusBus.main.post(new StopRippleEvent());
					}
				}
				notifyDeviceChange(DEVICE_CHANGE_SYNC_FAILURE);
				((HomeStoryActivity) context).hideLoadingProgress();
			} else if (sessionPhase == SyncPhaseOptions.API_REQUEST_FAILED) {
				notifyDeviceChange(DEVICE_CHANGE_SYNC_FAILURE);
				((HomeStoryActivity) context).hideLoadingProgress();
			}
		}
	}

	/**
	 * Runs after the switch confirmation and uses switchTo, which startSwitchDevice set earlier.
	 * The session variant is chosen by whether a long connection is streaming.
	 */
	private void useThisDevice() {
		if (checkingBeforeSync()) {
			DialogUtils.alertProgress((Activity) context, String.format(
					context.getString(R.string.alert_saving_data_and_unlink), currentPedometer.getDeviceAlias()));
			if (!LongConnectionHelper.isLongConnectionRunning()) {
				getSyncService().startSwitchDeviceSession(switchTo);
			} else {
				getSyncService().startSwitchDeviceSessionWhenStreaming(switchTo);
			}
		}
	}

	/**
	 * The message depends on two things: whether the device is the real current one, and whether
	 * it is Shine-family. Shine-family texts are adapted to the device type. Button index 1
	 * ("yes") leads to the unlink in onClick.
	 */
	public void attamptUnlinkDevice() {
		if (alertDialog == null || !alertDialog.isShowing()) {
			String[] options = new String[] { context.getString(R.string.alert_no),
					context.getString(R.string.alert_yes) };

			int deviceType = DeviceManager.getCurrentDeviceType(currentPedometer);
			String message;
			if (currentPedometer.isRealAndCurrent()) {
				if (currentPedometer.isShineDevice()) {
					message = context.getString(R.string.alert_unlink_confirm_msg);
					message = DeviceManager.getDefault().getContentAccordingToSpetificDeviceType(message, deviceType);
				} else {
					message = context.getString(R.string.alert_unlink_pebble_confirm_msg);
				}
			} else {
				if (currentPedometer.isShineDevice()) {
					message = context.getString(R.string.alert_unlink_not_current);
					message = DeviceManager.getDefault().getContentAccordingToSpetificDeviceType(message, deviceType);
				} else {
					message = context.getString(R.string.alert_unlink_pebble_not_current);
				}
			}
			alertDialog = new ShineDialogBuilder(context, options).setTitle(R.string.alert_confirm).setMessage(message)
					.setTag(DIALOG_TAG_UNLINK).setDelegate(this).createWrapper();
			alertDialog.show();
		}
	}

	/**
	 * Reuses the existing communicator or creates the shared one. Each call points the
	 * communicator's UI handler at this instance, so even a plain lookup redirects session updates
	 * here.
	 */
	public SyncShineCommunicator getSyncService() {
		SyncShineCommunicator communicator;
		if (SyncShineCommunicator.getInstance() != null) {
			communicator = SyncShineCommunicator.getInstance();
		} else {
			communicator = SyncShineCommunicator.sharedCommunicator(context);
		}
		communicator.setUpdateUIHandler(updateUIHandler);
		return communicator;
	}

	/**
	 * Dismisses only the progress dialog; alertDialog is left as it is.
	 */
	protected void hideDialog() {
		DialogUtils.dismissProgress((Activity) context);
	}

	/**
	 * A device without a Bluetooth adapter gets a toast and false. While the enable prompt (request
	 * code 3) is open it returns false, and the caller has to retry.
	 */
	public boolean isBluetoothReady() {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			ToastUtils.showToast(context, R.string.toast_problem_on_bt);
			return false;
		}
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) context).startActivityForResult(enableBtIntent, 3);
			return false;
		}
		return true;
	}

	/**
	 * Returns false when no current pedometer has been set.
	 */
	public boolean isBookmarkOn() {
		if (currentPedometer != null) {
			return ShineSettingStatus.isBookmarkOn(currentPedometer.getBookmarkState());
		} else {
			return false;
		}
	}

	/**
	 * A false result also opens the network error dialog, so callers should not show their own
	 * dialog as well.
	 */
	public boolean isNetworkAvailable() {
		if (PrometheusUtils.isNetworkAvailable()) {
			return true;
		} else {
			showNetworkErrorDialog();
			return false;
		}
	}

	@Override
	public void onClick(TextView clickedBtn, int clickedIndex, int tag) {
		alertDialog.dismiss();
		switch (tag) {
		case DIALOG_TAG_UNLINK:
			if (clickedIndex == 1) {
				// a device without server id only exists locally, so delete it directly
				if (StringUtils.isBlank(currentPedometer.getServerId())) {
					PedometerService.getInstance().deletePedometer(currentPedometer);
					UserEventManager.sharedInstance().logEvent("UnlinkShine");
				} else {
					unlinkDevice();
					UserEventManager.sharedInstance().logEvent("UnlinkShine");
				}
			}
			break;
		case DIALOG_TAG_USE_AS_CURRENT:
			if (clickedIndex == 1) {
				useThisDevice();
			}
			break;
		case DIALOG_TAG_IMCOMPATIBALE:
			if (clickedIndex == 1) {
				SharedPreferencesUtils.sharedInstance().saveBoolean("shared_ref", "pref_sync_anyway", true);
			}
			break;
		case DIALOG_TAG_PLAY_ANIMATION:
			if (clickedIndex == 1) {
				getSyncService().startShowMyDeviceSession(currentPedometer);
			}
			break;
		case DIALOG_TAG_NETWORK_ERROR:
			if (clickedIndex == 0) {
				notifyDeviceChange(DEVICE_CHANGE_NETWORK_ERROR);
			}
			break;
		case DIALOG_TAG_IGNORE_CURRENT_DEVICE_DATA:
			// Confirming asks the server to make the pedometer from the failed switch session
			// current, without first saving the current device's data.
			if (clickedIndex == 1) {
				try {
					DialogUtils.alertProgress((Activity) context, R.string.loading_message);
					PedometerService.getInstance().changeCurrentDevice(currentSessionEvent.getPedometerSwitch(),
							switchCurrentDeviceListener);
				} catch (JSONException e) {
					DialogUtils.dismissProgress((Activity) context);
					DialogUtils.alertUnexpectedError(context);
				}
			}
			break;
		case DIALOG_TAG_IGNORE_TAGIN:
			// Confirming continues the paused sync. Declining records the cancel result on the
			// session, stops it, removes the progress dialog and sets the active session's mode
			// back to MANUAL.
			if (clickedIndex == 1) {
				getSyncService().startSyncing();
			} else {
				getSyncService().setActiveSessionResult(SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN);
				getSyncService().stopSession(true, false);
				DialogUtils.dismissProgress((Activity) context);
				getSyncService().getActiveSession().setSyncMode(SyncLog.SyncMode.MANUAL);
			}
			break;
		}
	}

	/**
	 * Reloads home and summary data from local storage off the UI thread. onPostExecute then runs
	 * on the UI thread and posts SyncDataFinishedEvent so that subscribers redraw.
	 */
	private class RefreshDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			HomeDataLoader.getDefault().refreshFromLocal();
			SummaryService.getInstance().refreshFromLocal();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SyncDataFinishedEvent syncDataFinishedEvent = new SyncDataFinishedEvent();
			PrometheusBus.main.post(syncDataFinishedEvent);
		}
	}

	public void setCurrentPedometer(Pedometer pedometer) {
		this.currentPedometer = pedometer;
	}

	/**
	 * Appends without any duplicate check; there is no matching removal method.
	 */
	public void setOnDeviceChangeListener(OnDeviceChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns quietly while Bluetooth is not ready. During a long connection the animation starts
	 * at once; otherwise it waits for confirmation in the animation dialog.
	 */
	public void showMyDevice() {
		if (!isBluetoothReady()) {
			return;
		}
		if (LongConnectionHelper.isLongConnectionRunning()) {
			getSyncService().startShowMyDeviceSessionWhenScreaming();
		} else {
			showWillPlayAnimationDialog();
		}
	}

	/**
	 * Returns false when any pre-sync check fails. On success, SYNCING is sent before the session
	 * starts, and the non-streaming path also disables pull-to-sync through the bus. The return
	 * value only reports that a session was started; its outcome arrives later through
	 * updateUIHandler.
	 */
	public boolean startManualSync() {
		if (checkingBeforeSync()) {
			notifyDeviceChange(DEVICE_CHANGE_SYNCING);
			if (LongConnectionHelper.isLongConnectionRunning()) {
				getSyncService().startManualSessoionWhenStreaming();
			} else {
				getSyncService().startManualSession();
				EnablePullToSyncEvent event = new EnablePullToSyncEvent();
				event.setEnablePull(false);
				PrometheusBus.main.post(event);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * switchTo is stored before branching. A real current device leads to a confirmation and then
	 * a sync-based switch. Otherwise the server switch is requested directly and handled by
	 * changeCurrentDeviceListener.
	 */
	public void startSwitchDevice(Pedometer pedometer) {
		switchTo = pedometer;
		if (currentPedometer != null && currentPedometer.isRealAndCurrent()) {
			showSwitchDeviceDialog();
		} else {
			DialogUtils.alertProgress((Activity) context, R.string.loading_message);
			try {
				PedometerService.getInstance().changeCurrentDevice(pedometer, changeCurrentDeviceListener);
			} catch (JSONException e) {
				DialogUtils.dismissProgress((Activity) context);
				DialogUtils.alertUnexpectedError((Activity) context);
			}
		}
	}

	/**
	 * Only computes the new state: it adds one to turn the bookmark on, subtracts one to turn it
	 * off, and returns the state unchanged if it already matches. Nothing is stored on the
	 * pedometer here, so the caller must persist the result.
	 */
	public int turnOnBookmark(boolean on) {
		int newBookmarkState = currentPedometer.getBookmarkState();
		if (on && !ShineSettingStatus.isBookmarkOn(newBookmarkState)) {
			newBookmarkState++;
		} else if (!on && ShineSettingStatus.isBookmarkOn(newBookmarkState)) {
			newBookmarkState--;
		}
		return newBookmarkState;
	}

	/**
	 * Receives the DEVICE_CHANGE_* codes from notifyDeviceChange.
	 */
	public static interface OnDeviceChangeListener {
		public void onDeviceChange(int type);
	}
}
