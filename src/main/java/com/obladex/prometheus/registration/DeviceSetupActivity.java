/*
 * Runs the screen that links a tracker to the account. The user picks a device type in
 * DeviceManageFragment, or a type arrives in the intent; flash devices then see
 * FlashRemidingFragment, and every path ends in DeviceSetupFragment, with the back and next
 * buttons moving between these steps. The link, sync and pebble communicators all report through
 * one Handler, which stores the latest session, log, user-input or progress event and then updates
 * the fragment or opens a dialog on the UI thread. Every dialog sends its button presses to one
 * onClick(TextView, int, int), keyed by this class's negative tags or by a sync failure code. The
 * link service is bound only once a user id is known, either already stored or freshly downloaded.
 * Support requests are posted form-encoded from a background task.
 */
package com.obladex.prometheus.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.enums.Extra;
import com.obladex.prometheus.enums.LinkingSyncingEventExtraTypes;
import com.obladex.prometheus.enums.SyncEventOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.registration.fragments.DeviceManageFragment;
import com.obladex.prometheus.registration.fragments.DeviceSetupFragment;
import com.obladex.prometheus.registration.fragments.FlashRemidingFragment;
import com.obladex.prometheus.registration.fragments.RegistrationFragment;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.services.syncing.LinkShineCommunicator;
import com.obladex.prometheus.services.syncing.LinkingSyncingEvent;
import com.obladex.prometheus.services.syncing.PebbleCommunicator;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.widgets.DuplicatedSNDialogFragment;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements the dialog-delegate, dialog-click and device-pick callbacks, so fragments and dialogs
 * report back to this activity rather than to their own listeners.
 */
public class DeviceSetupActivity extends BaseNoActionBarActivity implements DuplicatedSNDialogFragment.DialogDelegate, ShineDialogBuilder.OnClickOnShineDialog, DeviceManageFragment.DeviceTypePickListener {
    /**
     * onClick tests these five tags first; any other tag is treated as a sync failure code and
     * goes to the switch in its final branch.
     */
    private static final int DIALOG_CONTACT_ZENDESK_TAG = -1;

    private static final int DIALOG_LIGHT_MOVING_TAG = -2;

    private static final int DIALOG_IGNORE_TAGIN_TAG = -3;

    private static final int DIALOG_USE_AS_CURRENT = -4;

    private static final int IGNORE_CURRENT_DEVICE_DATA_DIALOG = -5;

    private static final String ZENDESK_INVALID_SN_TAG = "pegasus";

    private static final String ZENDESK_DUPLICATE_ISSUE_TAG = "pegasus";

    private static final String ZENDESK_LINKING_ERROR_TAG = "linking_error";

    /**
     * Fragment tag used to find a contact dialog that is already showing, so that
     * showZendeskDialog does not stack a second one.
     */
    private static final String DIALOG_FRAGMENT_TAG = "DIALOG_FRAGMENT_TAG";

    /**
     * Set by showZendeskDialog and read by onClick when the contact dialog's buttons are pressed.
     */
    private DuplicatedSNDialogFragment dialogFragment;

    /**
     * Holds this activity; assigned in onCreate and used by ZendeskRequestTask.onPostExecute to
     * show its result alerts.
     */
    private Context context;

    private static final String UNLINK_INSTRUCTION_URL = "http://help.example/a/tracker/?s=getting-started&f=linking-your-tracker-to-your-smartphone-or-tablet";

    private static final String NO_LIGHT_URL = "http://help.example/a/tracker/?s=troubleshooting&f=my-tracker-won-t-light-up-when-i-double-tap";

    /**
     * The one slot for the alert that is currently shown; each new dialog replaces it, and most
     * paths dismiss the old one first.
     */
    private AlertDialogWrapper alertDialog;

    private LinkShineCommunicator linkService;

    private PebbleCommunicator pebbleService;

    private SyncShineCommunicator syncService;

    /**
     * Latest session-change event written by updateUIHandler; updateUI reads it, and onClick later
     * takes its pedometer switch for the change-device request.
     */
    private LinkingSyncingEvent currentSessionEvent;

    /**
     * Latest log event, read by updateLog.
     */
    private LinkingSyncingEvent currentLogEvent;

    /**
     * Latest event that asks for user input, read by showDialogToGetUserInput.
     */
    private LinkingSyncingEvent currentGetUserInputEvent;

    /**
     * Only the progress value of a progress event is kept; the event object itself is discarded.
     */
    private float currentProgress;

    /**
     * Computed once by checkDeviceSetupState. It decides where back leaves to and where a
     * successful link leads.
     */
    private boolean isSetupDeviceFirstTime = false;

    private RegistrationFragment currentFragment;

    /**
     * Points at the setup fragment once it has been shown; every UI update checks it for null, so
     * events that arrive before that step are ignored.
     */
    private DeviceSetupFragment deviceSetupFragment;

