/*
 * Runs a firmware update of the paired device over Bluetooth LE through the shared sync
 * communicator, showing progress and the outcome. A tap on the update text checks device support
 * or a stored sync-anyway flag, then the network and the Bluetooth adapter's presence and state,
 * and starts a session only when none is running. The communicator reports back through
 * updateUIHandler, which stores the event in a field and then runs the matching progress, log,
 * outcome or prompt update via runOnUiThread. The running flag gates restarts and the back key and
 * toggles keeping the screen on. All dialogs share the alertDialog field and report their buttons
 * to onClick, routed by tag.
 */
package com.obladex.prometheus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obladex.prometheus.enums.SyncEventOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.services.syncing.LinkingSyncingEvent;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

public class UpdateFirmwareActivity extends BaseFragmentActivity implements ShineDialogBuilder.OnClickOnShineDialog {
	public static final String TAG = "UpdateFirmwareActivity";

	/**
	 * Tags that onClick uses to tell which dialog a button press came from.
	 */
	private static final int INCOMPATIBLE_DIALOG = 100;
	private static final int DIALOG_IGNORE_TAGIN_TAG = 101;
	/**
	 * Request code matched in onActivityResult for the Bluetooth enable prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private ProgressBar progressBar;
	private TextView updateView;
	private TextView updateLogView;
	private AlertDialogWrapper alertDialog;

	private SyncShineCommunicator syncService;

	/**
	 * Fraction reported by the session; updateOADProgress scales it by 100 for the bar.
	 */
	private float currentProgress;
	/**
	 * True while an update session is in progress; changed only through setRunningState.
	 */
	private boolean running;
	/**
	 * Latest session event, written by both SESSION_CHANGED and GET_USER_INPUT messages and read
	 * by the outcome handlers and the prompt.
	 */
	private LinkingSyncingEvent currentSessionEvent;
	private LinkingSyncingEvent currentLogEvent;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		context = this;

		// Registers updateUIHandler with the shared communicator so session messages reach this
		// screen; onDestroy releases it.
		bindSyncService();

		progressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
		updateView = (TextView) findViewById(R.id.tap_to_update_tv);
		updateLogView = (TextView) findViewById(R.id.update_log);
		TextView remindView = (TextView) findViewById(R.id.update_view_remind);
		remindView.setText(DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.update_shine_remind)));
		setActionBarTitle(DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.title_activity_update)));

		progressBar.setMax(100);
		progressBar.setProgress(0);
		// Starts idle, which lets the screen lock normally.
		setRunningState(false);
		updateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Either BLE and OS support or a sync-anyway flag saved earlier from the
				// incompatible dialog lets the update start.
				if (VersionCheckService.hasBTLEAndOSSupport(context) || SharedPreferencesUtils.sharedInstance().getBoolean(
						"shared_ref", "pref_sync_anyway", false)) {
					startUpdatingFirmware();
				} else {
					showIncompatibleDialog();
				}
			}
		});
		updateLogView.setVisibility(View.GONE);
	}

	@SuppressLint("HandlerLeak")
	private Handler updateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Each branch captures the event from the message bundle first, then switches to the
			// UI thread, where the stored fields are read.
			if (msg.what == SyncEventOptions.SESSION_CHANGED) {
				currentSessionEvent = new LinkingSyncingEvent(bundle);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			} else if (msg.what == SyncEventOptions.LOG_CHANGED) {
				currentLogEvent = new LinkingSyncingEvent(bundle);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLog();
					}
				});
			} else if (msg.what == SyncEventOptions.PROGRESS_CHANGED) {
				LinkingSyncingEvent event = new LinkingSyncingEvent(bundle);
				currentProgress = event.getCurrentProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateOADProgress();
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

	private void bindSyncService() {
		syncService = SyncShineCommunicator.sharedCommunicator(this);
		syncService.setUpdateUIHandler(updateUIHandler);
	}

	private void unbindSyncService() {
		syncService.onDestroy();
	}

	private void setRunningState(boolean isRunning) {
		// Assigns and tests in one step: the flag is stored, then the screen is kept on while
		// running and allowed to lock otherwise.
		if (running = isRunning) {
			keepScreenOn();
		} else {
			allowAutoLockWhileScreenOn();
		}
	}

	private void updateUI() {
		if (currentSessionEvent != null) {
			int phase = currentSessionEvent.getSessionPhase();
			// An ENDED phase can still be a failure, so the active session's OAD result decides;
			// ENDED_FAILED and API_REQUEST_FAILED always count as failure, and other phases change
			// nothing.
			if (phase == SyncPhaseOptions.ENDED) {
				if (!BTLESessionManager.sharedManager().getActiveSession().isOADFailed()) {
					handleOADSucceeded();
				} else {
					handleOADFailed();
				}
			} else if (phase == SyncPhaseOptions.ENDED_FAILED || phase == SyncPhaseOptions.API_REQUEST_FAILED) {
				handleOADFailed();
			}
		}
	}

	protected void startUpdatingFirmware() {
		// Checks run in order: network, then adapter presence, then enabled state; an update
		// starts only when all pass and no session is running.
		if (PrometheusUtils.networkCheckForSyncing(UpdateFirmwareActivity.this)) {
			if (BluetoothAdapter.getDefaultAdapter() == null) {
				ToastUtils.showToast(this, R.string.toast_problem_on_bt);
			} else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The enable result only produces a toast in onActivityResult; the update is not
				// started from there, so the user taps again.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else if (!running) {
				updateView.setText(getString(R.string.updating));
				setRunningState(true);
				// Progress is reset and drawn before the session starts so the bar does not show
				// an earlier run.
				currentProgress = 0;
				updateOADProgress();

				syncService.startUpdateFirmwareSession();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the communicator before the superclass tears down the activity.
		unbindSyncService();
		super.onDestroy();
	}

	protected void finishUpdateFirmware() {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// While running, the back key only shows a debug toast and the screen stays; otherwise the
		// caller gets RESULT_CANCELED.
		if (running) {
			ToastUtils.debugToast(context, R.string.alert_exit_ota_confirm_msg, Toast.LENGTH_SHORT);
		} else {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				ToastUtils.showToast(this, R.string.toast_bluetooth_has_turn_on);
			} else {
				ToastUtils.showToast(this, R.string.toast_problem_on_bt);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleOADSucceeded() {
		ToastUtils.debugToast(context, R.string.alert_exit_ota_success, Toast.LENGTH_SHORT);
		updateView.setText(getString(R.string.update_complete));
		UserEventManager.sharedInstance().logSyncSuccessEvent(6,
				currentSessionEvent.getDuration());
		// RESULT_OK lets the caller tell a completed update from a back press, which returns
		// RESULT_CANCELED.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void handleOADFailed() {
		ToastUtils.debugToast(context, R.string.alert_exit_ota_failed, Toast.LENGTH_SHORT);
		int errorCode = currentSessionEvent.getResultCode();
		// The error dialog appears only when the event calls for an alert, but the screen is reset
		// either way so the user can tap to retry.
		if (LinkingSyncingEvent.needAlert(currentSessionEvent)) {
			showDialogWithCode(errorCode);
		}
		updateView.setText(getString(R.string.tap_to_update));
		setRunningState(false);
		UserEventManager.sharedInstance().logSyncFailedEvent(6,
				currentSessionEvent.getDuration());
	}

	private void showIncompatibleDialog() {
		// Skipped while another dialog is showing or when DialogUtils disallows alerts.
		if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(this)) {
			String prompt = getString(R.string.alert_uncompatible);
			prompt = DeviceManager.getDefault().getContentAccordingToDevice(prompt);

			// Index 0 is cancel and index 1 is sync anyway, matching the INCOMPATIBLE_DIALOG case
			// in onClick.
			String[] buttons = new String[2];
			buttons[0] = getString(R.string.alert_cancel);
			buttons[1] = getString(R.string.sync_anyway);
			alertDialog = (new ShineDialogBuilder(this, buttons)).setTitle(R.string.alert_title_device_unspported)
					.setMessage(prompt).setTag(INCOMPATIBLE_DIALOG).createWrapper();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}
	
	private void updateOADProgress() {
		// The bar max is 100, so the fraction is scaled and truncated; for example 0.375 becomes
		// 37.
		progressBar.setProgress((int) (currentProgress * 100));// progress bar needs int
	}
	
	private void showDialogWithCode(int errorCode) {
		// A dialog already on screen is closed first, since the field is about to point at the new
		// one.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		// This activity is passed as the click handler; a null result shows nothing.
		alertDialog = DialogUtils.buildSyncFailedDialog(context, 6, errorCode, this, errorCode);
		if (alertDialog != null)
			alertDialog.show();
	}

	@Override
	public void onClick(TextView promptTextView, int buttonIndex, int tag) {
		switch (tag) {
		case INCOMPATIBLE_DIALOG:
			// Choosing sync anyway saves the flag, so later taps skip the support check, and
			// starts the update.
			if (buttonIndex == 1) {
				SharedPreferencesUtils.sharedInstance().saveBoolean("shared_ref",
						"pref_sync_anyway", true);
				startUpdatingFirmware();
			}
			break;
		case DIALOG_IGNORE_TAGIN_TAG:
			alertDialog.dismiss();
			if (buttonIndex == 1) {
				// Index 1 lets the paused session continue; otherwise the session is marked as
				// manually cancelled and stopped.
				syncService.startSyncing();
			} else {
				syncService.setActiveSessionResult(SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN);
				syncService.stopSession(true, false);
			}
			break;
		// Tag 1: button 0 opens the no-lights help, any other button retries the update.
		case 1:
			if (buttonIndex == 0) {
				showNoLightsUrl();
			} else {
				tryUpdateAgain();
			}
			break;
		}
		// Runs for every tag, including ones no case matches, closing the dialog the field
		// currently holds.
		alertDialog.dismiss();
	}

	private void tryUpdateAgain() {
		startUpdatingFirmware();
	}

	private void showNoLightsUrl() {
		DeviceSetupActivity.showNoLightsUrl(this);
	}

	private void showDialogToGetUserInput() {
		int phase = currentSessionEvent.getSessionPhase();
		// Only the tag status check asks for input; other phases show no prompt.
		if (phase == SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS) {
			alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_IGNORE_TAGIN_TAG, R.string.ignore_tagin,
					R.string.alert_title_warn);
			alertDialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button takes the same path as the back key, including the running
		// guard.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateLog() {
		// The log view is hidden in onCreate, so this text stays current but is not shown unless
		// the view is made visible.
		updateLogView.setText(currentLogEvent.getMessage());
	}
}
