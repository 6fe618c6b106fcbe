/*
 * Lists the pedometers from getDisplayDevices(false) and lets the user make a tapped one the
 * current device. A tap stores the row's pedometer and opens a confirmation. Confirming runs
 * support, network, session and Bluetooth checks, then has the shared sync communicator start a
 * switch-device session. The communicator reports back through updateUIHandler, whose messages
 * replace currentSessionEvent and drive updateUI or the tap-in prompt on the UI thread. A finished
 * session closes the activity with RESULT_OK, while a failed one can fall back to a server-side
 * device change that rewrites the local records. Every dialog is held in alertDialog and is
 * answered through onClick by its tag.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.SyncEventOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.services.syncing.LinkingSyncingEvent;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ChooseDevicesActivity extends BaseFragmentActivity implements ShineDialogBuilder.OnClickOnShineDialog{

    /**
     * Request code for the system Bluetooth-enable prompt, matched in onActivityResult. It belongs
     * to a separate namespace from the dialog tags below, so sharing the value 1 with
     * DIALOG_USE_AS_CURRENT does not clash.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Dialog tags handed to the dialog builders and read back as clickedTag in onClick to tell
     * which dialog a button press came from, so each must stay distinct from the others.
     */
    private static final int DIALOG_USE_AS_CURRENT = 1;
    private static final int INCOMPATIBLE_DIALOG = 2;
    private static final int IGNORE_CURRENT_DEVICE_DATA_DIALOG = 3;
    private static final int DIALOG_IGNORE_TAGIN_TAG = 4;

    private PedometerService pedometerService;
    private SyncShineCommunicator syncService;
    /**
     * The same list instance is passed to DeviceAdapter, so a clicked row position indexes this
     * list directly.
     */
    private List<Pedometer> inactiveDevices;
    private FixedHeightListView inactiveDeviceListView;
    private DeviceAdapter inactiveDeviceAdapter;
    /**
     * Device that is current when setupView runs. Its alias fills the dialog texts, and
     * changeCurrentDeviceListener either unflags or deletes it.
     */
    private Pedometer currentPedometer;
    /**
     * Holds whichever dialog was shown last. The show methods check it so they don't stack a
     * second dialog, and onClick dismisses it before handling the press.
     */
    private AlertDialogWrapper alertDialog;
    /**
     * Latest session snapshot, rebuilt from each handler message. It is read by updateUI,
     * showDialogToGetUserInput and the ignore-data branch of onClick, all of which run only after
     * a message has set it.
     */
    private LinkingSyncingEvent currentSessionEvent;
    /**
     * Pedometer from the last tapped row. It is the target of the switch session in both
     * useThisDevice and the incompatible-device path of onClick.
     */
    private Pedometer selectedPedometer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_devices);
        // The sync handler is registered first so session messages already have a receiver.
        // setupView must run before initialValues, because the latter reads pedometerService and
        // the list view that setupView assigns.
        bindSyncService();
        setActionBar();
        setupView();
        initialValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindSyncService in onCreate, handing teardown to the communicator's own
        // onDestroy.
        unbindSyncService();
    }

    private void setupView() {
        pedometerService = PedometerService.getInstance();
        currentPedometer = pedometerService.getCurrentPedometer();
        inactiveDeviceListView = (FixedHeightListView) findViewById(R.id.inactive_devices_list_lv);
        inactiveDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row position indexes inactiveDevices because the adapter wraps that same
                // list.
                attamptSwitchDevice(position);
            }
        });
    }

    private void setActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(R.drawable.ic_app);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle(R.string.select_a_device);
    }

    private void initialValues() {
        inactiveDevices = pedometerService.getDisplayDevices(false);

        // With a null or empty result no adapter is set, so the list shows no rows and no click
        // can reach attamptSwitchDevice.
        if(inactiveDevices != null && inactiveDevices.size() > 0){
            inactiveDeviceAdapter = new DeviceAdapter(inactiveDevices, this);
            inactiveDeviceListView.setAdapter(inactiveDeviceAdapter);
        }
    }

    private void attamptSwitchDevice(int position){
        // Stored in a field because the choice is acted on only later, after the confirmation
        // dialog answers in onClick.
        selectedPedometer = inactiveDevices.get(position);

        showSwitchDeviceDialog();
    }

    /**
     * Adapter over the activity's own device list. It renders one row per pedometer with a product
     * image, an alias, a battery icon and label, and the serial number.
     */
    private class DeviceAdapter extends BaseAdapter {
        private Context mContext;
        private List<Pedometer> mActiveDevices;

        public DeviceAdapter(List<Pedometer> list, Context context) {
            mActiveDevices = list;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mActiveDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mActiveDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps a battery percentage to an icon using upper bounds checked in order. A level of -1
         * or anything above 70 gives the high icon, 46 to 70 gives medium, 21 to 45 gives low, and
         * 20 or less, including negatives other than -1, gives the change-battery icon. For
         * example, 30 fails the 20 check and passes the 45 check, giving the low icon.
         */
        private int getDeviceBatteryImage(int level) {
            int batteryImageId;

            if (level == -1) {
                batteryImageId = R.drawable.ic_battery_high;
            } else if (level <= 20) {
                batteryImageId = R.drawable.ic_battery_change_battery;
            } else if (level <= 45) {
                batteryImageId = R.drawable.ic_battery_low;
            } else if (level <= 70) {
                batteryImageId = R.drawable.ic_battery_medium;
            } else {
                batteryImageId = R.drawable.ic_battery_high;
            }

            return batteryImageId;
        }

        /**
         * Uses the same bands as getDeviceBatteryImage, except that -1 yields the literal label
         * Unknown. A level above 100 matches no branch and keeps the empty label. The chosen word
         * is then inserted into the R.string.battery format.
         */
        private String getDeviceBattery(int level) {
            String batteryLabel = "";

            if (level == -1) {
                batteryLabel = "Unknown";
            } else if (level <= 20) {
                batteryLabel = mContext.getString(R.string.battery_little);
            } else if (level <= 45) {
                batteryLabel = mContext.getString(R.string.battery_low);
            } else if (level <= 70) {
                batteryLabel = mContext.getString(R.string.battery_medium);
            } else if (level <= 100) {
                batteryLabel = mContext.getString(R.string.battery_high);
            }

            return String.format(mContext.getString(R.string.battery), batteryLabel);
        }

        /**
         * Returns the stored alias when it is not blank. Otherwise it builds "<profile name>'s
         * <device type>" from the current profile and the device type string, stores that on the
         * device, saves the device locally and pushes the alias to the server.
         */
        private String getDeviceAlias(Pedometer device) {

            String deviceAlias = null;
            if(StringUtils.isNotBlank(device.getDeviceAlias())){
                deviceAlias = device.getDeviceAlias();
            }else{
                deviceAlias = String.format("%s's %s", ProfileService.getInstance().getCurrentProfile().getName(), DeviceManager.getCurrentDeviceTypeString(device));
                // Setting the alias on the object sends later getView calls for this row into the
                // first branch, so the save and upload run once per device object.
                device.setDeviceAlias(deviceAlias);
                // Holds only the server id, updatedAt and the new alias. This map goes to
                // putChangedValueToServer, while saveOrUpdate receives the whole device.
                Map<String, Object> changedValue = new HashMap<String, Object>();
                changedValue.put("serverId", device.getServerId());
                changedValue.put("updatedAt", device.getUpdatedAt());
                changedValue.put("deviceAlias", deviceAlias);
                pedometerService.saveOrUpdate(device);
                // Both callbacks are empty, so the upload's outcome has no effect on what this row
                // shows.
                pedometerService.putChangedValueToServer(new RequestListener<PedometerRequest>() {

                    @Override
                    public void onResponse(PedometerRequest response) {
                    }

                    @Override
                    public void onErrorResponse(VolleyError e) {

                    }
                }, changedValue);
            }

            return deviceAlias;
        }

        /**
         * Picks a product image from the device type string and the serial number's character at
         * index 3. Shine and Flash each have their own letter set and fall back to their first
         * image for a blank serial or an unlisted letter. Pebble has a single image, and any other
         * type returns 0. For example, a Flash serial with 'D' at index 3 selects
         * device_flash_reef.
         */
        private int getDeviceImageIdBySerialNumber(Pedometer device) {
            int deviceImageId = 0;
            String deviceType = DeviceManager.getCurrentDeviceTypeString(device);
            if(deviceType.equals("Shine")){
                String serialNumber = device.getSerialNumberString();
                if(StringUtils.isBlank(serialNumber)){
                    deviceImageId = R.drawable.device_shine_gray;
                }else{
                    // the fourth character of the serial number encodes the color
                    switch(serialNumber.charAt(3)){
                        case 'A':
                            deviceImageId = R.drawable.device_shine_gray;
                            break;
                        case 'B':
                            deviceImageId = R.drawable.device_shine_jet;
                            break;
                        case 'F':
                            deviceImageId = R.drawable.device_shine_cokered;
                            break;
                        case 'G':
                            deviceImageId = R.drawable.device_shine_topaz;
                            break;
                        case 'H':
                            deviceImageId = R.drawable.device_shine_champagne;
                            break;
                        case 'J':
                            deviceImageId = R.drawable.device_shine_storm;
                            break;
                        case 'K':
                            deviceImageId = R.drawable.device_shine_coral;
                            break;
                        case 'L':
                            deviceImageId = R.drawable.device_shine_seaglass;
                            break;
                        case 'M':
                            deviceImageId = R.drawable.device_shine_wine;
                            break;
                        default:
                            deviceImageId = R.drawable.device_shine_gray;
                            break;

                    }
                }

            }else if(deviceType.equals("Flash")){
                String serialNumber = device.getSerialNumberString();
                if(StringUtils.isBlank(serialNumber)){
                    deviceImageId = R.drawable.device_flash_onyx;
                    // The early return keeps charAt(3) from running on a blank serial, which the
                    // Shine branch handles with an else instead.
                    return deviceImageId;
                }

                switch(serialNumber.charAt(3)){
                    case 'A':
                        deviceImageId = R.drawable.device_flash_onyx;
                        break;
                    case 'B':
                        deviceImageId = R.drawable.device_flash_frost;
                        break;
                    case 'C':
                        deviceImageId = R.drawable.device_flash_codered;
                        break;
                    case 'D':
                        deviceImageId = R.drawable.device_flash_reef;
                        break;
                    case 'E':
                        deviceImageId = R.drawable.device_flash_fuchsia;
                        break;
                    case 'F':
                        deviceImageId = R.drawable.device_flash_zest;
                        break;
                    case 'G':
                        deviceImageId = R.drawable.device_flash_wave;
                        break;
                    default:
                        deviceImageId = R.drawable.device_flash_onyx;
                        break;
                }
            }else if(deviceType.equals("Pebble")){
                // Pebble rows get one image regardless of the serial number.
                deviceImageId = R.drawable.device_pebble;
            }

            return deviceImageId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View vi = convertView;
            // A fresh row is inflated and its child views are cached in a ViewHolder attached as
            // the tag. A recycled row reuses the cached views, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.device_list_item, null);
                holder = new ViewHolder(); //for performance.

                holder.deviceImg = (ImageView) vi.findViewById(R.id.device_list_item_avatar);
                holder.batteryImg = (ImageView) vi.findViewById(R.id.device_list_item_battery_iv);
                holder.deviceName = (TextView) vi.findViewById(R.id.device_list_item_name_tv);
                holder.battery = (TextView) vi.findViewById(R.id.device_list_item_battery_tv);
                holder.serialNumber = (TextView) vi.findViewById(R.id.device_list_item_sn_tv);
                holder.setButtonClickCallback();

                vi.setTag(holder);
            } else{
                holder = (ViewHolder) vi.getTag();
            }

            Pedometer device = mActiveDevices.get(position);

            // A result of 0 skips setImageResource, leaving the image view as it was.
            int deviceImgId = getDeviceImageIdBySerialNumber(device);
            if(deviceImgId != 0){
                holder.deviceImg.setImageResource(deviceImgId);
            }
            holder.batteryImg.setImageResource(getDeviceBatteryImage(device.getBatteryLevel()));
            // getDeviceAlias may save and upload a generated alias here, so rendering a row whose
            // alias is blank has side effects.
            holder.deviceName.setText(getDeviceAlias(device));
            holder.battery.setText(getDeviceBattery(device.getBatteryLevel()));
            holder.serialNumber.setText(device.getSerialNumberString());

            return vi;
        }

        /**
         * Caches one row's child views; getView stores it as the row's tag.
         */
        public class ViewHolder{
            ImageView deviceImg;
            ImageView batteryImg;
            TextView deviceName;
            TextView battery;
            TextView serialNumber;
            public void setButtonClickCallback(){
            }
        }
    }

    /**
     * Handles a GET_USER_INPUT message using the currentSessionEvent the handler has just
     * replaced. Phases other than the tag-status check fall through with no action.
     */
    private void showDialogToGetUserInput(){
        int phase = this.currentSessionEvent.getSessionPhase();
        int sessionType = this.currentSessionEvent.getSessionType();
        // phase 26 waits for a tap-in; only switch sessions (type 5) ask the user
        if(phase == SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS){
            if(sessionType != SyncLog.SyncMode.SWITCH_DEVICE){
                // Outside a switch session the sync continues without a prompt.
                syncService.startSyncing();
            }else{
                // The answer comes back to onClick under DIALOG_IGNORE_TAGIN_TAG, which either
                // resumes the sync or cancels the session.
                this.alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_IGNORE_TAGIN_TAG, R.string.ignore_tagin, R.string.alert_ignore_tagin_title);
                this.alertDialog.show();
            }
        }
    }

    /**
     * Returns without showing anything when the dialog in alertDialog is still on screen or when
     * DialogUtils.shouldShowAlert refuses, so this dialog never stacks over another.
     */
    private void showIncompatibleDialog(){
        if(alertDialog != null && alertDialog.isShowing()){
            return;
        }
        if(!DialogUtils.shouldShowAlert(this)){
            return;
        }

        String[] buttonsCopy = new String[]{getString(R.string.alert_cancel), getString(R.string.sync_anyway)};
        String modifiedCopy = DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.alert_uncompatible));
        alertDialog = new ShineDialogBuilder(this, buttonsCopy).setTitle(R.string.alert_title_device_unspported)
                .setMessage(modifiedCopy).setTag(INCOMPATIBLE_DIALOG).createWrapper();
        // Not cancelable, so the user must pick a button, which is answered in onClick under
        // INCOMPATIBLE_DIALOG.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onClick(TextView textView, int whichButton, int clickedTag) {
        // The dialog is dismissed before dispatch. For the dialogs built here with
        // ShineDialogBuilder, whichButton 1 is the second label (sync anyway or OK) and 0 is
        // cancel.
        alertDialog.dismiss();
        if (clickedTag == DIALOG_USE_AS_CURRENT) {
            if (whichButton == 1) {
                // Only the confirming button starts the switch; any other press just closes the
                // dialog.
                useThisDevice();
            }
        } else if (clickedTag == IGNORE_CURRENT_DEVICE_DATA_DIALOG) {
            if (whichButton == 1) { // ignore this device data
                try {
                    DialogUtils.alertProgress(this, R.string.loading_message);
                    // Uses the pedometer carried by the failed session event rather than
                    // selectedPedometer. The outcome arrives in changeCurrentDeviceListener, which
                    // closes the progress dialog opened just above.
                    PedometerService.getInstance().changeCurrentDevice(this.currentSessionEvent.getPedometerSwitch(), changeCurrentDeviceListener);
                } catch (JSONException e) {
                    // The progress dialog opened above is closed before the error alert appears.
                    DialogUtils.dismissProgress(this);
                    DialogUtils.alertUnexpectedError(this);
                }
            }
        } else if (clickedTag == DIALOG_IGNORE_TAGIN_TAG) {
            alertDialog.dismiss();
            if (whichButton == 1) { // ignore exist tag
                syncService.startSyncing();
            } else {
                // Records the cancel reason before stopping. On a failed switch session, updateUI
                // checks for this result code and then only closes the progress instead of
                // offering the ignore-data dialog.
                syncService.setActiveSessionResult(SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN);
                syncService.stopSession(true, false);
            }
        } else if (clickedTag == INCOMPATIBLE_DIALOG) {
            if (whichButton == 1) {
                // Remembers the choice so checkingBeforeSync skips the incompatibility dialog next
                // time. The session then starts directly, without the network, session-phase and
                // Bluetooth checks or the progress dialog that useThisDevice adds.
                SharedPreferencesUtils.sharedInstance().saveBoolean("shared_ref", "pref_sync_anyway", true);
                syncService.startSwitchDeviceSession(selectedPedometer);
            }
        }
	}

    /**
     * Handles the server reply to changeCurrentDevice, and only status 200 commits. On success the
     * new device becomes current and is saved, its sync fields are pushed to the server, and the
     * activity finishes with RESULT_OK. Any other status, or a Volley error, closes the progress
     * and shows a generic error, leaving the activity open.
     */
    private RequestListener<DevicesRequest> changeCurrentDeviceListener = new RequestListener<DevicesRequest>() {


        @Override
        public void onResponse(DevicesRequest response) {
            DialogUtils.dismissProgress(ChooseDevicesActivity.this);
            Pedometer newDevice = response.newDevice;

            if(response.getStatusCode() == 200){
                newDevice.setCurrent(true);

                // A real current device is kept but unflagged, and the new device takes its sync
                // times. Otherwise the old record is deleted and the new device's times are set to
                // now, in seconds.
                if(currentPedometer.isRealAndCurrent()){
                    currentPedometer.setCurrent(false);
                    PedometerService.getInstance().saveOrUpdate(currentPedometer);
                    newDevice.setLastSuccessfulSyncedTime(currentPedometer.getLastSuccessfulSyncedTime());
                    newDevice.setLastSyncedTime(currentPedometer.getLastSyncedTime());
                }else{
                    pedometerService.deletePedometer(currentPedometer);
                    newDevice.setLastSuccessfulSyncedTime(DateUtil.getCurrentTimeInSeconds());
                    newDevice.setLastSyncedTime(newDevice.getLastSuccessfulSyncedTime());
                }

                PedometerService.getInstance().saveOrUpdate(newDevice);
                // LinkedHashMap keeps the keys in insertion order when the map is iterated.
                Map<String, Object> changedValue = new LinkedHashMap<String, Object>();
                changedValue.put("serverId", newDevice.getServerId());
                changedValue.put("lastSyncedTime", newDevice.getLastSyncedTime());
                // Each sync-time key is filled from its own field; after the branch above the two
                // fields hold equal values only in the else path, where they are set from the same
                // timestamp.
                changedValue.put("lastSuccessfulSyncedTime", newDevice.getLastSuccessfulSyncedTime());
                changedValue.put("updatedAt", newDevice.getUpdatedAt());
                // Passing null means the upload result is not observed, and the activity finishes
                // right after.
                PedometerService.getInstance().putChangedValueToServer(null,changedValue);
                setResult(Activity.RESULT_OK);
                finish();
            }else{
                DialogUtils.alertUnexpectedError(ChooseDevicesActivity.this);
            }

        }

        @Override
        public void onErrorResponse(VolleyError e) {
            DialogUtils.dismissProgress(ChooseDevicesActivity.this);
            DialogUtils.alertUnexpectedError(ChooseDevicesActivity.this);
        }
    };

    /**
     * Receives session events from the communicator, which is pointed at it in bindSyncService.
     * Each SESSION_CHANGED or GET_USER_INPUT message rebuilds currentSessionEvent from its Bundle
     * before the UI work is queued with runOnUiThread. Other message codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private final Handler updateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if(msg.what == SyncEventOptions.SESSION_CHANGED){
                currentSessionEvent = new LinkingSyncingEvent(data);
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        updateUI();
                    }});

            }else if(msg.what == SyncEventOptions.GET_USER_INPUT){
                currentSessionEvent = new LinkingSyncingEvent(data);
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        showDialogToGetUserInput();
                    }});
            }
        }
    };

    /**
     * Acts only when SyncPhaseOptions.isIdle accepts the phase. ENDED on a switch session asks the
     * next refresh to clear, marks the pedometer as switched and finishes with RESULT_OK, while
     * ENDED on other session types does nothing. ENDED_FAILED on a switch session closes the
     * progress and, unless the result code is CANCEL_MANUAL_SYNC_IN_TAGIN, offers the ignore-data
     * dialog. ENDED_FAILED on a syncing session finishes with RESULT_OK.
     */
    private void updateUI(){
        int session = this.currentSessionEvent.getSessionPhase();
        int sessionType = this.currentSessionEvent.getSessionType();
        if(SyncPhaseOptions.isIdle(session)){
            if(session == SyncPhaseOptions.ENDED){
                if(sessionType == SyncLog.SyncMode.SWITCH_DEVICE){
                    RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
                    PedometerService.getInstance().setPedometerSwitched(true);
                    DialogUtils.dismissProgress(this);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }else if(session == SyncPhaseOptions.ENDED_FAILED){
                if(sessionType == SyncLog.SyncMode.SWITCH_DEVICE){
                    if(this.currentSessionEvent.getResultCode() == SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN){
                        DialogUtils.dismissProgress(this);
                    }else{
                        DialogUtils.dismissProgress(this);
                        showIngoreCurrentDeviceDataDialog();
                    }



                }else if(sessionType == SyncLog.SyncMode.SYNCING){
                    DialogUtils.dismissProgress(this);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }
    }

    private void bindSyncService(){
        // Takes the shared communicator and points its UI handler at this activity's
        // updateUIHandler, so session events arrive here.
        syncService = SyncShineCommunicator.sharedCommunicator(this);
        syncService.setUpdateUIHandler(updateUIHandler);
    }

    private void unbindSyncService(){
        syncService.onDestroy();
    }


    private void showSwitchDeviceDialog(){
        // The message names the current device's alias, not the tapped one. The answer is handled
        // in onClick under DIALOG_USE_AS_CURRENT.
        String deviceAlias = currentPedometer.getDeviceAlias();
        this.alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_USE_AS_CURRENT, String.format(getString(R.string.alert_use_as_current), deviceAlias), R.string.alert_title_warn);

        this.alertDialog.show();
    }

    private void showIngoreCurrentDeviceDataDialog(){
        // Shown after a failed switch session, guarded the same way as showIncompatibleDialog.
        // Confirming leads onClick to call changeCurrentDevice under
        // IGNORE_CURRENT_DEVICE_DATA_DIALOG.
        if(alertDialog != null && alertDialog.isShowing()){
            return;
        }
        if(!DialogUtils.shouldShowAlert(this)){
            return;
        }

        String[] buttonsCopy = new String[]{getString(R.string.alert_cancel), getString(R.string.alert_ok)};
        String deviceAlias = currentPedometer.getDeviceAlias();
        alertDialog = new ShineDialogBuilder(this, buttonsCopy).setTitle(R.string.alert_oops).
                setMessage(String.format(getString(R.string.alert_cant_find_current_device), deviceAlias)).setTag(IGNORE_CURRENT_DEVICE_DATA_DIALOG).createWrapper();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void useThisDevice(){
        // The switch starts only when every check passes. The progress text names the current
        // device's alias and stays up until updateUI or changeCurrentDeviceListener closes it.
        if(checkingBeforeSync()){
            String content =getString(R.string.alert_saving_data_and_unlink);
            content = String.format(content, currentPedometer.getDeviceAlias());
            DialogUtils.alertProgress(this, content);
            syncService.startSwitchDeviceSession(selectedPedometer);

        }
    }

    /**
     * checking for device support, network and bluetooth
     */
    private boolean checkingBeforeSync(){
        // The checks run in order and stop at the first failure. An unsupported device without the
        // saved sync-anyway flag shows the incompatibility dialog, and a failed network check
        // stops here. Any session phase other than IDLE, ENDED or ENDED_FAILED returns silently,
        // and Bluetooth being off launches the system enable prompt.
        if(!VersionCheckService.hasBTLEAndOSSupport(this)
                && !SharedPreferencesUtils.sharedInstance().getBoolean("shared_ref", "pref_sync_anyway", false)){
            showIncompatibleDialog();
            return false;
        }
        if(!PrometheusUtils.networkCheckForSyncing(this)){
            return false;
        }
        int syncPhase = syncService.getActiveSessionPhase();
        if(syncPhase != SyncPhaseOptions.IDLE
                && syncPhase != SyncPhaseOptions.ENDED
                &&syncPhase != SyncPhaseOptions.ENDED_FAILED){//If the bluetooth is linking not start a new sync session
            return false;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Returning false here means the switch does not resume once Bluetooth is on.
        // onActivityResult only shows a toast, so the user must tap the device again.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_ENABLE_BT is handled; other request codes go straight to the superclass
        // call below.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // the user has turn on bluetooth
                    ToastUtils.showToast(this, R.string.toast_bluetooth_has_turn_on);
                } else {
                    ToastUtils.showToast(this, R.string.toast_problem_on_bt);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
