/*
 * Runs a settings screen where the user edits the device clock display and order, the distance and
 * weight units, links or unlinks the device, signs out, or opens the profile screen. Stored values
 * are loaded into origin/edited field pairs, and the toggles and picker dialogs change only the
 * edited copies. On back or home, pushChangedDataToServer starts a save chain: the pedometer
 * upload's listener calls updateProfile, and the profile upload's listener finishes the screen
 * with RESULT_OK. Any failure writes the origin values back to the local records and shows an
 * error dialog whose button finishes with RESULT_CANCELED. Confirm dialogs report through onClick
 * and picker dialogs through onChangedValue, each routed by an integer tag.
 */
package com.obladex.prometheus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.pushnotification.SubscribeNullChannelException;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.ProfileRequest;
import com.obladex.prometheus.request.UnlinkRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.settings.ProfileSettingActvity;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.ActivityTaggingStateHandler;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.TestConfigManager;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineSettingDialog;
import com.obladex.prometheus.widgets.ShineSettingHeader;
import com.obladex.prometheus.widgets.ShineSettingToggleView;
import com.obladex.prometheus.widgets.ShineSettingVerticalRadioGroup;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements three callbacks: onClick for confirm dialogs built with ShineDialogBuilder,
 * onChangedValue for the single-choice ShineSettingDialog pickers, and onNotify for user info
 * loading events.
 */
