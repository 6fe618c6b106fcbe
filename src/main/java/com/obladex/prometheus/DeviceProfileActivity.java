/*
 * Shows one pedometer's profile screen (name, battery, last sync, activity tagging and sleep
 * settings) and runs its menu actions: rename, play the find-my-device animation, switch the
 * current device, unlink, and connect Yo. onCreate reads the pedometer from the intent, fills the
 * DeviceUIModel and the DB2UI working copy from it and today's goal, then builds the views. The
 * toggles edit only dbModel. On exit, dbModel is compared with the origin* snapshot to decide
 * whether to upload the bookmark state, then the goal's tagging and sleep mode, before closing.
 * Sync sessions run through a shared SyncShineCommunicator whose Handler messages drive updateUI,
 * and one alertDialog field holds whichever dialog is up.
 */
package com.obladex.prometheus;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.SyncEventOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.UnlinkRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.services.syncing.LinkingSyncingEvent;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.ActivityTaggingStateHandler;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DeviceUtils;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.utils.WidgetUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineSettingHeader;
import com.obladex.prometheus.widgets.ShineSettingSwitch;
import com.obladex.prometheus.widgets.ShineSettingToggleView;
import com.obladex.prometheus.widgets.ShineSettingVertialCheckBoxGroup;
import com.obladex.prometheus.widgets.ShineSettingVerticalRadioGroup;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Implements three callbacks: button presses inside ShineDialogBuilder dialogs (told apart by
 * tag), plain view clicks, and data pushed from the long-connection helper.
 */