    /**
     * Refreshed on each onResume from the newly bound pebble communicator.
     */
    private boolean isPebbleDetected = false;

    /**
     * Stays at -1 until a type comes from the intent or from the picker; navigateToFragment() uses
     * it to choose the next step.
     */
    private int currentDeviceType = -1;

    @SuppressLint("HandlerLeak")
    private Handler updateUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();

            if (msg.what == SyncEventOptions.SESSION_CHANGED) {
                currentSessionEvent = new LinkingSyncingEvent(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            } else if (msg.what == SyncEventOptions.LOG_CHANGED) {
                currentLogEvent = new LinkingSyncingEvent(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLog();
                    }
                });
            } else if (msg.what == SyncEventOptions.GET_USER_INPUT) {
                currentGetUserInputEvent = new LinkingSyncingEvent(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogToGetUserInput();
                    }
                });
            } else if (msg.what == SyncEventOptions.PROGRESS_CHANGED) {
                LinkingSyncingEvent progressEvent = new LinkingSyncingEvent(data);
                // Only the float is kept; updateOADProgress reads the field when the runnable
                // runs, not the value at the time the message arrived.
                currentProgress = progressEvent.getCurrentProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOADProgress();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lets linkingEventHandler receive bus events; onDestroy unregisters to
        // match.
        PrometheusBus.main.register(this);

        context = this;

        setupNavigationBtns();

        // A DEVICE_TYPE extra skips the picker and opens that type's first step directly. The
        // default of -1 shows DeviceManageFragment instead.
        int deviceType = getIntent().getIntExtra("DEVICE_TYPE", -1);
        if (deviceType != -1) {
            navigateToFragment(deviceType);
        } else {
            // navigate to first fragment
            setupInitialFragment();
        }

        // fetch latest feature config
        APIClientX.CommonAPI.updateFeature();

        // Must run before any back press, because goBackNavigate and performPressBackBtn branch on
        // isSetupDeviceFirstTime.
        checkDeviceSetupState();

        // Binds the link service at once or after the user info download finishes, so linkService,
        // and getLinkService, stay null until then.
        checkAndPullUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the shared link communicator; the null check covers the case where the user
        // info download never succeeded.
        unbindLinkService();

        PrometheusBus.main.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The pebble communicator is released on every pause and bound again in onResume, so it is
        // only attached while the screen is in the foreground.
        unbindPebbleService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindPebbleService();
        // Must follow bindPebbleService, which assigns pebbleService on the line above.
        isPebbleDetected = pebbleService.detectPebbleExist();
    }

    @Override
    public void onClick(View v) {
        // The base class's back and next buttons share this handler. Back walks up the fragment
        // steps and next moves one step forward.
        if (v.getId() == R.id.activity_back_btn) {
            goBackNavigate();
        } else if (v.getId() == R.id.activity_next_btn) {
            navigateToFragment();
        }
    }

    /**
     * Moves one step forward from currentFragment according to currentDeviceType. Shine or pebble
     * goes from the manager to setup; flash goes from the manager to the flash reminder and then
     * to setup. If no branch matches, the transaction re-replaces the unchanged currentFragment
     * under an empty tag.
     */
    private void navigateToFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        String tag = "";
        if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_SHINE || currentDeviceType == EvlariaDeviceOptions.PEBBLE) {
            if (currentFragment instanceof DeviceManageFragment) {
                fragment = DeviceSetupFragment.newInstance(currentDeviceType);
                currentFragment = (RegistrationFragment) fragment;
                deviceSetupFragment = (DeviceSetupFragment) fragment;
                // The class name is the tag, so goBackNavigate can find this step again with
                // findFragmentByTag.
                tag = DeviceSetupFragment.class.getName();
                // The setup step drives linking itself, so there is no next step to offer.
                nextButton.setVisibility(View.GONE);
            }
        } else if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
            if (currentFragment instanceof DeviceManageFragment) {
                fragment = FlashRemidingFragment.newInstance();
                currentFragment = (RegistrationFragment) fragment;
                tag = FlashRemidingFragment.class.getName();

                // The flash reminder is an information step, so next stays visible to continue to
                // setup.
                nextButton.setVisibility(View.VISIBLE);
            } else if (currentFragment instanceof FlashRemidingFragment) {
                fragment = DeviceSetupFragment.newInstance(currentDeviceType);
                currentFragment = (RegistrationFragment) fragment;
                deviceSetupFragment = (DeviceSetupFragment) fragment;
                tag = DeviceSetupFragment.class.getName();

                nextButton.setVisibility(View.GONE);
            }
        }

        transaction.replace(R.id.fragment_content, currentFragment, tag);
        // Each step is pushed on the back stack, which keeps the previous fragment registered
        // under its tag for goBackNavigate.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Entry used when the intent already names a type. It records the type, then opens that type's
     * first step with both buttons hidden except next for flash. preButton is hidden because no
     * earlier fragment was added in this path.
     */
    private void navigateToFragment(int deviceType) {
        setCurrentDeviceType(deviceType);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        String tag = "";
        if (deviceType == EvlariaDeviceOptions.EVLARIA_SHINE || deviceType == EvlariaDeviceOptions.PEBBLE) {
            fragment = DeviceSetupFragment.newInstance(deviceType);
            currentFragment = (RegistrationFragment) fragment;
            deviceSetupFragment = (DeviceSetupFragment) fragment;
            tag = DeviceSetupFragment.class.getName();
            nextButton.setVisibility(View.GONE);
            preButton.setVisibility(View.GONE);
        } else if (deviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
            fragment = FlashRemidingFragment.newInstance();
            currentFragment = (RegistrationFragment) fragment;
            tag = FlashRemidingFragment.class.getName();

            nextButton.setVisibility(View.VISIBLE);
            preButton.setVisibility(View.GONE);
        }

        transaction.replace(R.id.fragment_content, currentFragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Back from the manager leaves the activity: to the profile screen on first setup, otherwise
     * via goBack. From any deeper step, currentFragment is reset to the step being returned to
     * before goBack runs. For example, flash setup goes back to FlashRemidingFragment with next
     * shown again, and the flash reminder goes back to the manager with next hidden.
     */
    private void goBackNavigate() {
        if (currentFragment instanceof DeviceManageFragment) {
            if (isSetupDeviceFirstTime)
                goToProfileSettingActivity();
            else {
                goBack();
            }
            return;
        } else if (currentFragment instanceof DeviceSetupFragment) {
            if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
                nextButton.setVisibility(View.VISIBLE);
                // This lookup depends on the class-name tags set in navigateToFragment.
                currentFragment = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag(FlashRemidingFragment.class.getName());
            } else {
                currentFragment = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag(DeviceManageFragment.class.getName());
            }
        } else if (currentFragment instanceof FlashRemidingFragment) {
            nextButton.setVisibility(View.GONE);
            currentFragment = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag(DeviceManageFragment.class.getName());
        }

        goBack();
    }

    /**
     * The first fragment is added without a back stack entry, so it is the bottom step.
     */
    private void setupInitialFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Passing this activity lets the manager call onDeviceTypePick when a type is chosen.
        currentFragment = DeviceManageFragment.newInstance(this);
        transaction.add(R.id.fragment_content, currentFragment, DeviceManageFragment.class.getName());
        transaction.commit();
    }

    private void setCurrentDeviceType(int type) {
        currentDeviceType = type;
    }

    //=================================================================================================
    //Activity Navigation
    //=================================================================================================

    private void goToProfileSettingActivity() {
        ActivityFlowController.sharedController().showScreen(this, ActivityFlowOptions.USER_INFO_ACTIVITY, false, null);
    }

    private void navToTutorial() {
        ActivityFlowController.sharedController().showScreen(this, ActivityFlowOptions.TUTORIAL_ACTIVITY, true, null);
    }

    //end Activity Navigation

    //=================================================================================================
    //Device Setup State
    //=================================================================================================

    private void checkDeviceSetupState() {
        // Setup counts as first-time when the intent's last-screen extra names the user info
        // screen, or when the flow controller's last activity id is this activity's id. For
        // example, a launch from user info sets the flag, so back from the picker returns to user
        // info rather than closing.
        int lastScreen = getIntent().getIntExtra(Extra.EXTRA_LAST_SCREEN, -1);
        boolean isFromProfileSetting = lastScreen == ActivityFlowOptions.USER_INFO_ACTIVITY;
        boolean isFromApp = ActivityFlowController.sharedController().getLastActivityId() == ActivityFlowOptions.DEVICE_SETUP_ACTIVITY;

        isSetupDeviceFirstTime = isFromProfileSetting || isFromApp;
    }

    //end Device Setup State

    //=================================================================================================
    //Service Binding Methods
    //=================================================================================================

    private void bindLinkService() {
        // Attaching updateUIHandler routes the link communicator's session, log, input and
        // progress messages into this activity.
        linkService = LinkShineCommunicator.sharedCommunicator(this);
        linkService.setUpdateUIHandler(updateUIHandler);
    }

    private void bindPebbleService() {
        pebbleService = PebbleCommunicator.sharedCommunicator(getApplicationContext());
        pebbleService.setUpdateUIHandler(updateUIHandler);
    }

    //end Service Binding Methods

    //=================================================================================================
    //Linking And Syncing UI Update
    //=================================================================================================

    @Subscribe
    public void linkingEventHandler(LinkingSyncingEvent linkingSyncingEvent) {
        // Bus events only feed the debug log. The same text path is used for LOG_CHANGED messages
        // in updateLog.
        if (deviceSetupFragment != null) {
            deviceSetupFragment.setDebugLog(linkingSyncingEvent.getMessage());
        }
    }

    /**
     * Reacts to the three terminal phases of a session. Success moves on, a failure shows an alert
     * or retries, and an API failure shows a network error. Then the fragment is told the phase.
     * Any other phase only reaches updateDeviceSetupFragment.
     */
    private void updateUI() {
        if (deviceSetupFragment != null && currentSessionEvent != null) {
            int sessionPhase = currentSessionEvent.getSessionPhase();
            final int sessionType = currentSessionEvent.getSessionType();

            if (sessionPhase == SyncPhaseOptions.ENDED) {
                if (sessionType == SyncLog.SyncMode.SWITCH_DEVICE) {
                    // Marks the pedometer as switched when the finished session was a device
                    // switch.
                    PedometerService.getInstance().setPedometerSwitched(true);
                }
                setBackButtonState(true);
                // On first setup, a current device of 2 goes to the home screen and any other
                // value goes to the tutorial. Later setups just finish with RESULT_OK.
                if (isSetupDeviceFirstTime) {
                    if (2 == DeviceManager.getDefault().getCurrentDevice()) {
                        navToHomeScreen();
                    } else {
                        navToTutorial();
                    }
                } else {
                    finishDeviceSetup();
                }
                UserEventManager.sharedInstance().logSyncSuccessEvent(10, currentSessionEvent.getDuration());
            } else if (sessionPhase == SyncPhaseOptions.ENDED_FAILED || sessionPhase == SyncPhaseOptions.ENDED_DSN_FAILED) {
                final int resultCode = currentSessionEvent.getResultCode();
                // needAlert decides whether the failure gets a dialog. Any alert already showing
                // is dismissed so only one is ever visible.
                if (LinkingSyncingEvent.needAlert(currentSessionEvent)) {
                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }

                    // A switch-device session with result code 1 asks whether to ignore the
                    // current device's data. The return skips the refresh, the failure log and the
                    // fragment update below.
                    if (sessionType == SyncLog.SyncMode.SWITCH_DEVICE
                            && resultCode == 1) {
                        DialogUtils.dismissProgress(this);
                        showIngoreCurrentDeviceDataDialog();
                        return;
                    }
                    // The dialog's tag is the result code itself, so its button press lands in
                    // onClick's switch over failure codes.
                    alertDialog = DialogUtils.buildSyncFailedDialog(context, 10, resultCode, this, resultCode);
                    if (alertDialog != null && DialogUtils.shouldShowAlert(this)) {
                        alertDialog.show();
                    }
                } else {
                    // SWITCH_TO_NEW_DEVICE without an alert restarts as a switch-device sync using
                    // the event's pedometer. The return leaves the fragment in its linking state.
                    if (resultCode == SyncFailureOptions.SWITCH_TO_NEW_DEVICE) {
                        startSync(currentSessionEvent.getPedometerSwitch());

                        return;
                    }
                }
                // Re-enables back and resets the fragment so the user can try linking again.
                refreshViewToLinkAgain();
                UserEventManager.sharedInstance().logSyncFailedEvent(10, currentSessionEvent.getDuration());
            } else if (sessionPhase == SyncPhaseOptions.API_REQUEST_FAILED) {
                if (DialogUtils.shouldShowAlert(this)) {
                    DialogUtils.alertNetworkError(this);
                }
                refreshViewToLinkAgain();
                UserEventManager.sharedInstance().logSyncFailedEvent(10, currentSessionEvent.getDuration());
            }
            // Runs for every phase, terminal or not, except the early returns above, so the
            // fragment follows the whole session.
            updateDeviceSetupFragment(sessionPhase);
        }
    }

    private void showContactSupport(String tag, boolean hasInvalidNo, String invalidSN) {
        showZendeskDialog(tag, hasInvalidNo, invalidSN);
    }

    private void updateDeviceSetupFragment(int sessionPhase) {
        if (this.deviceSetupFragment != null) {
            deviceSetupFragment.updateLinkState(sessionPhase);
        }
    }

    private void refreshViewToLinkAgain() {
        setBackButtonState(true);
        if (deviceSetupFragment != null) {
            deviceSetupFragment.refreshViewToLinkAgain();
        }
    }

    private void unbindLinkService() {
        if (linkService != null) {
            linkService.onDestroy();
        }
    }

    private void unbindPebbleService() {
        if (pebbleService != null) {
            pebbleService.onDestroy();
        }
    }

    /**
     * Dismisses any progress dialog and sets the refresh manager's type before returning RESULT_OK
     * to the caller.
     */
    public void finishDeviceSetup() {
        DialogUtils.dismissProgress(this);
        RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns null until bindLinkService has run.
     */
    public LinkShineCommunicator getLinkService() {
        return linkService;
    }

    /**
     * Returns null before the first onResume.
     */
    public PebbleCommunicator getPebbleService() {
        return pebbleService;
    }

    public boolean isPebbleDetected() {
        return isPebbleDetected;
    }

    /**
     * While a long connection is running, the existing sync instance is reused with its streaming
     * variant. The syncService field is assigned in both branches.
     */
    private void startSync(Pedometer pedometer) {
        if (LongConnectionHelper.isLongConnectionRunning()) {
            syncService = SyncShineCommunicator.getInstance();
            SyncShineCommunicator.getInstance().setUpdateUIHandler(updateUIHandler);
            SyncShineCommunicator.getInstance().startSwitchDeviceSessionWhenStreaming(pedometer);
        } else {
            syncService = SyncShineCommunicator.sharedCommunicator(this);
            syncService.setUpdateUIHandler(updateUIHandler);
            // Both branches attach updateUIHandler before the session starts, so the first session
            // event already reaches updateUI.
            syncService.startSwitchDeviceSession(pedometer);
        }
    }

    private void updateLog() {
        if (deviceSetupFragment != null && currentLogEvent != null) {
            deviceSetupFragment.setDebugLog(currentLogEvent.getMessage());
        }
    }

    private void updateOADProgress() {
        if (deviceSetupFragment != null) {
            deviceSetupFragment.setProgress(currentProgress);
        }
    }

    /**
     * Dismisses any current alert and then chooses a prompt by the event's extra code; unknown
     * codes show nothing.
     */
    private void showDialogToGetUserInput() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        int extraCode = currentGetUserInputEvent.getExtraCode();
        int sessionType = currentGetUserInputEvent.getSessionType();

        switch (extraCode) {
            case 0:
            case LinkingSyncingEventExtraTypes.DUPLICATE_CHECK:
                // Code 0 and DUPLICATE_CHECK share the light-moving dialog; hasOpportunity is true
                // only for DUPLICATE_CHECK. Cancelling it, for example with the back key, calls
                // linkService.onCancelPressed.
                boolean hasOpportunity = extraCode == LinkingSyncingEventExtraTypes.DUPLICATE_CHECK;
                alertDialog = DialogUtils.buildLightMovingDialog(this, this, DIALOG_LIGHT_MOVING_TAG, hasOpportunity);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (linkService != null) {
                            linkService.onCancelPressed();
                        }
                    }
                });
                alertDialog.show();
                break;

            case LinkingSyncingEventExtraTypes.STOP_TAGGING_STATUS:
                // During a plain syncing session, a stop-tagging status continues the sync with no
                // prompt. Other sessions ask the user whether to ignore tagging first.
                if (sessionType == SyncLog.SyncMode.SYNCING) {
                    if (syncService != null) {
                        syncService.startSyncing();
                    }
                } else {
                    alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_IGNORE_TAGIN_TAG,
                            R.string.ignore_tagin, R.string.alert_title_warn);
                    alertDialog.show();
                }

                break;

            case LinkingSyncingEventExtraTypes.SWITCH_DEVICE:
                // The confirmation names the currently stored pedometer's alias before switching
                // away from it.
                String currentDeviceName = PedometerService.getInstance().getCurrentPedometer().getDeviceAlias();
                alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_USE_AS_CURRENT,
                        String.format(getString(R.string.alert_use_as_current), currentDeviceName), R.string.alert_title_warn);
                alertDialog.show();
                break;
            default:
                //not handle;
        }
    }

    private void tryLinkAgain() {
        if (deviceSetupFragment != null) {
            // Restarts linking in the setup fragment; nothing happens when that fragment has not
            // been shown yet.
            deviceSetupFragment.performLink();
        }
    }

    private void showUnlinkingInstructionsUrl() {
        PrometheusUtils.redirectToLink(this, UNLINK_INSTRUCTION_URL);
    }

    /**
     * Static, so any activity can open the no-lights help page.
     */
    public static void showNoLightsUrl(Activity activity) {
        PrometheusUtils.redirectToLink(activity, NO_LIGHT_URL);
    }

    @Override
    public void onClick(TextView textView, int buttonIndex, int tag) {
        // Tags of this class's own dialogs are handled first. Button index 1 is the positive
        // action for each of them.
        if (tag == DIALOG_CONTACT_ZENDESK_TAG) {
            //user click contact support
            if (buttonIndex != 1) {
                dialogFragment.dismiss();
            } else {
                // The contact dialog closes only when performSubmitAction returns true; otherwise
                // it stays open.
                if (dialogFragment != null && dialogFragment.performSubmitAction()) {
                    dialogFragment.dismiss();
                }
            }
        } else if (tag == DIALOG_LIGHT_MOVING_TAG) {
            alertDialog.dismiss();
            if (buttonIndex == 1) {
                linkService.onPositiveButtonPressed();
            } else {
                linkService.onNegativeButtonPressed();
            }
        } else if (tag == DIALOG_IGNORE_TAGIN_TAG) {
            alertDialog.dismiss();
            if (buttonIndex == 1) {
                linkService.startSyncing();
            } else {
                // Records the manual-cancel result before stopping, so the session ends with that
                // code.
                linkService.setActiveSessionResult(SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN);
                linkService.stopSession(true, false);
            }
        } else if (tag == DIALOG_USE_AS_CURRENT) {
            alertDialog.dismiss();
            if (buttonIndex == 1) {
                String currentDeviceName = PedometerService.getInstance().getCurrentPedometer().getDeviceAlias();
                // A progress dialog covers the switch; the failure path in updateUI and
                // finishDeviceSetup both dismiss it.
                DialogUtils.alertProgress(this, String.format(getString(R.string.alert_saving_data_and_unlink), currentDeviceName));
                linkService.onSwitchDeviceButtonPressed();
            } else {
                linkService.onCancelSwitchPressed();
            }
        } else if (tag == IGNORE_CURRENT_DEVICE_DATA_DIALOG) {
            alertDialog.dismiss();
            if (buttonIndex == 1) {
                //buttonIndex == 0 means cancel
                try {
                    DialogUtils.alertProgress(this, R.string.loading_message);
                    // Requests the change using the pedometer carried by the last session event;
                    // changeCurrentDeviceListener dismisses the progress dialog on every outcome.
                    PedometerService.getInstance().changeCurrentDevice(
                            currentSessionEvent.getPedometerSwitch(),
                            changeCurrentDeviceListener);
                } catch (JSONException e) {
                    // A JSONException thrown while starting the request removes the progress
                    // dialog and shows a generic error.
                    DialogUtils.dismissProgress(this);
                    DialogUtils.alertUnexpectedError(this);
                }
            }
        } else {
            // Any other tag is a failure code from buildSyncFailedDialog; the alert is dismissed
            // before the chosen action runs.
            if (alertDialog != null)
                alertDialog.dismiss();

            switch (tag) {
                case SyncFailureOptions.CONNECT_DEVICE_INVALID_SERIAL_NUMBER:
                    if (buttonIndex == 0) {
                        // Only button 0 acts: it opens support carrying the invalid serial number
                        // taken from the active BTLE session.
                        showContactSupport(ZENDESK_DUPLICATE_ISSUE_TAG, true, BTLESessionManager.sharedManager().getActiveSession().getInvalidSN());
                    }

                    break;
                case SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED:
                case SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED_TIMEOUT:
                case SyncFailureOptions.GET_NEW_SERIAL_NUMBER_NETWORK_FAILED:
                case SyncFailureOptions.GET_NEW_SERIAL_NUMBER_GENERATED_5_SN:
                case SyncFailureOptions.GET_NEW_SERIAL_NUMBER_CANNOT_GENERATE:
                case SyncFailureOptions.CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED_TIMEOUT:
                case SyncFailureOptions.CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED:
                case SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED:
                case SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED_TIMEOUT:
                case SyncFailureOptions.CONFIRM_SERIAL_NUMBER_SERVER_NETWORK_FAILED:
                    // Each of these firmware and serial number failures opens support, whatever
                    // button was pressed.
                    showContactSupport(ZENDESK_INVALID_SN_TAG, false, null);
                    break;
                case SyncFailureOptions.CONNECT_DEVICE_FAILED_SHINE_DEACTIVATED:
                    if (buttonIndex == 0) {
                        showContactSupport(ZENDESK_LINKING_ERROR_TAG, false, null);
                    } else {
                        tryLinkAgain();
                    }
                    break;
                case SyncFailureOptions.CONNECT_DEVICE_FAILED_LINKED_TO_ANOTHER_ACCOUNT:
                case SyncFailureOptions.CONNECT_DEVICE_FAILED_MUTIPLE_DETECTED_WITHOUT_AVAILABLE:
                case SyncFailureOptions.DUPLICATE_BUT_LINKED:
                    // Button 0 opens the unlink instructions and button 1 opens support; any other
                    // index does nothing.
                    if (buttonIndex == 0) {
                        showUnlinkingInstructionsUrl();
                    } else if (buttonIndex == 1) {
                        showContactSupport(ZENDESK_LINKING_ERROR_TAG, false, null);
                    }
                    break;
                case SyncFailureOptions.SCAN_FAILED_NO_DEVICE_FOUND:
                    if (buttonIndex == 0) {
                        showNoLightsUrl(this);
                    } else {
                        tryLinkAgain();
                    }
                    break;
                case SyncFailureOptions.PEBBLE_CONNECTED:
                    // A PEBBLE_CONNECTED failure just leaves through the normal back handling.
                    onBackPressed();
                    break;

                default:
                    // Any unlisted code offers support on button 0 and another link attempt on any
                    // other button.
                    if (buttonIndex == 0) {
                        showContactSupport(ZENDESK_LINKING_ERROR_TAG, false, null);
                    } else {
                        tryLinkAgain();
                    }

                    break;
            }
        }
    }

    /**
     * Change the current device
     */
    private RequestListener<DevicesRequest> changeCurrentDeviceListener = new RequestListener<DevicesRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(DeviceSetupActivity.this);
            DialogUtils.alertUnexpectedError(DeviceSetupActivity.this);
        }

        @Override
        public void onResponse(DevicesRequest response) {
            DialogUtils.dismissProgress(DeviceSetupActivity.this);
            Pedometer newDevice = response.newDevice;
            int httpStatusCode = response.getStatusCode();
            if (httpStatusCode == 200) {
                newDevice.setCurrent(true);
                Pedometer oldPedometer = PedometerService.getInstance().getCurrentPedometer();
                // A real current old device is demoted and its sync times carry over, so an old
                // time T becomes both times on the new device. Otherwise the old row is deleted
                // and both times are set to now.
                if (oldPedometer.isRealAndCurrent()) {
                    oldPedometer.setCurrent(false);
                    PedometerService.getInstance().saveOrUpdate(oldPedometer);

                    newDevice.setLastSuccessfulSyncedTime(oldPedometer.getLastSuccessfulSyncedTime());
                    newDevice.setLastSyncedTime(oldPedometer.getLastSyncedTime());
                } else {
                    // need remove it from db
                    PedometerService.getInstance().deletePedometer(oldPedometer);
                    newDevice.setLastSuccessfulSyncedTime(DateUtil.getCurrentTimeInSeconds());
                    newDevice.setLastSyncedTime(newDevice.getLastSuccessfulSyncedTime());
                }

                // mark it as current device
                PedometerService.getInstance().saveOrUpdate(newDevice);
                // (need put change to server whatever deleted or marked as current)
                Map<String, Object> changedValues = new LinkedHashMap<String, Object>();
                changedValues.put("serverId", newDevice.getServerId());
                changedValues.put("lastSyncedTime", newDevice.getLastSyncedTime());
                changedValues.put("lastSuccessfulSyncedTime", newDevice.getLastSuccessfulSyncedTime());
                changedValues.put("updatedAt", newDevice.getUpdatedAt());
                PedometerService.getInstance().putChangedValueToServer(null, changedValues);

                // After saving locally and sending the change, the activity returns RESULT_OK and
                // closes.
                setResult(RESULT_OK);
                DeviceSetupActivity.this.finish();
            } else {
                DialogUtils.alertUnexpectedError(DeviceSetupActivity.this);
            }
        }
    };

    private void showIngoreCurrentDeviceDataDialog() {
        // Nothing is shown while another alert is open or when shouldShowAlert refuses. Buttons
        // are cancel at index 0 and ok at index 1, matching onClick's
        // IGNORE_CURRENT_DEVICE_DATA_DIALOG branch.
        if (alertDialog == null || !alertDialog.isShowing()) {
            if (DialogUtils.shouldShowAlert(this)) {
                alertDialog = new ShineDialogBuilder(this, new String[]{
                        getString(R.string.alert_cancel),
                        getString(R.string.alert_ok)})
                        .setTitle(R.string.alert_oops)
                        .setMessage(String.format(getString(R.string.alert_cant_find_current_device),
                                PedometerService.getInstance().getCurrentPedometer().getDeviceAlias()))
                        .setTag(IGNORE_CURRENT_DEVICE_DATA_DIALOG)
                        .createWrapper();
                // Non-cancelable, so the user must pick a button and the flow always passes
                // through onClick.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    private void showUserinfoLoadErrorAlert(VolleyError error) {
        // The error is cast to ShineRequestError, so callers must pass that type. Its message text
        // is shown when present, otherwise a generic message, and either button leads to
        // performPressBackBtn.
        ShineRequestError requestError = (ShineRequestError) error;

        if (requestError.errorMessage != null) {
            DialogUtils.alert(this, getString(R.string.error), requestError.errorMessage.getMessage(), getString(R.string.alert_ok), new ShineDialogBuilder.OnClickOnShineDialog() {
                @Override
                public void onClick(TextView textView, int buttonIndex, int tag) {
                    performPressBackBtn();
                }
            });
        } else {
            DialogUtils.alert(this, getString(R.string.error), getString(R.string.error_unexpected), getString(R.string.alert_ok), new ShineDialogBuilder.OnClickOnShineDialog() {
                @Override
                public void onClick(TextView textView, int buttonIndex, int tag) {
                    performPressBackBtn();
                }
            });
        }
    }

    private void checkAndPullUserInfo() {
        // An empty or null user id triggers a download under a progress dialog. The link service
        // is bound only when the download succeeds; on failure the error alert leads back out.
        if (TextUtils.isEmpty(User.getCurrentUserID())) {
            // Pull user info from server
            DialogUtils.alertProgress(this, R.string.loading_message, false);
            APIClientX.CommonAPI.downloadUserInfo(userInfoRequestListener);
        } else {
            bindLinkService();
        }
    }

    private RequestListener<UserInfoRequestX> userInfoRequestListener = new RequestListener<UserInfoRequestX>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(DeviceSetupActivity.this);
            showUserinfoLoadErrorAlert(error);
        }

        @Override
        public void onResponse(UserInfoRequestX response) {
            // The user and third-party data are saved before binding, so linking starts with the
            // user already stored.
            DialogUtils.dismissProgress(DeviceSetupActivity.this);
            // save the user
            UserX.saveUserFromServer(response.userId, response.email);
            SocialProfileService.getDefault().saveThirdParties(response.thirdParties);

            bindLinkService();
        }
    };

    @Override
    public void performPressBackBtn() {
        // Does nothing while preButton is disabled. First setup returns to the profile screen,
        // otherwise the activity just finishes.
        if (preButton.isEnabled()) {
            if (isSetupDeviceFirstTime) {
                goToProfileSettingActivity();
            } else {
                finish();
            }
        }
    }

    @Override
    public void setupNavigationBtns() {
        super.setupNavigationBtns();
        // Next starts hidden; only the flash reminder step shows it.
        nextButton.setVisibility(View.GONE);
    }

    @Override
    public void onDeviceTypePick(int type) {
        // setup record the user action
        setCurrentDeviceType(type);

        navigateToFragment();
    }

    /**
     * Posts a support request on a background thread and reports the outcome in a UI-thread alert.
     * Any exception makes the result false.
     */
    private class ZendeskRequestTask extends AsyncTask<String, Integer, Boolean> {

        private boolean hasInvalidSN;

        private String serialNumber;

        private String zendeskTag;

        private String email;

        public ZendeskRequestTask(String email, String zendeskTag, boolean hasInvalidSN, String serialNumber) {
            this.email = email;
            this.zendeskTag = zendeskTag;
            this.hasInvalidSN = hasInvalidSN;
            this.serialNumber = serialNumber;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Only the email is URL-encoded here; the description comes from
                // PrometheusUtils.getBodyZendesk and the tag is appended as is.
                String str_description = "description=" + PrometheusUtils.getBodyZendesk(zendeskTag, hasInvalidSN, serialNumber);
                String str_email = "email=" + (email == null ? null : URLEncoder.encode(email, "UTF-8"));
                String str_tag = "set_tags=" + zendeskTag;
                String data = str_description + "&" + str_email + "&" + str_tag;

                URL url = new URL("https://" + "support.example" + "/requests/mobile_api/create.json");
                Log.d("Zendesk", "Sending Request " + url.toExternalForm());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body length is sent up front, before anything is written to the output
                // stream.
                conn.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));

                // headers
                conn.addRequestProperty("X-Zendesk-Mobile-API", "1.0");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Send request
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();

                // Get Response
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
                String line;
                // Response lines are only logged. Success means the body was read to the end
                // without an exception; its content is never checked.
                while ((line = rd.readLine()) != null) {
                    Log.d("Zendesk", line);
                }
                rd.close();
                return true;

            } catch (Exception e) {
                Log.e("Zendesk", "Error while, submit request", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. When shouldShowAlert allows it, success shows a sent message;
            // failure shows a network error when offline and a generic error otherwise.
            if (DialogUtils.shouldShowAlert(context)) {
                if (result != null && result) {
                    DialogUtils.alert(context,
                            R.string.message_sent, R.string.get_back_within_one_day, R.string.alert_ok);
                } else {
                    if (!PrometheusUtils.isNetworkAvailable()) {
                        DialogUtils.alertNetworkError(context);
                    } else {
                        DialogUtils.alertUnexpectedError(context);
                    }
                }
            }
        }
    }

    public void showZendeskDialog(final String zendeskTag, final boolean hasInvalidSN, final String serialNumber) {
        // The platform fragment manager is searched for an open contact dialog. If one is found,
        // it is reused and the new tag and serial number are ignored.
        dialogFragment = (DuplicatedSNDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (dialogFragment == null) {
            dialogFragment = DuplicatedSNDialogFragment.newInstance(this, DIALOG_CONTACT_ZENDESK_TAG, zendeskTag, hasInvalidSN, serialNumber);
            dialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    @Override
    public void submitEmail(String email, String zendeskTag, boolean hasInvalidSN, String serialNumber) {
        if (PrometheusUtils.isNetworkAvailable()) {
            ZendeskRequestTask requestTask = new ZendeskRequestTask(email, zendeskTag, hasInvalidSN, serialNumber);
            // The thread-pool executor lets this task run in parallel with other AsyncTasks
            // instead of waiting in the serial default queue.
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            DialogUtils.alertNetworkError(this);
        }
    }
}
