/*
 * Runs the device-linking step of registration. A tap on the link text checks for Bluetooth LE
 * support or a saved "sync anyway" choice, then checks the network, the current sync session phase
 * and the Bluetooth adapter. If all pass, it starts a link session through a communicator from the
 * host DeviceSetupActivity. While a session runs, public methods let the caller change the title
 * and link text, show update progress, rotate random DSN messages, or reset the screen so the user
 * can tap to retry. Two dialogs share one AlertDialogWrapper: one for unsupported hardware, and a
 * simulated-device colour picker that sets a test colour category before starting a test-mode
 * session.
 */
package com.obladex.prometheus.registration.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.services.syncing.LinkShineCommunicator;
import com.obladex.prometheus.services.syncing.PebbleCommunicator;
import com.obladex.prometheus.services.syncing.dsn.DSNRandomMessageHelper;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.TestConfigManager;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

public class DeviceSetupFragment extends RegistrationFragment implements ShineDialogBuilder.OnClickOnShineDialog {
    public static final String TAG = DeviceSetupFragment.class.getSimpleName();

    public static final String EXTRA_DEVICE_TYPE = "com.obladex.prometheus.extra.deviceType";

    /**
     * Request code for the system prompt that turns Bluetooth on, matched in onActivityResult. It
     * shares the value 1 with INCOMPATIBLE_DIALOG without clashing, because that constant is a
     * dialog tag checked only in onClick.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int INCOMPATIBLE_DIALOG = 1;
    private static final int DEBUG_SELECT_DEVICE_COLOR_DIALOG = 2;
    private TextView linkView;
    private TextView linkMessageView;
    private TextView dsnMessageView;
    private TextView linkLogView;
    private ProgressBar progressBar;
    private ProgressBar icsProgressBar;
    private View headerDividerView;
    private TextView linkTitleTv;
    /**
     * Passed to startSession on every non-Pebble link attempt; nothing in this class changes it
     * from true.
     */
    private boolean isEnableOTA = true;

    /**
     * Delay in milliseconds between DSN messages once rotation has started; the runnable reposts
     * itself with it.
     */
    protected final int UPDATE_DSN_TEXT_INTERVAL = 4000;
    /**
     * Bound to the main looper, so the DSN runnable always updates views on the UI thread.
     */
    private Handler dsnHandler = new Handler(Looper.getMainLooper());
    /**
     * Device type read from the arguments, or -1 when absent. It picks the device name in the
     * reminder, the communicator branch in performLink, and the colour list and mapping in the
     * debug dialog.
     */
    private int currentType = -1;
    /**
     * Shared by both dialogs, so a new dialog opens only when neither is showing; onClick
     * dismisses whichever is stored here.
     */
    private AlertDialogWrapper alertDialog;

    /**
     * The type travels in the arguments bundle rather than a field, so onCreate can read it again
     * after the system recreates the fragment.
     */
    public static DeviceSetupFragment newInstance(int type) {
        DeviceSetupFragment deviceSetupFragment = new DeviceSetupFragment();

        Bundle data = new Bundle();
        data.putInt(EXTRA_DEVICE_TYPE, type);
        deviceSetupFragment.setArguments(data);

        return deviceSetupFragment;
    }