public class DeviceProfileActivity extends BaseFragmentActivity implements
		ShineDialogBuilder.OnClickOnShineDialog, View.OnClickListener,
		LongConnectionHelper.DataChangeListener {

	public static final String intentExtra = "DEVICE_PROFILE_SETTINGS";
	public static final String intentExtraDeviceType = "DEVICE_TYPE";

	/**
	 * Request codes and dialog tags are separate number spaces, so REQUEST_ENABLE_BT and
	 * PLAY_ANIMATION_DIALOG can both be 2; within the dialog tags every value is distinct.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CHOOSE_DEVICE = 1;
	private static final int DIALOG_USE_AS_CURRENT = 3;
	private static final int PLAY_ANIMATION_DIALOG = 2;
	private static final int SYNC_FAILED_DIALOG = 1;
	private static final int UNLINK_DIALOG_TAG = 5;
	/**
	 * Values for yoStatus: in connect mode the connect button opens the login dialog, and in the
	 * settings mode it asks the Yo helper for contacts.
	 */
	private static final int STATUS_SEETING = 1;
	private static final int STATUS_CONNECT = 0;
	private static final int IGNORE_CURRENT_DEVICE_DATA_DIALOG = 6;
	private static final int DIALOG_IGNORE_TAGIN_TAG = 7;
	private static final String TAG = "DeviceProfileActivity";
	private static final int NETWORK_ERROR_DIALOG_TAG = 4;
	private static final int YO_LOGIN_DIALOG = 9;
	private static final int YO_SETTING_DIALOG = 10;
	private static final int INCOMPATIBLE_DIALOG = 8;
	private Context mContext;

	private PedometerService pedoService;
	private TextView deviceNameTv;
	private EditText deviceNameEditView;
	private TextView lastSyncTimeTv;
	private TextView batteryLevelTv;

	private ShineSettingSwitch enableActivityTagging;
	private ShineSettingSwitch enableAutoSleepTracking;
	private ShineSettingVerticalRadioGroup activityTaggingSettings;

	private ImageView batteryIv;
	private ImageView deviceIv;
	private ImageView backgroundIv;
	private ImageView yoIv;
	private ImageView longPressIv;
	private ImageView arrow3Iv;
	private LinearLayout buttonCommands;
	private LinearLayout connectApps;
	private LinearLayout useThisDevice;
	private Button connectAppsBt;

	private MenuItem switchOutDeviceMenu;
	private MenuItem unlinkDeviceMenu;
	private MenuItem showMyDeviceMenu;
	private MenuItem editProfileMenu;
	private MenuItem saveProfileMenu;
	private MenuItem overflowMenu;

	private Pedometer pedometer;
	private Pedometer currentPedometer;
	private View tagAndSleepView;
	private TextView inactiveDeviceTv;
	private AlertDialogWrapper alertDialog;
	private SubMenu subMenu;
	private MenuItem settingsMenu;
	private SyncShineCommunicator syncService;
	private LinkingSyncingEvent currentSessionEvent;
	private GoalCalculationManager goalCalculationManager;
	private Goal todayGoal;
	private ShineSettingHeader taggingSleepHeader;
	/**
	 * Working copy of sleep mode, tag value, picker index and bookmark that the UI edits;
	 * isActivityTaggingChanged and isPedometerChanged compare it against the origin* fields.
	 */
	ActivityTaggingStateHandler.DB2UI dbModel = new ActivityTaggingStateHandler.DB2UI();
	// value to determine whether value changed on exit
	private int originSleepMode = 1;
	/**
	 * Filled only by loadDBModel for the current device; otherwise these keep their initializers
	 * (sleep 1, event 0, bookmark 0).
	 */
	private int originEventType = 0;
	private int originTripleTapBookmark;
	/**
	 * Built just before the goal upload and attached to the goal only when the server answers 200.
	 */
	private TripleTapTypeChanges tripleTapTypeChange = null;

	@SuppressLint("HandlerLeak")
	private final Handler updateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == SyncEventOptions.SESSION_CHANGED) {
				currentSessionEvent = new LinkingSyncingEvent(bundle);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			} else if (msg.what == SyncEventOptions.GET_USER_INPUT) {
				currentSessionEvent = new LinkingSyncingEvent(bundle);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogToGetUserInput();
					}
				});
			}
		}
	};
	private ArrayList<String> yoContactsList = null;
	private EditText userNameEt;
	private EditText passWordEt;
	private ShineSettingVertialCheckBoxGroup yoContacts;
	private int yoStatus = STATUS_CONNECT;

	/**
	 * The communicator is a shared instance; this screen only attaches its handler, and
	 * unbindSyncService calls onDestroy on it when the activity is destroyed.
	 */
	private void bindSyncService() {
		syncService = SyncShineCommunicator.sharedCommunicator(this);
		syncService.setUpdateUIHandler(updateUIHandler);
	}

	/**
	 * Gates every sync-based action and returns false at the first failed check. An unsupported
	 * phone passes only if the user earlier chose "sync anyway" in the incompatible dialog.
	 * Network or busy-session failures return silently here, and a missing adapter only toasts.
	 */
	private boolean checkingBeforeSync() {
		if (!VersionCheckService.hasBTLEAndOSSupport(this)) {
			if (!SharedPreferencesUtils.sharedInstance().getBoolean(
					"shared_ref", "pref_sync_anyway", false)) {
				showIncompatibleDialog();
				return false;
			}
		}

		if (!PrometheusUtils.networkCheckForSyncing(this)
				|| !syncService.isActiveSessionOver()) {
			return false;
		}
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			ToastUtils.showToast(this, R.string.toast_problem_on_bt);
			return false;
		}
		// Bluetooth off starts the system enable request; onActivityResult only toasts the
		// outcome, so the user must start the action again.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent bluetoothSettingsIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(bluetoothSettingsIntent, REQUEST_ENABLE_BT);
			return false;
		}
		return true;
	}

	/**
	 * Any device type other than "Shine" is forced to sleep mode 1. This runs after loadDBModel
	 * has taken originSleepMode, so if a non-Shine goal stored another sleep state, the forced
	 * value counts as a change and is uploaded on exit.
	 */
	private void enforceAutoSleepForFlash() {
		String deviceTypeString = model.deviceTypeString;
		if (deviceTypeString.equals("Shine")) {
			return; // Shine can choose Auto Sleep
		} else {
			dbModel.setSleepMode(1); // Flash is auto sleep user can't choose
		}
	}

	/**
	 * Final step of every successful exit path: drops the progress dialog, then closes the screen.
	 */
	protected void goBack() {
		hideDialog();
		finish();
	}

	/**
	 * LinkedHashMap keeps insertion order. bookmarkState is added only when it differs from the
	 * snapshot, and updatedAt is always sent. Example: origin bookmark 0 and edited 1 gives
	 * {bookmarkState=1, updatedAt=<pedometer value>}.
	 */
	private Map<String, Object> getChangedPedometerValues() {
		Map<String, Object> changedValues = new LinkedHashMap<String, Object>();

		if (dbModel.bookmarkValue != originTripleTapBookmark) {
			changedValues.put("bookmarkState", dbModel.bookmarkValue);
		}

		changedValues.put("updatedAt", pedometer.getUpdatedAt());

		return changedValues;
	}

	/**
	 * The time zone comes from today's goal when one was loaded (only for the current device),
	 * otherwise from the phone's raw offset, which ignores daylight saving. For example, a raw
	 * offset of 28,800,000 ms becomes 28,800 s.
	 */
	private String getLastSyncTime(long syncTimestamp) {
		long timeZoneOffsetInSeconds;
		if (todayGoal != null) {
			timeZoneOffsetInSeconds = todayGoal.getTimeZoneOffsetInSeconds();
		} else {
			timeZoneOffsetInSeconds = (TimeZone.getDefault().getRawOffset()) / 1000;
		}
		SimpleDateFormat dateFormat;
		if (DateUtil.is24hFormat()) {
			dateFormat = DateUtil.DATE_FORMAT_24;
		} else {
			dateFormat = DateUtil.DATE_FORMAT;
		}

		String sync_time = DateUtil.convertTimestampDateStringWithFormat(
				syncTimestamp, timeZoneOffsetInSeconds, dateFormat);

		// The formatted time is lowercased (e.g. "PM" becomes "pm") before being inserted into the
		// last_sync_time template.
		return String.format(getResources().getString(R.string.last_sync_time),
				sync_time.toLowerCase(Locale.getDefault()));
	}

	/**
	 * Must run before setActionBar and initializeViews, which read model. loadDBModel depends on
	 * model.isCurrent, so isCurrent is set first.
	 */
	private void initialDeviceUIModel() {
		model.lastSyncTime = pedometer.getLastSyncedTime();
		model.deviceAlias = pedometer.getDeviceAlias();
		model.deviceTypeString = DeviceManager
				.getCurrentDeviceTypeString(pedometer);
		model.isCurrent = pedometer.isCurrent();
		model.batteryLevel = pedometer.getBatteryLevel();

		loadDBModel();
	}

	/**
	 * Needs setupViews to have run. A non-current device gets the inactive prompt and the "use
	 * this device" row; Flash hides the sleep switch, retitles the header and shows button
	 * commands. The Pebble adjustment runs last so it can hide views made visible above.
	 */
	private void initializeViews() {
		deviceNameTv.setText(model.deviceAlias);
		batteryLevelTv.setText(DeviceUtils.getDeviceBattery(this,
				model.batteryLevel));
		lastSyncTimeTv.setText(getLastSyncTime(model.lastSyncTime));
		batteryIv
				.setImageResource(DeviceUtils
						.getDeviceBatteryImage(model.batteryLevel));
		deviceIv.setImageResource(DeviceUtils
				.getDeviceImageIdBySerialNumber(pedometer));
		backgroundIv.setImageResource(DeviceUtils
				.getDeviceProfileBackgroundImageId(pedometer));
		if (!model.isCurrent) {
			inactiveDeviceTv.setVisibility(View.VISIBLE);
			useThisDevice.setVisibility(View.VISIBLE);
		}
		if (model.deviceTypeString.equals("Flash")) {
			enableAutoSleepTracking.setVisibility(View.GONE);
			this.taggingSleepHeader.setHeaderText(this.getResources()
					.getString(R.string.activity_tagging));
			buttonCommands.setVisibility(View.VISIBLE);
		}

		uiAdjustForPebble();
	}

	@SuppressWarnings("deprecation")
	private boolean isActivityTaggingChanged() {
		return !(dbModel.getSleepMode() == originSleepMode && dbModel.activityTagValue == originEventType);
	}

	private boolean isPedometerChanged() {
		return dbModel.bookmarkValue != originTripleTapBookmark;
	}

	/**
	 * Plain string comparison of the shown name and the edit box, so a change of case or
	 * whitespace counts as a change.
	 */
	private boolean isProfileChanged() {
		if (!deviceNameTv.getText().toString()
				.equals(deviceNameEditView.getText().toString()))
			return true;
		return false;
	}

	/**
	 * Only the current device reads today's goal and snapshots the origin values. dbModel receives
	 * the same values, so nothing counts as changed until the user edits or
	 * enforceAutoSleepForFlash overrides the sleep mode.
	 */
	private void loadDBModel() {
		if (model.isCurrent) {
			todayGoal = goalCalculationManager.getTodayGoal(true);

			originSleepMode = todayGoal.getAutoSleepState();
			this.originEventType = this.goalCalculationManager
					.getEventType(this.todayGoal);
			originTripleTapBookmark = pedometer.getBookmarkState();
			dbModel.bookmarkValue = originTripleTapBookmark;
			dbModel.setSleepMode(originSleepMode);
			dbModel.activityTagValue = this.originEventType;

			enforceAutoSleepForFlash();
		}
	}

	/** push changed values to server if need */
	private void pushChangedDataToServer() {
		// One progress dialog covers the whole upload chain. Without a network,
		// showNetworkErrorDialog reverts dbModel to the snapshot and the screen stays open.
		if (isActivityTaggingChanged() || isPedometerChanged()) {
			if (!PrometheusUtils.isNetworkAvailable()) {
				showNetworkErrorDialog();
				return;
			}
			DialogUtils.alertProgress(this, getString(R.string.loading_message));
		}

		// The pedometer upload goes first; its listener calls updateTodayGoal on 200 or 210, so a
		// tagging change is uploaded after it in the same chain. The change map is built from the
		// snapshot comparison before the local save.
		if (isPedometerChanged()) { // will update inside pedometer first
			pedometer.setBookmarkState(dbModel.bookmarkValue);
			Map<String, Object> changedValues = getChangedPedometerValues();
			pedoService.saveOrUpdate(pedometer);
			pedoService.putChangedValueToServer(updatePedometerListener,
					changedValues);
		} else if (isActivityTaggingChanged()) {
			updateTodayGoal();
		} else {
			goBack();
		}
	}

	/**
	 * Called when the sleep toggle flips, because the radio titles depend on the sleep state. A
	 * tag value of 0 means none is selected, so there is nothing to carry over.
	 */
	private void refreshActivityTaggingList(boolean isChecked) {
		activityTaggingSettings.initWithTitles(DeviceUtils
				.getActivityRadioTitles(mContext, isChecked));

		if (dbModel.activityTagValue == 0) {
			return;
		}

		// Turning sleep on moves the picker index down by one (index 2 becomes 1); at index 0 the
		// selection is cleared and the tag becomes 0. Turning sleep off moves it up by one. Only
		// the picker index moves here; activityTagValue keeps its value.
		if (isChecked) {
			if (dbModel.activityTagPickerIndex == 0) {
				activityTaggingSettings.deselectAll();

				dbModel.activityTagValue = 0;
			} else {
				activityTaggingSettings.setSelectedIndex(
						--dbModel.activityTagPickerIndex, false);
			}
		} else {
			activityTaggingSettings.setSelectedIndex(++dbModel.activityTagPickerIndex, false);
		}
	}

	/**
	 * Runs on every onResume. It rebuilds the UI flags from dbModel through getUIStatesFromInfo,
	 * then applies them to the radio group and both switches.
	 */
	private void refreshActivityTaggingViews() {
		dbModel = ActivityTaggingStateHandler.DB2UI.getUIStatesFromInfo(dbModel);
		activityTaggingSettings.initWithTitles(DeviceUtils
				.getActivityRadioTitles(mContext, dbModel.isEnabledAutoSleep));
		if (dbModel.isCheckedActivityTaggingToggleUI) {
			enableActivityTagging.setChecked(true);
			activityTaggingSettings.setVisibility(View.VISIBLE);
			if (dbModel.activityTagValue == 0) {
				activityTaggingSettings.deselectAll();
			} else {
				activityTaggingSettings.setSelectedIndex(
						dbModel.activityTagPickerIndex, false);
			}
		}
		enableAutoSleepTracking.setChecked(dbModel.isCheckedSleepToggleUI);

		// A non-current device shows its settings read-only.
		if (!model.isCurrent) {
			enableActivityTagging.setEnabled(false);
			activityTaggingSettings.setEnabled(false);
			enableAutoSleepTracking.setEnabled(false);
			buttonCommands.setEnabled(false);
		}

	}

	/**
	 * Called before setContentView; the title is the device type string, which setViewStatus also
	 * restores on leaving edit mode.
	 */
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(R.drawable.ic_app);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle(model.deviceTypeString);
	}

	private void setViewStatus(boolean isEdit) {
		// Edit mode fills the edit box from the label, focuses it and opens the keyboard. The menu
		// items are used directly, since this branch is reached from the edit menu item.
		if (isEdit) {
			editProfileMenu.setVisible(false);
			overflowMenu.setVisible(false);
			saveProfileMenu.setVisible(true);
			getActionBar().setTitle(R.string.edit_profile);

			deviceNameTv.setVisibility(View.GONE);
			deviceNameEditView.setVisibility(View.VISIBLE);
			deviceNameEditView.setText(deviceNameTv.getText());
			PrometheusUtils.setTextCursorToTheEnd(deviceNameEditView);
			deviceNameEditView.setSelectAllOnFocus(true);
			deviceNameEditView.setFocusable(true);
			deviceNameEditView.setFocusableInTouchMode(true);
			deviceNameEditView.requestFocus();
			InputMethodManager imm = (InputMethodManager) deviceNameEditView
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(deviceNameEditView, 0);
		} else {
			// Leaving edit mode resets the label from the stored alias, so unsaved text in the
			// edit box is dropped. The null checks cover calls before the menu exists.
			if (editProfileMenu != null) {
				editProfileMenu.setVisible(true);
			}
			if (overflowMenu != null) {
				overflowMenu.setVisible(true);
			}
			if (saveProfileMenu != null) {
				saveProfileMenu.setVisible(false);
			}
			getActionBar().setTitle(model.deviceTypeString);
			deviceNameTv.setVisibility(View.VISIBLE);
			deviceNameTv.setText(pedometer.getDeviceAlias());
			deviceNameEditView.setVisibility(View.GONE);

			WidgetUtils.hideSoftKeyboard(this, deviceNameEditView);
		}
	}

	/**
	 * Must run after setContentView, because every lookup here reads the inflated layout.
	 */
	private void setupViews() {
		deviceNameTv = (TextView) findViewById(R.id.device_name);
		deviceNameEditView = (EditText) findViewById(R.id.edit_device_alias_et);
		lastSyncTimeTv = (TextView) findViewById(R.id.last_sync_time);
		batteryLevelTv = (TextView) findViewById(R.id.battery_level);

		inactiveDeviceTv = (TextView) findViewById(R.id.inactive_device_prompt);
		tagAndSleepView = findViewById(R.id.tagging_and_sleep);
		activityTaggingSettings = (ShineSettingVerticalRadioGroup) findViewById(R.id.activity_tagging_settings);
		
		activityTaggingSettings.setOnChangedValueListener(new ShineSettingVerticalRadioGroup.OnChangedValueListener() {
			@Override
			public void onChangedValue(int newIndex, int oldIndex, int vlaue) {
				// Maps the new radio index to an event type, then back to a picker index for the
				// current sleep state, which keeps the two fields in step; reselecting the same
				// index changes nothing.
				if (newIndex != oldIndex) {
					dbModel.activityTagValue = DeviceUtils.getEventTypeFromRadioIndex(newIndex, dbModel.isEnabledAutoSleep);
					dbModel.activityTagPickerIndex = DeviceUtils.getActivityTagIndex(dbModel.activityTagValue, dbModel.isEnabledAutoSleep);
				}
			}
		});
		// Both switches share toggleViewChangeListener, which tells them apart by reference.
		enableActivityTagging = (ShineSettingSwitch) findViewById(R.id.shine_setting_enable_activity_tagging);
		enableActivityTagging
				.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
		enableAutoSleepTracking = (ShineSettingSwitch) findViewById(R.id.shine_setting_sleep_tracking_mode);
		enableAutoSleepTracking
				.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);

		this.taggingSleepHeader = (ShineSettingHeader) this
				.findViewById(R.id.tagging_and_sleep_header);

		this.taggingSleepHeader
				.setHelpTutorialClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startTutorial();
					}
				});

		batteryIv = (ImageView) findViewById(R.id.battery_level_img);
		deviceIv = (ImageView) findViewById(R.id.device_img);
		backgroundIv = (ImageView) findViewById(R.id.device_profile_card_background);
		yoIv = (ImageView) findViewById(R.id.yoiv);
		longPressIv = (ImageView) findViewById(R.id.press_hold_button);
		arrow3Iv = (ImageView) findViewById(R.id.arrow3);

		longPressIv.setOnClickListener(this);
		buttonCommands = (LinearLayout) findViewById(R.id.button_commands);
		connectApps = (LinearLayout) findViewById(R.id.connect_apps);
		useThisDevice = (LinearLayout) findViewById(R.id.use_inactive_device);
		useThisDevice.setOnClickListener(this);
		connectAppsBt = (Button) findViewById(R.id.connect_button);
		connectAppsBt.setOnClickListener(this);
	}

	/**
	 * Acts only at the tag-status check phase. A normal sync continues at once; a switch-device
	 * session first asks the user, and onClick either continues or stops the session with
	 * CANCEL_MANUAL_SYNC_IN_TAGIN.
	 */
	private void showDialogToGetUserInput() {
		int sessionTerminalState = currentSessionEvent.getSessionPhase();
		int sessionType = currentSessionEvent.getSessionType();

		if (sessionTerminalState == SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS) {
			if (sessionType != SyncLog.SyncMode.SWITCH_DEVICE) {
				syncService.startSyncing();
			} else {
				alertDialog = DialogUtils.buildConfirmDialog(this, this,
						DIALOG_IGNORE_TAGIN_TAG,
						R.string.ignore_tagin,
						R.string.alert_ignore_tagin_title);
				alertDialog.show();
			}
		}
	}

	/**
	 * Shown when a play-LED session ends failed; the text is adapted to the device type.
	 */
	private void showFailedScanDeviceDialog() {
		int deviceType = DeviceManager
				.getCurrentDeviceType(pedometer);
		DialogUtils.alert(
				this,
				DeviceManager.getDefault().getContentAccordingToSpetificDeviceType(
						getString(R.string.alert_your_shine_is_not_around),
						deviceType));
	}

	/**
	 * Like the other dialog builders, it shows nothing if a dialog is already up or
	 * DialogUtils.shouldShowAlert refuses. It is not cancelable, so the user must pick a button;
	 * "sync anyway" (index 1) is remembered in shared preferences.
	 */
	private void showIncompatibleDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		if (!DialogUtils.shouldShowAlert(this)) {
			return;
		}

		String[] items = {getString(R.string.alert_cancel),
				getString(R.string.sync_anyway)};

		String message = DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.alert_uncompatible));
				
		ShineDialogBuilder builder = new ShineDialogBuilder(this, items)
				.setTitle(R.string.alert_title_device_unspported)
				.setMessage(message)
				.setTag(INCOMPATIBLE_DIALOG);
		alertDialog = builder.createWrapper();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Shown when a switch-device session fails. Confirming changes the current device on the
	 * server using the pedometer carried by the session event.
	 */
	private void showIngoreCurrentDeviceDataDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		if (!DialogUtils.shouldShowAlert(this)) {
			return;
		}

		String[] items = {getString(R.string.alert_cancel),
				getString(R.string.alert_ok)};
		ShineDialogBuilder builder = new ShineDialogBuilder(this, items)
				.setTitle(R.string.alert_oops);
		alertDialog = builder
				.setMessage(
						String.format(
								getString(R.string.alert_cant_find_current_device),
								currentPedometer.getDeviceAlias()))
				.setTag(IGNORE_CURRENT_DEVICE_DATA_DIALOG).createWrapper();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * The two fields are kept so the dialog's confirm button (index 1) can read the credentials in
	 * onClick.
	 */
	private void showLoginDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		if (!DialogUtils.shouldShowAlert(this)) {
			return;
		}

		String[] items = {getString(R.string.alert_cancel),
				getString(R.string.alert_confirm)};
		ShineDialogBuilder builder = new ShineDialogBuilder(this, items)
				.setMessage(null).setTag(YO_LOGIN_DIALOG)
				.setCustomView(R.layout.yo_dialog_login, this);

		userNameEt = (EditText) builder.getDialogView().findViewById(
				R.id.yo_user_name);
		passWordEt = (EditText) builder.getDialogView().findViewById(
				R.id.yo_password);

		alertDialog = builder.createWrapper();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Runs only after the Bluetooth and network gates pass; the result comes back as session
	 * events to updateUI.
	 */
	private void showMyDevice(Pedometer pedo) {
		if (!checkingBeforeSync()) {
			return;
		}
		syncService.startShowMyDeviceSession(pedo);
	}

	/**
	 * Reverts before the showing check, so the values are restored even when this dialog is
	 * suppressed; unlike most builders it skips the shouldShowAlert check.
	 */
	private void showNetworkErrorDialog() {
		restoreChangedValues();

		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}
		String[] items = {getString(R.string.alert_ok)};
		alertDialog = new ShineDialogBuilder(this, items)
				.setTitle(R.string.alert_network_error)
				.setMessage(R.string.alert_network_error_msg)
				.setTag(NETWORK_ERROR_DIALOG_TAG).createWrapper();

		alertDialog.show();
	}

	/**
	 * Used when the current device is real. Confirming calls useThisDevice, which syncs through a
	 * switch-device session; the message names the device being replaced.
	 */
	private void showSwitchDeviceDialog() {
		String deviceAlias = currentPedometer.getDeviceAlias();
		alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_USE_AS_CURRENT,
				String.format(getString(R.string.alert_use_as_current),
						deviceAlias), R.string.alert_title_warn);
		alertDialog.show();
	}

	private void showSyncFailedDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		if (!DialogUtils.shouldShowAlert(this)) {
			return;
		}

		String[] items = {getString(R.string.alert_ok)};

		alertDialog = new ShineDialogBuilder(this, items)
				.setTitle(R.string.alert_oops).setMessage(R.string.sync_try_again)
				.setTag(SYNC_FAILED_DIALOG).createWrapper();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Confirming (index 1) starts the find-my-device session for this pedometer.
	 */
	private void showWillPlayAnimationDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		if (!DialogUtils.shouldShowAlert(this)) {
			return;
		}

		String[] items = {getString(R.string.alert_cancel),
				getString(R.string.alert_ok)};

		int deviceType = DeviceManager.getCurrentDeviceType(pedometer);
		String content = DeviceManager.getDefault()
				.getContentAccordingToSpetificDeviceType(getString(R.string.alert_gonna_play_animation), deviceType);
		
		ShineDialogBuilder builder = new ShineDialogBuilder(this, items)
				.setMessage(content).setTag(PLAY_ANIMATION_DIALOG);
		alertDialog = builder.createWrapper();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * An empty list leaves the checkbox group unfilled. The only button is index 0, and onClick
	 * returns for it without further work.
	 */
	private void showYoContactsDialog(ArrayList<String> contactList) {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		if (!DialogUtils.shouldShowAlert(this)) {
			return;
		}

		String[] items = {getString(R.string.save)};
		ShineDialogBuilder builder = new ShineDialogBuilder(this, items)
				.setMessage(null).setTag(YO_SETTING_DIALOG)
				.setCustomView(R.layout.dialog_select_yo_contacts, this);

		yoContacts = (ShineSettingVertialCheckBoxGroup) builder
				.getDialogView().findViewById(R.id.yo_contacts);
		if (!contactList.isEmpty()) {
			yoContacts.setGroupList(contactList, null);
		}
		alertDialog = builder.createWrapper();
		alertDialog.show();
	}

	/**
	 * If the current device is real, the switch goes through a confirm dialog and a sync session.
	 * Otherwise the server is told directly, and a JSONException while building the request ends
	 * the progress dialog with an error.
	 */
	private void startSwitchDevice() {
		if (currentPedometer.isRealAndCurrent()) {
			showSwitchDeviceDialog();
		} else {
			DialogUtils.alertProgress(this, R.string.loading_message);
			try {
				PedometerService.getInstance().changeCurrentDevice(pedometer,
						changeCurrentDeviceListener);
			} catch (JSONException e) {
				DialogUtils.dismissProgress(this);
				DialogUtils.alertUnexpectedError(this);
			}
		}
	}

	private void startTutorial() {
		Intent tutorialIntent = new Intent(mContext, TutorialActivity.class);
		tutorialIntent.putExtra(intentExtra, true);
		tutorialIntent.putExtra(intentExtraDeviceType,
				DeviceManager.getCurrentDeviceType(pedometer));
		startActivity(tutorialIntent);
	}

	/**
	 * Pebble devices have no battery display, inactive prompt or tagging and sleep section on this
	 * screen.
	 */
	private void uiAdjustForPebble() {
		if (pedometer.isPebbleDevice()) {
			inactiveDeviceTv.setVisibility(View.GONE);
			batteryLevelTv.setVisibility(View.GONE);
			batteryIv.setVisibility(View.GONE);
			tagAndSleepView.setVisibility(View.GONE);
		}
	}

	private void unbindSyncService() {
		syncService.onDestroy();
	}

	/**
	 * The progress dialog stays until unlinkListener answers; a JSONException while building the
	 * request closes it at once.
	 */
	private void unlinkDevice() {
		DialogUtils.alertProgress(this, getString(R.string.loading_message));
		try {
			APIClient.RegistrationAPI.unlink(pedometer.getServerId(),
					unlinkListener);
		} catch (JSONException e) {
			hideDialog();
			DialogUtils.alertUnexpectedError(this);
		}
	}

	/**
	 * The server update is sent with no listener, and the alias is saved locally straight away
	 * whatever the server answers. setViewStatus(false) then shows the saved alias.
	 */
	private void updateAlias() {
		if (isProfileChanged()) {

			WidgetUtils.hideSoftKeyboard(this, deviceNameEditView);
			
			String updatedAlias = deviceNameEditView.getText().toString();
			
			Map<String, Object> changedValues = new LinkedHashMap<String, Object>();
			changedValues.put("serverId", pedometer.getServerId());
			changedValues.put("deviceAlias", updatedAlias);
			
			APIClientX.CommonAPI.updatePedometer(
					null, changedValues);
			
			pedometer.setDeviceAlias(updatedAlias);
			PedometerService.getInstance().saveOrUpdate(pedometer);
			setViewStatus(false);
		} else {
			setViewStatus(false);
		}
	}

	private void updateTodayGoal() {
		// Rechecked because this is also reached from the pedometer listener; if only the bookmark
		// changed, the screen closes here.
		if (isActivityTaggingChanged()) {
			Goal goal = goalCalculationManager.getTodayGoal(true);
			// Without a server id the goal cannot be uploaded, so the chain ends with an error and
			// the screen stays open.
			if (StringUtils.isBlank(goal.getServerId())) {
				hideDialog();
				DialogUtils.alertUnexpectedError(this);
				return;
			}

			tripleTapTypeChange = new TripleTapTypeChanges(
					DateUtil.getCurrentTimeInSeconds(), dbModel.activityTagValue);
			APIClient.DataAPI.uploadActivityTagging(goal,
					updateGoalListener,
					dbModel.getSleepMode(),
					tripleTapTypeChange);
		} else {
			goBack();
		}
	}

	/**
	 * Reacts only once the session is idle. A finished switch marks refresh and the switched
	 * pedometer, then returns RESULT_OK. A failed switch asks whether to ignore the old device's
	 * data, a failed LED play shows the "not around" alert, and any other failed type shows the
	 * generic sync failure. Other idle phases do nothing.
	 */
	private void updateUI() {
		int sessionTerminalState = currentSessionEvent.getSessionPhase();
		if (SyncPhaseOptions.isIdle(sessionTerminalState)) {
			int sessionType = currentSessionEvent.getSessionType();
			if (sessionTerminalState == SyncPhaseOptions.ENDED) {
				if (sessionType == SyncLog.SyncMode.SWITCH_DEVICE) {
					RefreshManager
							.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
					PedometerService.getInstance().setPedometerSwitched(true);
					DialogUtils.dismissProgress(this);
					setResult(RESULT_OK);
					finish();
				}
			} else {
				if (sessionTerminalState == SyncPhaseOptions.ENDED_FAILED) {
					if (sessionType == SyncLog.SyncMode.SWITCH_DEVICE) {
						DialogUtils.dismissProgress(this);
						showIngoreCurrentDeviceDataDialog();
						return;
					}

					if (sessionType == SyncLog.SyncMode.PLAY_LED) {
						DialogUtils.dismissProgress(this);
						showFailedScanDeviceDialog();
						return;
					} else {
						showSyncFailedDialog();
					}
				}
			}
		}
	}

	/**
	 * The progress message names the device being replaced; updateUI dismisses it when the switch
	 * session ends.
	 */
	private void useThisDevice() {
		if (!checkingBeforeSync()) {
			return;
		}

		String message = getString(R.string.alert_saving_data_and_unlink);
		message = String.format(message, PedometerService.getInstance()
				.getCurrentPedometer().getDeviceAlias());

		DialogUtils.alertProgress(this, message);
		syncService.startSwitchDeviceSession(pedometer);
	}	

	protected void hideDialog() {
		DialogUtils.dismissProgress(this);
	}

	/**
	 * A Bluetooth result only toasts. When a device was chosen in ChooseDevicesActivity, this
	 * screen also returns RESULT_OK and closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {
				ToastUtils.showToast(this,
						R.string.toast_bluetooth_has_turn_on);
			} else {
				ToastUtils.showToast(this, R.string.toast_problem_on_bt);
			}
			break;

		case REQUEST_CHOOSE_DEVICE:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);// go back
				finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (saveProfileMenu.isVisible()) {
			setViewStatus(false);
			return;
		}

		pushChangedDataToServer();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the connect-apps section together with its arrow.
		case R.id.press_hold_button:
			if (connectApps.getVisibility() == View.GONE) {
				connectApps.setVisibility(View.VISIBLE);
				arrow3Iv.setVisibility(View.VISIBLE);
			} else {
				connectApps.setVisibility(View.GONE);
				arrow3Iv.setVisibility(View.GONE);
			}
			break;
		case R.id.use_inactive_device:
			startSwitchDevice();
			break;
		case R.id.connect_button:
			// Before login the button opens the login dialog; afterwards it fetches contacts, and
			// the result arrives through onDataChange.
			if (yoStatus == STATUS_CONNECT) 
				showLoginDialog();
			else
				YoIntegrationHelper.getInstance().getYoContacts();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(TextView dialogView, int which, int tag) {
		// The dialog is dismissed before dispatch. In each two-button dialog, index 1 is the
		// second item (OK, Yes, confirm), because cancel or no is listed first.
		alertDialog.dismiss();

		if (tag == PLAY_ANIMATION_DIALOG) {
			if (which == 1) {
				showMyDevice(pedometer);
			}
		} else if (tag == DIALOG_USE_AS_CURRENT) {
			if (which == 1) {
				useThisDevice();
			}
		} else if (tag == UNLINK_DIALOG_TAG) {
			if (which == 1) {
				// With a server id, the unlink goes through the server and unlinkListener closes
				// the screen. Otherwise the pedometer is only deleted locally and the screen
				// closes at once.
				if ((StringUtils.isNotBlank(pedometer.getServerId()))) {
					unlinkDevice();
					UserEventManager.sharedInstance().logEvent("UnlinkShine");
				} else {
					pedoService.deletePedometer(pedometer);
					UserEventManager.sharedInstance().logEvent("UnlinkShine");
					setResult(RESULT_OK);
					finish();
				}
			}
		} else if (tag == IGNORE_CURRENT_DEVICE_DATA_DIALOG) {
			if (which == 1) {
				try {
					DialogUtils.alertProgress(this, R.string.loading_message);
					PedometerService.getInstance().changeCurrentDevice(
							currentSessionEvent.getPedometerSwitch(),
							changeCurrentDeviceListener);
				} catch (JSONException e) {
					DialogUtils.dismissProgress(this);
					DialogUtils.alertUnexpectedError(this);
				}
			}
		} else if (tag == DIALOG_IGNORE_TAGIN_TAG) {
			if (which == 1) {
				syncService.startSyncing();
			} else {
				syncService
						.setActiveSessionResult(SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN);
				syncService.stopSession(true, false);
			}
		} else if (tag == INCOMPATIBLE_DIALOG) {
			// Only stores the choice; the action that raised the dialog is not retried, but later
			// checks pass this gate.
			if (which == 1) {
				SharedPreferencesUtils.sharedInstance().saveBoolean(
						"shared_ref",
						"pref_sync_anyway",
						true);
			}
		} else if (tag == YO_LOGIN_DIALOG) {
			if (which == 1) 
				YoIntegrationHelper.getInstance()
					.yoLogin(userNameEt.getText().toString(), passWordEt.getText().toString());
		} else if (tag == YO_SETTING_DIALOG) {
			if (which == 0) 
				return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		pedoService = PedometerService.getInstance();
		// The intent must carry the pedometer as a Serializable under this key.
		pedometer = (Pedometer) this
				.getIntent()
				.getExtras()
				.getSerializable("com.obladex.prometheus.extra.DEVICE");
		currentPedometer = pedoService.getCurrentPedometer();

		goalCalculationManager = GoalCalculationManager.getDefault();

		bindSyncService();
		initialDeviceUIModel();
		setActionBar();

		setContentView(R.layout.activity_device_profile);
		setupViews();
		initializeViews();
		LongConnectionHelper.getInstance().setDataChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_profile, menu);
		editProfileMenu = menu.findItem(R.id.menu_edit);
		saveProfileMenu = menu.findItem(R.id.menu_save);

		subMenu = menu.addSubMenu(R.string.settings);
		showMyDeviceMenu = subMenu.add(R.string.show_my_device);
		if (pedometer.isPebbleDevice()) {
			showMyDeviceMenu.setVisible(false);
		}
		if (model.isCurrent) {
			switchOutDeviceMenu = subMenu.add(R.string.switch_out_device);
			if (!pedometer.isPebbleDevice()) {
				settingsMenu = subMenu.add(R.string.settings);
			}
		}

		unlinkDeviceMenu = subMenu.add(R.string.unlink_device);
		// The submenu's own item is the action-bar overflow icon; setViewStatus hides it while
		// editing.
		overflowMenu = subMenu.getItem();
		overflowMenu.setIcon(R.drawable.ic_action_overflow);
		overflowMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataChange(int dataFlag, Object obj) {
		switch (dataFlag) {
		case 0:
			connectAppsBt.setText(R.string.settings);
			yoStatus = STATUS_SEETING;
			break;
		case 1:
			yoStatus = STATUS_SEETING;
			yoContactsList = (ArrayList<String>) obj;
			showYoContactsDialog(yoContactsList);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindSyncService();
		LongConnectionHelper.getInstance().setDataChangeListener(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The null checks are needed because these two items are created only for some devices;
		// showMyDeviceMenu and unlinkDeviceMenu are always created.
		if (settingsMenu != null
				&& item.hashCode() == settingsMenu.hashCode()) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.putExtra(intentExtra, true);
			startActivity(settingsIntent);
			return true;
		}

		if (switchOutDeviceMenu != null
				&& item.hashCode() == switchOutDeviceMenu.hashCode()) {
			Intent chooseDeviceIntent = new Intent(this,
					ChooseDevicesActivity.class);
			startActivityForResult(chooseDeviceIntent, REQUEST_CHOOSE_DEVICE);
			return true;
		}

		if (item.hashCode() == showMyDeviceMenu.hashCode()) {
			showWillPlayAnimationDialog();
			return true;
		}

		if (item.hashCode() == unlinkDeviceMenu.hashCode()) {
			attamptUnlinkDevice();
			return true;
		}

		// Edit and save items still fall through to super after being handled.
		switch (item.getItemId()) {
		case R.id.menu_edit:
			setViewStatus(true);
			break;
		case R.id.menu_save:
			updateAlias();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshActivityTaggingViews();
	}

	/**
	 * Puts the snapshot back into the pedometer (saved locally), today's goal and dbModel. The
	 * views are not refreshed here; onResume does that.
	 */
	protected void restoreChangedValues() {
		pedometer.setBookmarkState(originTripleTapBookmark);
		pedoService.saveOrUpdate(pedometer);

		Goal goal = goalCalculationManager.getTodayGoal(true);
		goal.setAutoSleepState(originSleepMode);
		dbModel.setSleepMode(originSleepMode);
		dbModel.activityTagValue = originEventType;
		dbModel.bookmarkValue = originTripleTapBookmark;
	}

	/**
	 * The message depends on whether the device is the real current one and whether it is a Shine;
	 * Shine texts are adapted to the specific device type. Yes is index 1.
	 */
	private void attamptUnlinkDevice() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		String[] items = {getString(R.string.alert_no),
				getString(R.string.alert_yes)};
		String message = null;

		int pedometerType = DeviceManager.getCurrentDeviceType(pedometer);

		if (pedometer.isRealAndCurrent()) {
			if (pedometer.isShineDevice()) {
				message = getString(R.string.alert_unlink_confirm_msg);
				message = DeviceManager.getDefault()
						.getContentAccordingToSpetificDeviceType(message,
								pedometerType);
			} else {
				message = getString(R.string.alert_unlink_pebble_confirm_msg);
			}
		} else {
			if (pedometer.isShineDevice()) {
				message = getString(R.string.alert_unlink_not_current);
				message = DeviceManager.getDefault()
						.getContentAccordingToSpetificDeviceType(message,
								pedometerType);
			} else {
				message = getString(R.string.alert_unlink_pebble_not_current);
			}
		}

		ShineDialogBuilder builder = new ShineDialogBuilder(this, items)
				.setTitle(R.string.alert_confirm).setMessage(message)
				.setTag(UNLINK_DIALOG_TAG);
		alertDialog = builder.createWrapper();
		alertDialog.show();
	}

	/**
	 * Snapshot of the display fields taken once in initialDeviceUIModel.
	 */
	public static class DeviceUIModel {
		public String deviceAlias;
		public String deviceTypeString;
		public long lastSyncTime;
		public int batteryLevel;
		public boolean isCurrent;
	}

	DeviceUIModel model = new DeviceUIModel();

	ShineSettingToggleView.OnCheckedToggleViewChangeListener toggleViewChangeListener = new ShineSettingToggleView.OnCheckedToggleViewChangeListener() {

		@Override
		public void onCheckedChange(ShineSettingToggleView view,
				boolean isChecked) {
			// Turning tagging off hides the list and sets the tag to 0 (none). Turning it on
			// restores the event type from the remembered picker index for the current sleep
			// state.
			if (view == enableActivityTagging) {
				dbModel.turnOnBookmark(isChecked);
				if (!isChecked) {
					activityTaggingSettings.setVisibility(View.GONE);
					dbModel.activityTagValue = 0; // none
				} else {
					activityTaggingSettings.setVisibility(View.VISIBLE);
					dbModel.activityTagValue = DeviceUtils
							.getEventTypeFromRadioIndex(
									dbModel.activityTagPickerIndex,
									dbModel.isEnabledAutoSleep);
				}
			} else if (view == enableAutoSleepTracking) {
				// Both sleep flags follow the switch before the list is rebuilt, because
				// refreshActivityTaggingList and the radio listener read isEnabledAutoSleep.
				dbModel.isCheckedSleepToggleUI = isChecked;
				dbModel.isEnabledAutoSleep = isChecked;
				refreshActivityTaggingList(isChecked);
			}
		}
	};

	private RequestListener<PedometerRequest> updatePedometerListener = new RequestListener<PedometerRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(TAG, error.toString());
			hideDialog();
			DialogUtils.alertUnexpectedError(mContext);
		}

		@Override
		public void onResponse(PedometerRequest response) {
			// On 200 the server id and updatedAt are copied back; on 210 the local pedometer takes
			// the server's values. Either way it is saved, flagged as changed, and the chain goes
			// on to the goal upload.
			if (response.getStatusCode() == 200) {// ok

				pedometer.setServerId(response.pedometer.getServerId());
				pedometer.setUpdatedAt(response.pedometer.getUpdatedAt());
				pedoService.saveOrUpdate(pedometer);
				pedoService.setPedometerChanged(true);

				updateTodayGoal();
				
			} else if (response.getStatusCode() == 210) { // conflict
				/* will go on update goal */
				pedometer.updatePedometerValuesFromPedometer(response.pedometer);
				pedoService.saveOrUpdate(pedometer);
				pedoService.setPedometerChanged(true);

				updateTodayGoal();
			} else {
				hideDialog();
				DialogUtils.alertUnexpectedError(mContext);
			}
		}
	};

	private RequestListener<GoalRequest> updateGoalListener = new RequestListener<GoalRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			android.util.Log.w(TAG, error.toString());
			hideDialog();
			DialogUtils.alertUnexpectedError(mContext);
		}

		@Override
		public void onResponse(GoalRequest response) {

			// The server id and updatedAt are copied onto the original goal before the status is
			// checked.
			Goal originGoal = response.originalGoal;
			originGoal.setServerId(response.goal.getServerId());
			originGoal.setUpdatedAt(response.goal.getUpdatedAt());

			// On 200 the tagging change is recorded and the goal is synced locally; on 210 the
			// server's goal is forced in. Both request a simple refresh and close the screen.
			if (response.getStatusCode() == 200) {// ok

				originGoal.addTripleTapTypeChange(tripleTapTypeChange);

				goalCalculationManager.syncServerToLocal(originGoal);

				RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
				goBack();

			} else if (response.getStatusCode() == 210) { // conflict

				goalCalculationManager.forceToUpdate(response.goal);

				RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
				goBack();

			} else {
				hideDialog();

				DialogUtils.alertUnexpectedError(mContext);
			}
		}
	};

	private RequestListener<UnlinkRequest> unlinkListener = new RequestListener<UnlinkRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			android.util.Log.w(TAG, error.toString());
			hideDialog();
			DialogUtils.alertUnexpectedError(DeviceProfileActivity.this);
		}

		@Override
		public void onResponse(UnlinkRequest response) {
			hideDialog();

			// 210 is treated as success too. A current device also clears the current-device
			// selection with -1 before the local delete and the close.
			if (response.getStatusCode() == 200
					|| response.getStatusCode() == 210) {
				if (pedometer.isCurrent()) {
					DeviceManager.getDefault().setCurrentDevice(-1);
				}

				pedoService.deletePedometer(pedometer);
				setResult(RESULT_OK);// go back
				finish();
			} else {
				DialogUtils.alertUnexpectedError(DeviceProfileActivity.this);
			}

		}
	};

	private RequestListener<DevicesRequest> changeCurrentDeviceListener = new RequestListener<DevicesRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			DialogUtils.dismissProgress(DeviceProfileActivity.this);
			DialogUtils.alertUnexpectedError(DeviceProfileActivity.this);
		}

		@Override
		public void onResponse(DevicesRequest response) {
			DialogUtils.dismissProgress(DeviceProfileActivity.this);

			Pedometer syncedPedo = response.newDevice;
			// The new device becomes current. A real old device is demoted and its sync times are
			// carried over; a placeholder old device is deleted and the times are set to now. The
			// times are then pushed to the server without a listener before closing with
			// RESULT_OK.
			if (response.getStatusCode() == 200) {
				syncedPedo.setCurrent(true);

				if (currentPedometer.isRealAndCurrent()) {
					currentPedometer.setCurrent(false);
					PedometerService.getInstance().saveOrUpdate(
							currentPedometer);

					syncedPedo.setLastSuccessfulSyncedTime(currentPedometer
							.getLastSuccessfulSyncedTime());
					syncedPedo.setLastSyncedTime(currentPedometer
							.getLastSyncedTime());
				} else {
					pedoService.deletePedometer(currentPedometer);

					syncedPedo.setLastSuccessfulSyncedTime(DateUtil
							.getCurrentTimeInSeconds());
					syncedPedo.setLastSyncedTime(syncedPedo
							.getLastSuccessfulSyncedTime());
				}
				
				PedometerService.getInstance().saveOrUpdate(syncedPedo);

				LinkedHashMap<String, Object> changedValue = new LinkedHashMap<String, Object>();
				changedValue.put("serverId", syncedPedo.getServerId());
				changedValue.put("lastSyncedTime", syncedPedo.getLastSyncedTime());
				changedValue.put("lastSuccessfulSyncedTime", syncedPedo.getLastSuccessfulSyncedTime());
				changedValue.put("updatedAt", syncedPedo.getUpdatedAt());
				
				PedometerService.getInstance().putChangedValueToServer(null, changedValue);
				
				setResult(RESULT_OK);// go back
				finish();
			} else {// something wrong, show a dialog to tell user

				DialogUtils.alertUnexpectedError(DeviceProfileActivity.this);
			}
		}

	};

}
