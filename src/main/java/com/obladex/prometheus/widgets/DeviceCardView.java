/*
 * Card showing one pedometer: its alias, its device and battery icons, its last sync time, and
 * either a Sync action or a Use this device action. Callers inflate it and then call setPedometer,
 * which fills the views and wires the clicks; refresh, refreshOTA and refreshLastSyncTime later
 * update single parts. Tapping the name of the current device swaps the label for an inline
 * editor. refreshDeviceNameViews(false) commits the edit into deviceName and raises a changed
 * flag, which the owner reads with isDeviceNameChanged and clears with setDeviceNameChanged.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.utils.DeviceUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.WidgetUtils;

public class DeviceCardView extends RelativeLayout implements View.OnClickListener {

    private TextView syncTv;
    private TextView useThisDeviceTv;
    private ImageView deviceIconIv;
    private ImageView deviceBatteryIconIv;
    private TextView deviceNameTv;
    private TextView lastSyncTimeTv;
    private EditText deviceNameEt;
    private View bottomBorder;

    private Context context;
    private Pedometer pedometer;
    /**
     * Set when a committed edit differs from the name shown before, and stays true until
     * setDeviceNameChanged resets it.
     */
    private boolean isDeviceNameChange = false;
    /**
     * Name shown in the label; an edit updates this value only, not the pedometer.
     */
    private String deviceName;

    private OnSyncClickListener syncClickListener;
    private OnSwitchClickListener switchClickListener;
    private OnDeviceNameClickListener deviceNameClickListener;

    public DeviceCardView(Context context) {
        super(context);
        init(context);
    }

    public DeviceCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflating with attachToRoot true makes the card layout this view's children, which is what
     * lets setupViews find them with findViewById.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_active_device, this, true);
        setupViews();
    }

    /**
     * Does nothing while no pedometer is set. A current pedometer gets the Sync action and any
     * other gets Use this device, so only one of the two is visible.
     */
    private void refreshViews() {
        if(pedometer != null) {
            deviceName = pedometer.getDeviceAlias();
            deviceNameTv.setText(deviceName);
            deviceIconIv.setImageResource(DeviceUtils.getDeviceImageIdBySerialNumber(pedometer));
            deviceBatteryIconIv.setImageResource(DeviceUtils.getDeviceBatteryImageX(pedometer.getBatteryLevel()));
            lastSyncTimeTv.setText(PrometheusUtils.getLastSyncedTimeString(pedometer, getContext()));
            if (pedometer.isCurrent()) {
                useThisDeviceTv.setVisibility(View.GONE);
                syncTv.setVisibility(View.VISIBLE);
            } else {
                syncTv.setVisibility(View.GONE);
                useThisDeviceTv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupViews() {
        deviceIconIv = (ImageView) findViewById(R.id.device_icon);
        deviceBatteryIconIv = (ImageView) findViewById(R.id.device_battery_icon);
        deviceNameTv = (TextView) findViewById(R.id.device_name);
        lastSyncTimeTv = (TextView) findViewById(R.id.last_sync_time);
        syncTv = (TextView) findViewById(R.id.sync_tv);
        useThisDeviceTv = (TextView) findViewById(R.id.use_this_device_tv);
        bottomBorder = findViewById(R.id.device_card_bottom_border);
        deviceNameEt = (EditText) findViewById(R.id.device_name_et);
    }

    /**
     * The name label is wired only when the pedometer is current at the time setPedometer runs, so
     * renaming from the card is limited to the active device.
     */
    private void setupEvents() {
        syncTv.setOnClickListener(this);
        useThisDeviceTv.setOnClickListener(this);
        if (pedometer != null && pedometer.isCurrent()) {
            deviceNameTv.setOnClickListener(this);
        }
    }

    public void setSwitchClickListener(OnSwitchClickListener listener) {
        switchClickListener = listener;
    }

    public void setSyncClickListener(OnSyncClickListener listener) {
        syncClickListener = listener;
    }

    public interface OnSwitchClickListener {
        void onSwitchClick();
    }

    public interface OnSyncClickListener {
        void OnSyncClick();
    }

    public interface OnDeviceNameClickListener {
        void onDeviceNameClick();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void hideBottomBoarder() {
        bottomBorder.setVisibility(View.GONE);
    }

    public boolean isDeviceNameChanged() {
        return isDeviceNameChange;
    }

    public boolean isEditingDeviceName() {
        if (deviceNameEt.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    public void marginTop() {
        marginTop(R.dimen.device_card_margin_13);
    }

    /**
     * Precondition: the parent is a LinearLayout, because the layout params are cast to that type.
     * Only the top margin is set; the other margins become zero.
     */
    public void marginTop(int dimenRes) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(dimenRes), 0, 0);
        setLayoutParams(layoutParams);
        invalidate();
    }

    @Override
    public void onClick(View view) {
        // Use this device switches to this card's pedometer directly through DeviceUtils rather
        // than through a listener. Tapping the name opens the editor before the listener is
        // notified.
        switch (view.getId()) {
        case R.id.sync_tv:
            if(syncClickListener != null) {
                syncClickListener.OnSyncClick();
            }
            break;
        case R.id.use_this_device_tv:
            DeviceUtils.getInstance(context).startSwitchDevice(pedometer);
            break;
        case R.id.device_name:
            refreshDeviceNameViews(true);
            if(deviceNameClickListener != null) {
                deviceNameClickListener.onDeviceNameClick();
            }
            break;
        default:
            break;
        }
    }

    /**
     * While syncing, the button shows the syncing label and taps are ignored until refresh(false)
     * makes it clickable again.
     */
    public void refresh(boolean synching) {
        if (synching) {
            syncTv.setText(R.string.syncing);
            syncTv.setClickable(false);
        } else {
            syncTv.setText(R.string.sync);
            syncTv.setClickable(true);
        }
    }

    public void refreshDeviceNameViews(boolean show) {
        if (show) {
            deviceNameTv.setVisibility(View.GONE);
            deviceNameEt.setVisibility(View.VISIBLE);
            deviceNameEt.setVisibility(View.VISIBLE);
            // The editor starts from the current name, puts the cursor at the end and selects
            // everything on focus. Focus is requested before showSoftInput so the keyboard
            // attaches to this field.
            deviceNameEt.setText(deviceName);
            PrometheusUtils.setTextCursorToTheEnd(deviceNameEt);
            deviceNameEt.setSelectAllOnFocus(true);
            deviceNameEt.setFocusable(true);
            deviceNameEt.setFocusableInTouchMode(true);
            deviceNameEt.requestFocus();
            InputMethodManager imm = (InputMethodManager) deviceNameEt.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(deviceNameEt, 0);
        } else {
            // The flag is raised only when the typed text differs from deviceName. Example: the
            // name is Home and the user types Home 2, so deviceName becomes Home 2 and the flag is
            // true; closing without an edit leaves the flag unchanged.
            if(!deviceName.equals(deviceNameEt.getText().toString())) {
                deviceName = deviceNameEt.getText().toString();
                isDeviceNameChange = true;
            }
            deviceNameTv.setText(deviceName);
            deviceNameTv.setVisibility(View.VISIBLE);
            deviceNameEt.setVisibility(View.GONE);
            WidgetUtils.hideSoftKeyboard(context, deviceNameEt);
        }
    }

    public void refreshLastSyncTime() {
        lastSyncTimeTv.setText(PrometheusUtils.getLastSyncedTimeString(pedometer, context));
    }

    /**
     * true shows the firmware update label and false shows the syncing label. Clickability stays
     * as refresh last set it.
     */
    public void refreshOTA(boolean hide) {
        if (hide) {
            syncTv.setText(R.string.updating_firmware);
        } else {
            syncTv.setText(R.string.syncing);
        }
    }

    /**
     * Replaces the pedometer with the service's current one but does not redraw or rewire clicks;
     * setPedometer does both.
     */
    public void resetCurrentPedometer(){
        pedometer = PedometerService.getInstance().getCurrentPedometer();
    }

    public void setDevcieNameClickListener(OnDeviceNameClickListener listener) {
        deviceNameClickListener = listener;
    }

    public void setDeviceNameChanged(boolean isChanged) {
        isDeviceNameChange = isChanged;
    }

    /**
     * The views are filled before the clicks are wired. Whether the name can be clicked depends on
     * the new pedometer being current.
     */
    public void setPedometer(Pedometer pedometer) {
        this.pedometer = pedometer;
        refreshViews();
        setupEvents();
    }
}