public class SettingsActivity extends BaseFragmentActivity implements
        ShineDialogBuilder.OnClickOnShineDialog,
        ShineSettingVerticalRadioGroup.OnChangedValueListener,
        GlobalRequestManager.UserInfoRequestObserver {

    protected static final String TAG = "SettingsActivity";

    /**
     * Picker tags are passed to ShineSettingDialog and come back in onChangedValue to pick which
     * edited field gets the chosen index. They reuse the values 1 to 3 of the dialog tags below,
     * but the two sets arrive through different callbacks.
     */
    protected static final int PREF_DISPLAY_ORDER_TAG = 1;
    protected static final int PREF_DISTANCE_UNIT_TAG = 2;
    protected static final int PREF_WEIGHT_UNIT_TAG = 3;

    /**
     * Confirm dialog tags are read back in onClick. NETWORK_ERROR_DIALOG_TAG is used by both the
     * network error dialog and the unexpected error dialog, so either one's button closes the
     * screen.
     */
    protected static final int UNLINK_DIALOG_TAG = 1;
    protected static final int SHINE_OUT_DIALOG_TAG = 2;
    protected static final int NETWORK_ERROR_DIALOG_TAG = 3;

    private Pedometer currentPedometer;
    private Profile currentProfile;

    private PedometerService pedoService;
    private ProfileService profileService;
    private DeviceManager deviceManager;

    private ShineSettingDialog shineSettingDialog;

    private ShineSettingHeader debugHeader;

    /**
     * Set from the DEVICE_PROFILE_SETTINGS intent extra; when true, setViewValue shows the clock
     * section and hides the debug and account sections.
     */
    private boolean isFromDeviceProfileView = false;

    /**
     * True only while initializeSettingViews runs, so the refresh methods update summaries without
     * logging analytics events for values that were merely loaded.
     */
    private boolean isInitialzingView = false;

    /**
     * Holds the activity itself, set first in onCreate, so dialogs built inside the anonymous
     * listeners have a context.
     */
    private Activity context;

    // With initialize value, restore when display or sync failed

    private int originClockState;

    /**
     * Each origin field keeps the loaded value and each edited field keeps the pending choice.
     * Change detection compares the pair, and restoreChangedValues writes origin back. For the
     * clock, 0 means the toggle is off, 1 shows the activity-progress-first summary and 2 the
     * clock-first summary.
     */
    private int editedClockState;

    private int originDistanceUnit;

    /**
     * Unit values are the picker index stored directly (0 for miles or pounds, 1 for kilometres or
     * kilograms), and the summaries compare them with Constants.UNIT_SYSTEM_US.
     */
    private int editedDistanceUnit;

    private int originWeightUnit;

    private int editedWeightUnit;

    private ShineSettingToggleView displayClockToggle;

    private ShineSettingToggleView displayOrderToggle;

    private ShineSettingToggleView distanceToggle;

    private ShineSettingToggleView weightToggle;

    private ShineSettingToggleView myInfoToggle;

    private TextView shineoutTextView;

    private ShineSettingToggleView unlinkShineToggle;

    private ShineSettingToggleView enableOTAToggle;

    /**
     * The single tracked confirm or error dialog. The builders check isShowing before replacing it
     * so two dialogs never stack, and onClick dismisses it.
     */
    private AlertDialogWrapper alertDialog;

    /**
     * Only isLinkedToShine is written, in updatePreferenceForLinkState.
     */
    private ActivityTaggingStateHandler.DB2UI db2UIModel = new ActivityTaggingStateHandler.DB2UI();
    /**
     * Shared by six setting toggles and dispatched by comparing identity with the view fields, so
     * setupViews must assign them before any event arrives. Only the clock branch uses the checked
     * value; the others open a picker, a confirm, or another screen.
     */
    ShineSettingToggleView.OnCheckedToggleViewChangeListener toggleViewChangeListener = new ShineSettingToggleView.OnCheckedToggleViewChangeListener() {
        @Override
        public void onCheckedChange(ShineSettingToggleView v, boolean checked) {
            if (v == displayClockToggle) {
                updateClockView(checked);
            } else if (v == displayOrderToggle) {
                showDisplayOrderDialog();
            } else if (v == distanceToggle) {
                showDistanceUnitDialog();
            } else if (v == weightToggle) {
                showWeightUnitDialog();
            } else if (v == unlinkShineToggle) {
                unlinkOrLinkShine();
            } else if (v == myInfoToggle) {
                showMyInfoActivity();
            }
        }
    };

    /**
     * Attached only to the OTA toggle. It writes the flag to TestConfigManager at once instead of
     * waiting for the save chain.
     */
    private ShineSettingToggleView.OnCheckedToggleViewChangeListener debugToggleChangeListener = new ShineSettingToggleView.OnCheckedToggleViewChangeListener() {
        @Override
        public void onCheckedChange(ShineSettingToggleView v, boolean checked) {
            TestConfigManager.setEnableOTA(checked, getContext());
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing when DialogUtils.shouldShowAlert returns false or a dialog is already
            // showing. Option index 1 (sign out) is handled in onClick under SHINE_OUT_DIALOG_TAG.
            if (DialogUtils.shouldShowAlert(context) && !(alertDialog != null && alertDialog.isShowing())) {
                String[] options = new String[]{
                        getString(R.string.alert_cancel),
                        getString(R.string.alert_sign_out)};
                alertDialog = new ShineDialogBuilder(context, options)
                    .setTitle(R.string.shine_out)
                    .setMessage(R.string.alert_shine_out_confirm_msg)
                    .setTag(SHINE_OUT_DIALOG_TAG)
                    .createWrapper();
                alertDialog.show();
            }
        }
    };

    /**
     * Handles the first step of the save chain, started by pushChangedDataToServer. Success
     * continues to updateProfile, so the progress dialog stays up until the profile step ends.
     */
    private RequestListener<PedometerRequest> updatePedometerListener = new RequestListener<PedometerRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, error.toString());
            hideDialog();
            showErrorDialog();
        }

        @Override
        public void onResponse(PedometerRequest response) {
            // Code 1000 takes only the server id and updatedAt from the reply. Code 1001 copies
            // every value of the server's pedometer over the local one. Both save, mark the
            // pedometer changed and continue, while any other code ends the chain with the error
            // dialog.
            if (response.metaMessage.getCode() == 1000) {
                currentPedometer.setServerId(response.pedometer.getServerId());
                currentPedometer.setUpdatedAt(response.pedometer.getUpdatedAt());
                pedoService.saveOrUpdate(currentPedometer);
                pedoService.setPedometerChanged(true);
                updateProfile();
            } else if (response.metaMessage.getCode() == 1001) {
                currentPedometer.updatePedometerValuesFromPedometer(response.pedometer);
                pedoService.saveOrUpdate(currentPedometer);
                pedoService.setPedometerChanged(true);
                updateProfile();
            } else {
                Log.w("Prometheus", String.format("SettingsActivity - Update pedometer success, code %d, msg %s",
                        response.getStatusCode(), response.metaMessage.getMessage()));
                hideDialog();
                showErrorDialog();
            }
        }
    };

    /**
     * Handles the last step of the save chain, reached from updateProfile.
     */
    private RequestListener<ProfileRequest> updateProfileListener = new RequestListener<ProfileRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, error.toString());
            hideDialog();
            showErrorDialog();
        }

        @Override
        public void onResponse(ProfileRequest response) {
            // Status 200 keeps the local values and takes only the server id and updatedAt. Status
            // 210 overwrites the local profile with the server's values. Both request a simple
            // refresh and finish with RESULT_OK.
            if (response.getStatusCode() == 200) {
                currentProfile.setServerId(response.profile.getServerId());
                currentProfile.setUpdatedAt(response.profile.getUpdatedAt());
                profileService.saveOrUpdate(currentProfile);
                RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
                updateEditedDataSuccess();
            } else if (response.getStatusCode() == 210) {
                currentProfile.updateProfileValuesFromProfile(response.profile);
                profileService.saveOrUpdate(currentProfile);
                RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
                updateEditedDataSuccess();
            } else {
                Log.w("Prometheus", "SettingsActivity - Update profile success, code " + response.errorMsg);
                hideDialog();
                showErrorDialog();
            }
        }
    };

    /**
     * Completes unlinkShine; the progress dialog it opened is hidden before the result is
     * inspected.
     */
    private RequestListener<UnlinkRequest> unlinkListener = new RequestListener<UnlinkRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            android.util.Log.w(TAG, error.toString());
            hideDialog();
            DialogUtils.alertUnexpectedError(context);
        }

        @Override
        public void onResponse(UnlinkRequest response) {
            hideDialog();
            if (response.getStatusCode() == 200 || response.getStatusCode() == 210) {
                // Device type is read before the serial number and model are cleared, because the
                // alert text depends on it.
                boolean isShineDevice = pedoService.getCurrentPedometer().isShineDevice();
                // Unlinking locally keeps the record but replaces its serial number with a marker
                // and empties the model, then saves it.
                currentPedometer.setSerialNumberString("UNLINKED-UUID");
                currentPedometer.setDeviceModel("");
                pedoService.saveOrUpdate(currentPedometer);
                DialogUtils.alert(context, "",
                        deviceManager.getContentAccordingToDevice(
                                getString(isShineDevice ? R.string.alert_unlink_msg : R.string.alert_unlink_pebble_msg)),
                        getResources().getString(R.string.alert_ok));

                // Clears the current device, then recomputes the link-dependent labels and enabled
                // states.
                deviceManager.setCurrentDevice(-1);

                updatePreferenceForLinkState();
            } else {
               DialogUtils.alertUnexpectedError(context);
            }
        }
    };

    /**
     * Logs the event on every exit. RESULT_OK comes only from updateEditedDataSuccess, which also
     * covers closing with nothing to save; RESULT_CANCELED comes from the error paths.
     */
    private void goBack(boolean isUpdated) {
        UserEventManager.sharedInstance().logEvent("SaveMyShineSetting");
        int resultCode = isUpdated ? RESULT_OK : RESULT_CANCELED;
        setResult(resultCode);
        finish();
    }

    private void goToLinkActivity() {
        Intent intent = new Intent(this, DeviceSetupActivity.class);
        startActivity(intent);
    }

    private void initializeSettingViews() {
        // Order matters: the intent flag must be read before setViewValue, and the database values
        // loaded before the summaries are drawn. Called from onCreate and again after a successful
        // user info reload, which resets every edited value to the stored one.
        isInitialzingView = true;
        loadInfoFromIntent();
        loadInfoFromDB();
        setViewValue();
        setDefaultValueForPrefences();
        isInitialzingView = false;
    }

    /**
     * A clock edit counts only while a linked device exists; without one it is neither saved nor
     * uploaded.
     */
    private boolean isPedometerChanged() {
        if (editedClockState != originClockState) {
            return pedoService.doesUserHaveLinkedDevice();
        }
        return false;
    }

    /**
     * A difference in either unit counts as a profile change.
     */
    private boolean isProfileChanged() {
        return !(editedDistanceUnit == originDistanceUnit &&
                editedWeightUnit == originWeightUnit);
    }

    private void loadInfoFromDB() {
        currentPedometer = pedoService.getCurrentPedometer();
        currentProfile = profileService.getCurrentProfile();

        editedClockState = originClockState = currentPedometer.getClockState();

        // Clock state outside 0..2 is reset to 1 and saved
        if(originClockState < 0 || originClockState > 2){
            // For example, a stored state of 5 becomes 1 in both fields and in the saved record,
            // so the screen opens with the clock on and activity progress first.
            editedClockState = originClockState = 1;
            currentPedometer.setClockState(originClockState);
            pedoService.saveOrUpdate(currentPedometer);
        }

        editedDistanceUnit = originDistanceUnit = currentProfile
                .getDisplayedDistanceUnit();
        editedWeightUnit = originWeightUnit = currentProfile
                .getDisplayedWeightUnit();
    }

    private void loadInfoFromIntent() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the flag stays false.
        if (bundle != null) {
            isFromDeviceProfileView = bundle.getBoolean(
                    "DEVICE_PROFILE_SETTINGS",
                    false);
        }
    }

    /**
     * clockState is included only when edited, while updatedAt is always included; the
     * LinkedHashMap keeps that insertion order. Origin 1 and edited 2 give {clockState=2,
     * updatedAt=…}.
     */
    private Map<String, Object> getChangedPedometerValues() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (editedClockState != originClockState) {
            map.put("clockState", editedClockState);
        }

        map.put("updatedAt", currentPedometer.getUpdatedAt());

        return map;
    }

    /**
     * Sends the profile's combined displayedUnits value, so updateProfile must set both units on
     * currentProfile before calling this.
     */
    private Map<String, Object> getChangedProfileMapValues() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();

        map.put("displayedUnits", currentProfile.getDisplayedUnits());

        return map;
    }

    private void pushChangedDataToServer() {
        // The network check runs once, before anything is written locally. Without a network,
        // showNetworkErrorDialog restores origin values and offers a close button.
        if (isPedometerChanged() || isProfileChanged()) {
            if (!PrometheusUtils.isNetworkAvailable()) {
                showNetworkErrorDialog();
                return;
            } else {
                DialogUtils.alertProgress(context, getString(R.string.loading_message));
            }
        }

        // Pedometer goes first when changed, and its listener continues to the profile. Otherwise
        // the profile is uploaded directly. With no changes the screen closes with RESULT_OK and
        // no request.
        if (isPedometerChanged()) {
            // The clock state is saved locally before the upload, so a failure depends on
            // restoreChangedValues to undo it.
            currentPedometer.setClockState(editedClockState);

            Map<String, Object> map = getChangedPedometerValues();
            pedoService.saveOrUpdate(currentPedometer);
            pedoService.putChangedValueToServer(updatePedometerListener, map);
        } else if (isProfileChanged()) {
            updateProfile();
        } else {
            this.updateEditedDataSuccess();
        }
    }

    private void refreshClockToggle() {
        // Any state above 0 means the clock is shown. This method only enables the order toggle;
        // disabling is left to updateClockView and updatePreferenceForLinkState.
        boolean checked = editedClockState > 0;
        displayClockToggle.setChecked(checked);
        if (checked) {
            displayOrderToggle.setEnabled(true);
        }
        refreshDisplayOrderToggle();
    }


    private void refreshDisplayOrderToggle() {
        // Maps clock state to picker index: state 1 gives index 0 (activity progress first) and
        // state 2 gives index 1 (clock first). State 0 gives -1 and leaves the summary unchanged.
        int idx = editedClockState-1;
        if (idx>=0) {
            if (idx == 0) {
                displayOrderToggle.setSummaryText(getString(R.string.activity_progress_first));
                if (!isInitialzingView)
                    UserEventManager.sharedInstance().logEvent("SetClockFirst", "result", "1");
            } else {
                displayOrderToggle.setSummaryText(getString(R.string.clock_first));
                if (!isInitialzingView)
                    UserEventManager.sharedInstance().logEvent("SetClockFirst", "result", "0");
            }
        }
    }

    private void refreshDistanceUnitToggle() {
        // Any value other than UNIT_SYSTEM_US shows kilometres.
        if (editedDistanceUnit== Constants.UNIT_SYSTEM_US) {
            distanceToggle.setSummaryText(getString(R.string.miles));
        } else {
            distanceToggle.setSummaryText(getString(R.string.kilomiters));
        }
        if (!isInitialzingView)
            UserEventManager.sharedInstance().logEvent("ChangeDistanceUnit");
    }

    private void refreshWeightUnitToggle() {
        if (editedWeightUnit == Constants.UNIT_SYSTEM_US) {
            weightToggle.setSummaryText(getString(R.string.pounds));
        } else {
            weightToggle.setSummaryText(getString(R.string.kg));
        }
        if (!isInitialzingView)
            UserEventManager.sharedInstance().logEvent("ChangeWeightUnit");
    }

    /**
     * Draws the summaries from the edited values, so it must run after loadInfoFromDB.
     */
    private void setDefaultValueForPrefences() {
        refreshClockToggle();
        refreshDistanceUnitToggle();
        refreshWeightUnitToggle();
        boolean isEnableOTA = TestConfigManager.isEnableOTA(this);
        enableOTAToggle.setChecked(isEnableOTA);
    }

    private void setViewValue() {
        // The summary joins the firmware revision, FirmwareDownloadService's static latest
        // firmware version and the serial number with " - ".
        enableOTAToggle.setSummaryText(String.format("%s - %s - %s", currentPedometer.getFirmwareRevisionString(),
                FirmwareDownloadService.latestFirmware.getVersionNumber(),
                currentPedometer.getSerialNumberString()));

        if (isFromDeviceProfileView) {
            findViewById(R.id.display_clock).setVisibility(View.VISIBLE);
            findViewById(R.id.debug_testing).setVisibility(View.GONE);
            findViewById(R.id.account).setVisibility(View.GONE);
        }
    }

    /**
     * Every setting toggle except OTA shares one dispatcher, and the sign-out text uses the click
     * listener.
     */
    private void setupEvents() {
        displayClockToggle.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        displayOrderToggle.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        distanceToggle.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        weightToggle.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        myInfoToggle.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        unlinkShineToggle.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        shineoutTextView.setOnClickListener(clickListener);
        enableOTAToggle.setOnCheckedToggleViewChangeListener(debugToggleChangeListener);
    }

    private void setupViews() {
        displayClockToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_display_clock_checkbox);
        displayOrderToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_display_order_selector);
        distanceToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_distance_unit_selector);
        weightToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_weight_unit_selector);
        unlinkShineToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_unlink_shine);
        myInfoToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_my_info);
        shineoutTextView = (TextView) findViewById(R.id.setting_shine_out_btn);
        enableOTAToggle = (ShineSettingToggleView) findViewById(R.id.shine_setting_enable_ota);
        debugHeader = (ShineSettingHeader) findViewById(R.id.shine_setting_debug_header);
        // The OTA toggle and debug header start hidden.
        enableOTAToggle.setVisibility(View.GONE);
        debugHeader.setVisibility(View.GONE);
    }

    private void showErrorDialog() {
        // With pending changes, restores the origin values and shows a dialog whose button closes
        // with RESULT_CANCELED, unless a dialog is already showing. Without pending changes, it
        // closes at once.
        if (isPedometerChanged() || isProfileChanged()) {
            restoreChangedValues();
            if (alertDialog == null || !alertDialog.isShowing()) {
                String[] options = new String[]{ getString(R.string.alert_ok) };
                alertDialog = new ShineDialogBuilder(context, options)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_unexpected)
                    .setTag(NETWORK_ERROR_DIALOG_TAG)
                    .createWrapper();
                alertDialog.show();
            }
        } else {
            android.util.Log.i("Prometheus", "SettingsActivity - Close setting");
            goBack(false);
        }
    }

    private void showNetworkErrorDialog() {
        // Same flow as showErrorDialog with network wording. It is called only before anything was
        // written, so the restore rewrites values that are already stored.
        if (isPedometerChanged() || isProfileChanged()) {
            restoreChangedValues();
            if (alertDialog == null || !alertDialog.isShowing()) {
                String[] options = new String[]{ getString(R.string.alert_ok) };
                alertDialog = new ShineDialogBuilder(context, options)
                    .setTitle(R.string.alert_network_error)
                    .setMessage(R.string.alert_network_error_msg)
                    .setTag(NETWORK_ERROR_DIALOG_TAG)
                    .createWrapper();
                alertDialog.show();
            }
        } else {
            android.util.Log.i("Prometheus", "SettingsActivity - Close setting");
            goBack(false);
        }
    }

    private void unlinkShine() {
        // The progress dialog opens before the call. A JSONException while building the request
        // hides it here; otherwise unlinkListener hides it.
        showDialog();

        try {
            APIClient.RegistrationAPI.unlink(
                    pedoService.getCurrentPedometer().getServerId(),
                    unlinkListener);
        } catch (JSONException e) {
            hideDialog();
            DialogUtils.alertUnexpectedError(context);
        }
    }

    private void updateDeviceContent(){
        // The string resource id is chosen by DeviceManager for the current device and refreshed
        // on every resume.
        displayClockToggle.setSummaryText(getString(deviceManager.getContentSettingsDoubleTap()));
    }

    private void updateEditedDataSuccess() {
        hideDialog();
        android.util.Log.i("Prometheus", "SettingsActivity - Close setting - Update success");
        goBack(true);
    }

    private void updatePreferenceForLinkState() {
        // Runs on every resume and after unlinking. The title switches to Link when no device is
        // linked, and the summary view is enabled only while linked. The display order toggle is
        // disabled when unlinked and enabled only when linked with the clock checked; otherwise it
        // is left as is.
        Pedometer pedometer = pedoService.getCurrentPedometer();
        boolean isLinkToShine = pedoService.doesUserHaveLinkedDevice();
        boolean isShine = pedometer.isShineDevice();
        int unlinkTitleId = isShine ? R.string.unlink_shine : R.string.unlink_pebble;
        int unlinkSummaryId = isShine ? R.string.remove_this_shine_from_your_account : R.string.remove_this_pebble_from_your_account;

        unlinkShineToggle.setTitleText(isLinkToShine ?
                deviceManager.getContentAccordingToDevice(getString(unlinkTitleId)) : getString(R.string.link));
        unlinkShineToggle.setSummaryText(deviceManager.getContentAccordingToDevice(getString(unlinkSummaryId)));
        unlinkShineToggle.enabledSummaryView(isLinkToShine);
        displayClockToggle.setEnabled(isLinkToShine);

        if (!isLinkToShine) {
            displayOrderToggle.setEnabled(isLinkToShine);
        } else {
            if (displayClockToggle.isChecked()) {
                displayOrderToggle.setEnabled(isLinkToShine);
            }
        }
        this.db2UIModel.isLinkedToShine = isLinkToShine;
    }

    private void updateProfileFromServer() {
        // Registers before loading so the event is not missed; onNotify unregisters.
        GlobalRequestManager.getDefault().addUserInfoRequestObserver(this);
        GlobalRequestManager.getDefault().loadUserInfo(false, this);
    }

    /**
     * Second save step, called from pushChangedDataToServer or the pedometer listener. Units are
     * set and saved locally before the upload, and updatedAt is read after saveOrUpdate. With no
     * profile change it finishes at once, which also hides a progress dialog opened for the
     * pedometer step.
     */
    protected void updateProfile() {
        if (isProfileChanged()) {
            currentProfile.setDisplayedDistanceUnit(editedDistanceUnit);
            currentProfile.setDisplayedWeightUnit(editedWeightUnit);

            Map<String, Object> map = getChangedProfileMapValues();
            profileService.saveOrUpdate(currentProfile);
            map.put("updatedAt", currentProfile.getUpdatedAt());
            APIClient.CommonAPI.uploadChangedProfile(updateProfileListener, map, Request.Method.PUT);

        } else {
            updateEditedDataSuccess();
        }
    }

    protected void hideDialog() {
        DialogUtils.dismissProgress(this);
    }

    /**
     * Back does not finish directly; the screen closes only when the save chain or an error dialog
     * calls goBack.
     */
    @Override
    public void onBackPressed() {
        pushChangedDataToServer();
    }

    @Override
    public void onChangedValue(int which, int currentSelected, int tag) {
        if (null != shineSettingDialog) {
            shineSettingDialog.dismiss();
        }
        if (which == currentSelected) {
            return;
        }
        switch (tag) {
            case PREF_DISPLAY_ORDER_TAG:
                editedClockState= which+1;
                refreshDisplayOrderToggle();
                break;
            case PREF_DISTANCE_UNIT_TAG:
                editedDistanceUnit = which;
                refreshDistanceUnitToggle();
                break;
            case PREF_WEIGHT_UNIT_TAG:
                editedWeightUnit = which;
                refreshWeightUnitToggle();
                break;
        }
    }

    @Override
    public void onClick(TextView option, int which, int tag) {
        alertDialog.dismiss();
        if (tag == NETWORK_ERROR_DIALOG_TAG) {
            goBack(false);
        } else if (tag == UNLINK_DIALOG_TAG) {
            if (which == 1) {
            	unlinkShine();
                UserEventManager.sharedInstance().logEvent("UnlinkShine");
            }
        } else if (tag == SHINE_OUT_DIALOG_TAG) {
            if (which == 1) {
                android.util.Log.i("Prometheus", "SettingsActivity - sign out");
                UserEventManager.sharedInstance().logEvent("SignOut");

                // A null-channel failure while unsubscribing is only printed, and logout still
                // proceeds.
                try {
                    PushNotificationService.sharedService().unsubscribeNotification(this);
                } catch (SubscribeNullChannelException e) {
                    e.printStackTrace();
                }
                APIClientX.RegistrationAPI.logout(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is set first for dialogs. The layout must be set before setupViews looks up
        // views, and views and listeners must exist before initializeSettingViews fills them.
        context = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(R.drawable.ic_app);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle(R.string.settings);
        setContentView(R.layout.activity_settings);

        pedoService = PedometerService.getInstance();
        profileService = ProfileService.getInstance();
        deviceManager = DeviceManager.getDefault();

        setupViews();
        setupEvents();
        initializeSettingViews();
    }

    @Override
    public void onNotify(GlobalRequestManager.UserInfoLoadingEvent event) {
        // The progress dialog is hidden and the observer removed whatever the result. Only success
        // reloads the views, which resets edited values to the stored ones and drops unsaved
        // edits.
        DialogUtils.dismissProgress(this);
        GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
        if (event.result) {
            initializeSettingViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation runs the same save chain as back, and every item reports as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                pushChangedDataToServer();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Refreshing on every resume picks up a link made in DeviceSetupActivity.
        super.onResume();
        updatePreferenceForLinkState();
        updateDeviceContent();
    }


    /**
     * Writes origin values into both records even when only one changed. The edited fields are
     * left as they are, so the change checks in the error dialogs still see the change afterwards.
     */
    protected void restoreChangedValues() {
        android.util.Log.i("Prometheus", "SettingsActivity - Restore changed value");
        currentProfile.setDisplayedDistanceUnit(originDistanceUnit);
        currentProfile.setDisplayedWeightUnit(originWeightUnit);
        profileService.saveOrUpdate(currentProfile);

        currentPedometer.setClockState(originClockState);
        pedoService.saveOrUpdate(currentPedometer);
    }

    protected void showDialog() {
        DialogUtils.alertProgress(context, getString(R.string.loading_message));
    }


    /**
     * The preselected index is editedClockState minus one, matching the plus one in
     * onChangedValue.
     */
    protected void showDisplayOrderDialog() {
        String[] options = new String[]{
                getString(R.string.activity_progress_first),
                getString(R.string.clock_first)};
        shineSettingDialog = new ShineSettingDialog(this,
                getString(R.string.display_order),
                options,
                this,
                PREF_DISPLAY_ORDER_TAG,
                editedClockState-1);
        shineSettingDialog.show();
    }

    /**
     * Option order must agree with the stored value: the chosen index becomes the unit, and the
     * summary shows miles only for UNIT_SYSTEM_US.
     */
    protected void showDistanceUnitDialog() {
        String[] options = new String[]{
                getString(R.string.miles),
                getString(R.string.kilomiters)};
        shineSettingDialog = new ShineSettingDialog(this,
                getString(R.string.distance),
                options,
                this,
                PREF_DISTANCE_UNIT_TAG,
                editedDistanceUnit);
        shineSettingDialog.show();
    }

    protected void showMyInfoActivity(){
        Intent shineprofileIntent = new Intent(this, ProfileSettingActvity.class);
        startActivity(shineprofileIntent);
        UserEventManager.sharedInstance().logEvent("OpenMyProfile");
    }

    protected void showWeightUnitDialog() {
        String[] options = new String[]{
                getString(R.string.pounds),
                getString(R.string.kg)};
        shineSettingDialog = new ShineSettingDialog(this,
                getString(R.string.weight_btn_title_default),
                options,
                this,
                PREF_WEIGHT_UNIT_TAG,
                editedWeightUnit);
        shineSettingDialog.show();
    }

    protected void unlinkOrLinkShine() {
        // When linked, the confirm's yes at index 1 reaches unlinkShine through onClick, and the
        // message depends on device type. When unlinked, it logs the event and opens device setup.
        if (pedoService.doesUserHaveLinkedDevice()) {
            if (DialogUtils.shouldShowAlert(context) && !(alertDialog != null && alertDialog.isShowing())) {
                String[] options = new String[]{
                        getString(R.string.alert_no),
                        getString(R.string.alert_yes)
                };
                alertDialog = new ShineDialogBuilder(context, options)
                .setTitle(R.string.alert_confirm)
                .setMessage(pedoService.getCurrentPedometer().isShineDevice()
                        ? deviceManager.getContentAccordingToDevice(getString(R.string.alert_unlink_confirm_msg))
                            : getString(R.string.alert_unlink_pebble_confirm_msg))
                .setTag(UNLINK_DIALOG_TAG).createWrapper();
                alertDialog.show();
            }
        } else {
            UserEventManager.sharedInstance().logEvent("LinkShine");
            goToLinkActivity();
        }
    }

    /**
     * Clock on gives state 2 when the order toggle reads checked, else 1. Off gives state 0 and
     * disables the order toggle. Only the edited value changes; nothing is saved until the screen
     * is left.
     */
    protected void updateClockView(boolean checked) {
        if (checked) {
            displayOrderToggle.setEnabled(true);
            if (displayOrderToggle.isChecked()) {
                editedClockState = 2;
            } else {
                editedClockState = 1;
            }
        } else {
            displayOrderToggle.setEnabled(false);
            editedClockState = 0;
        }
    }



}