    /**
     * Chooses "Shine" or "Flash" from currentType and uses "Shine/Flash" for any other value,
     * including -1 and PEBBLE. The name is then placed into the reminder string through
     * buildTextSpans.
     */
    private Spannable buildRemindMessage() {
        String deviceName = "Shine/Flash";
        switch (currentType) {
            case EvlariaDeviceOptions.EVLARIA_SHINE:
                deviceName = "Shine";
                break;
            case EvlariaDeviceOptions.EVLARIA_FLASH:
                deviceName = "Flash";
                break;
            default:
                deviceName = "Shine/Flash";
                break;
        }
        return PrometheusUtils.buildTextSpans(getString(R.string.sign_up_link_shine_remind), new String[]{deviceName}, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Relies on arguments set by newInstance; -1 marks a missing type and leads to the default
        // branches elsewhere.
        currentType = data.getInt(EXTRA_DEVICE_TYPE, -1);

        UserEventManager.sharedInstance().logEvent("m_evlaria_signup_link_device");

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, which is why InflateParams is suppressed; the container's
        // layout params are not applied to the root view.
        View userProfileView = inflater.inflate(R.layout.fragment_device_setup, null, false);
        linkLogView = (TextView) userProfileView.findViewById(R.id.link_log);
        linkLogView.setMovementMethod(new ScrollingMovementMethod());
        linkView = (TextView) userProfileView.findViewById(R.id.tap_to_link_tv);
        progressBar = (ProgressBar) userProfileView.findViewById(R.id.sign_in_progress_bar);
        headerDividerView = userProfileView.findViewById(R.id.header_divider);

        linkTitleTv = (TextView) userProfileView.findViewById(R.id.device_setup_title_tv);
        icsProgressBar = (ProgressBar) userProfileView.findViewById(R.id.update_progress_bar);
        // The link progress bar runs from 0 to 100 and starts empty.
        progressBar.setMax(100);

        progressBar.setProgress(0);

        linkMessageView = (TextView) userProfileView.findViewById(R.id.link_message_tv);
        linkMessageView.setText(buildRemindMessage());
        dsnMessageView = (TextView) userProfileView.findViewById(R.id.dsn_message_tv);

        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Linking goes ahead when the device passes the BLE and OS check, or when the user
                // once chose "sync anyway" in the incompatible dialog and that choice was saved to
                // preferences; otherwise the dialog is shown.
                if (VersionCheckService.hasBTLEAndOSSupport(DeviceSetupFragment.this.getActivity())
                		|| SharedPreferencesUtils.sharedInstance().getBoolean("shared_ref", "pref_sync_anyway", false)) {
                    performLink();
                } else {
                    showIncompatibleDialog();
                }
            }
        });

        setUpDebugModeViews();


        return userProfileView;
    }

    private void setUpDebugModeViews() {
        // INVISIBLE rather than GONE, so the log view still takes up its space in the layout.
        linkLogView.setVisibility(View.INVISIBLE);
    }

    private LinkShineCommunicator getLinkShineCommunicator() {
        // The host activity must be a DeviceSetupActivity, or this cast throws ClassCastException;
        // getPebbleCommunicator relies on the same rule.
        final DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        return activity.getLinkService();
    }

    private PebbleCommunicator getPebbleCommunicator() {
        final DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        return activity.getPebbleService();
    }

    /**
     * Checks run in this order: network, session phase, adapter present, adapter enabled. Each
     * failure returns before any UI changes. After the Bluetooth prompt, linking does not resume
     * by itself, so the user has to tap again.
     */
    public void performLink() {

        if (!PrometheusUtils.networkCheckForSyncing(getActivity())) {
    		return;
    	}
        // only start linking when no other session is in progress
        int sessionState = getLinkShineCommunicator().getActiveSessionPhase();
        Log.d(TAG, "current session phase is " + sessionState);

        // Only IDLE, ENDED, ENDED_FAILED and STREAMING_USER_INPUT_EVENTS count as free. Any other
        // phase means a session is active, so the connecting toast is shown instead.
        if (sessionState != SyncPhaseOptions.IDLE
                && sessionState != SyncPhaseOptions.ENDED
                && sessionState != SyncPhaseOptions.ENDED_FAILED
                && sessionState != SyncPhaseOptions.STREAMING_USER_INPUT_EVENTS) {

            ToastUtils.showToast(getActivity(), R.string.toast_connecting_device);
            return;
        }

        // BT is off, prompt to open
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth support.
        if (bluetoothAdapter == null) {
            ToastUtils.showToast(getActivity(), R.string.toast_problem_on_bt);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }
        // BT is on, start linking
        enabledBackBtn(false);
        linkView.setText(R.string.linking);
        linkView.setEnabled(false);
        headerDividerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        icsProgressBar.setProgress(0);
        icsProgressBar.setVisibility(View.GONE);

        // The chosen type is registered with DeviceManager before either communicator starts its
        // session.
        DeviceManager.getDefault().setCurrentDevice(currentType);

        switch (currentType) {
            case EvlariaDeviceOptions.PEBBLE:
                // The Pebble path does not check whether its session started, so the UI stays in
                // the linking state either way.
                getPebbleCommunicator().startLinkSession();
                break;
            default:
                // The required model number is set only when a session actually started. If
                // startSession fails, the UI returns to the retry state.
                if (getLinkShineCommunicator().startSession(isEnableOTA)) {
                    getLinkShineCommunicator().getActiveSession().setRequiredModelNumber(currentType);
                } else {
                    enabledBackBtn(true);
                    refreshViewToLinkAgain();
                    // Returning here also skips keepScreenOn, so a failed start does not hold the
                    // screen on.
                    return;
                }
                break;
        }

        // Reached only after a session has started: DSN rotation is cleared, the reminder text
        // comes back, and the screen is kept on while linking.
        stopRandomizingDSNMessage();
        keepScreenOn();
    }


    /**
     * Restores the tap-to-retry state and clears DSN rotation. It leaves the back button alone;
     * performLink re-enables it before calling this method on a failed start.
     */
    public void refreshViewToLinkAgain() {
        linkView.setText(R.string.tap_to_try_again);
        linkView.setEnabled(true);
        headerDividerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        stopRandomizingDSNMessage();
    }


    public void updateLinkState(int state) {
        // Only the SPECIAL_OADING phase starts DSN rotation; every other state is ignored here.
        if (state == SyncPhaseOptions.SPECIAL_OADING) {
            startRandomizingDSNMessage();
        }
    }

    public void setTextForTitleTv(String title) {
        linkTitleTv.setText(title);

    }

    public void setTextForLinkView(String title) {
        linkView.setText(title);
    }

    /**
     * Takes a fraction from 0 to 1. At 0 the bar is hidden; at 1 or more it is hidden and the
     * label goes back to linking; in between it is shown and labelled updating. The bar value is
     * the fraction times 100, truncated, so 0.376 becomes 37. The null check covers calls made
     * before onCreateView.
     */
    public void setProgress(float progress) {
        if (icsProgressBar != null) {
            if (progress == 0) {
                icsProgressBar.setVisibility(View.GONE);
            } else if (progress >= 1.0f) {
                icsProgressBar.setVisibility(View.GONE);
                linkView.setText(R.string.linking);
            } else {
                icsProgressBar.setVisibility(View.VISIBLE);
                icsProgressBar.setEnabled(true);
                linkView.setText(R.string.updating);
            }
            icsProgressBar.setProgress((int) (progress * 100));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending DSN runnable, so it does not fire after the fragment is destroyed.
        stopRandomizingDSNMessage();
    }


    /**
     * Delegates to the host, which must be a BaseFragmentActivity; allowAutoLockWhileScreenOn
     * below casts the same way.
     */
    protected void keepScreenOn() {
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        activity.keepScreenOn();
    }

    protected void allowAutoLockWhileScreenOn() {
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        activity.allowAutoLockWhileScreenOn();
    }

    /**
     * Shows a new random message and reposts itself every UPDATE_DSN_TEXT_INTERVAL milliseconds
     * while dsnMessageView exists. The chain ends only when removeCallbacks runs, either here or
     * in stopRandomizingDSNMessage.
     */
    final Runnable randomizeDSNMessageRunnable = new Runnable() {

        @Override
        public void run() {
            if (dsnMessageView != null) {
                dsnMessageView.setText(DSNRandomMessageHelper.getRandomMessage());
                dsnHandler.postDelayed(randomizeDSNMessageRunnable, UPDATE_DSN_TEXT_INTERVAL);
            } else {
                dsnHandler.removeCallbacks(randomizeDSNMessageRunnable);
            }
        }
    };

    /**
     * Hides the DSN view, restores the device reminder and cancels the rotation. It is called on a
     * successful link start, on retry and in onDestroy.
     */
    public void stopRandomizingDSNMessage() {
        dsnMessageView.setVisibility(View.GONE);
        linkMessageView.setText(buildRemindMessage());
        dsnHandler.removeCallbacks(randomizeDSNMessageRunnable);
    }

    /**
     * Shows one message at once and replaces the reminder with the DSN warning. The first rotation
     * runs after 100 ms, and each one after that every 4000 ms.
     */
    public void startRandomizingDSNMessage() {
        dsnMessageView.setVisibility(View.VISIBLE);
        dsnMessageView.setText(DSNRandomMessageHelper.getRandomMessage());
        linkMessageView.setText(R.string.dsn_warning);
        dsnHandler.postDelayed(randomizeDSNMessageRunnable, 100L);
    }

    public void setDebugLog(String log) {
        if (linkLogView != null) {
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only reports the result of the Bluetooth prompt with a toast; super is called for every
        // request code.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtils.showToast(getActivity(), R.string.toast_bluetooth_has_turn_on);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.toast_problem_on_bt);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showIncompatibleDialog() {
        // Opens only when no dialog is showing and DialogUtils allows an alert. Button index 0 is
        // cancel and index 1 is sync anyway, which is the index onClick checks. The dialog is not
        // cancelable, so one of the two buttons has to be pressed.
        if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(getActivity())) {
        	String cancelText = getString(R.string.alert_cancel);
        	String syncWith = getString(R.string.sync_anyway);
            String message = DeviceManager.getDefault().getContentAccordingToDevice(getActivity().getString(R.string.alert_uncompatible));
        	alertDialog = new ShineDialogBuilder(getActivity(), new String[]{cancelText, syncWith}).setTitle(R.string.alert_title_device_unspported).setMessage(message).setTag(INCOMPATIBLE_DIALOG).createWrapper();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    private void showSelectDeviceColorDialog() {
        // The colour list depends on the type. Its order must match the index cases in
        // setColorCategory, and the last two entries are always Default and Cancel. For other
        // types the list stays null.
        if ((alertDialog == null || !alertDialog.isShowing()) && DialogUtils.shouldShowAlert(getActivity())) {
        	String[] shineColors = null;
        	
        	if (currentType == EvlariaDeviceOptions.EVLARIA_FLASH) {
        		shineColors = new String[]{"Black", "Green", "LightBlue", "Pink", "Red", "Teal", "White",  "Default", "Cancel"};
        	} else if (currentType == EvlariaDeviceOptions.EVLARIA_SHINE) {
        		shineColors = new String[]{"Gray", "Black", "Champagne", "Coral", "Red", "Seaglass", "Storm", "Topaz",  "Wine", "Default", "Cancel"};
        	}
        	 
        	ShineDialogBuilder builder = new ShineDialogBuilder(getActivity(), 1, shineColors);
            builder.setTitle("Simulated Device").setMessage("Which color you want to simulated").setDelegate(this).setTag(DEBUG_SELECT_DEVICE_COLOR_DIALOG);
            alertDialog = builder.createWrapper();
                alertDialog.show();
            }
    }

    @Override
    public void onClick(TextView alertDialog, int buttonIndex, int tag) {
        // The stored dialog is dismissed first, then the click is routed by tag. For the
        // incompatible dialog, index 1 saves the sync-anyway preference, so later taps skip the
        // compatibility check, and then starts linking.
        this.alertDialog.dismiss();
        if (tag == INCOMPATIBLE_DIALOG) {
            if (buttonIndex == 1) {
                SharedPreferencesUtils.sharedInstance().saveBoolean("shared_ref", "pref_sync_anyway", true);
                performLink();
            }
        } else if (tag == DEBUG_SELECT_DEVICE_COLOR_DIALOG) {
            setColorCategory(buttonIndex);
        }
    }

    /**
     * The index follows the colour list shown in the dialog. For example, Flash index 4 (Red)
     * stores 'C' and then starts a test session. The Cancel index, 8 for Flash and 10 for Shine,
     * reaches a default case and returns without starting a session. For any other type no
     * category is set, but the test session still starts.
     */
    private void setColorCategory(int index) {
        if (currentType == EvlariaDeviceOptions.EVLARIA_FLASH) {
            switch (index) {
                case 0: // Black
                    TestConfigManager.setDeviceColorCategory('A');
                    break;
                case 1: // Green
                    TestConfigManager.setDeviceColorCategory('F');
                    break;
                case 2: // LightBlue
                    TestConfigManager.setDeviceColorCategory('G');
                    break;
                case 3: // Pink
                    TestConfigManager.setDeviceColorCategory('E');
                    break;
                case 4: // Red
                    TestConfigManager.setDeviceColorCategory('C');
                    break;
                case 5: // Teal
                    TestConfigManager.setDeviceColorCategory('D');
                    break;
                case 6: // White
                    TestConfigManager.setDeviceColorCategory('B');
                    break;
                case 7: // Default
                    TestConfigManager.setDeviceColorCategory('A');
                    break;
                default:
                    return;
                }
        } else if (currentType == EvlariaDeviceOptions.EVLARIA_SHINE) {
            switch (index) {
                case 0: // Gray
                    TestConfigManager.setDeviceColorCategory('A');
                    break;
                case 1: // Black
                    TestConfigManager.setDeviceColorCategory('B');
                    break;
                case 2: // Champagne
                    TestConfigManager.setDeviceColorCategory('H');
                    break;
                case 3: // Coral
                    TestConfigManager.setDeviceColorCategory('K');
                    break;
                case 4: // Red
                    TestConfigManager.setDeviceColorCategory('F');
                    break;
                case 5: // Seaglass
                    TestConfigManager.setDeviceColorCategory('L');
                    break;
                case 6: // Storm
                    TestConfigManager.setDeviceColorCategory('J');
                    break;
                case 7: // Topaz
                    TestConfigManager.setDeviceColorCategory('G');
                    break;
                case 8: // Wine
                    TestConfigManager.setDeviceColorCategory('M');
                    break;
                case 9: // Default
                    TestConfigManager.setDeviceColorCategory('A');
                    break;
                default:
                    return;
            }
        }
         
        // Runs only after a category case matched, or when the type is neither Flash nor Shine.
        getLinkShineCommunicator().startSessionInTestMode();
    }

}
