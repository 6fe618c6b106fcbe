/*
 * Shows the user's pedometer devices in two sections: active devices in a list driven by
 * DeviceAdapter, and inactive devices as rows inflated straight into a LinearLayout. On creation,
 * and after the setup or profile screen returns, both lists are reloaded from PedometerService.
 * Any device with a blank alias is given a generated name, saved locally and sent to the server,
 * before the header and rows are redrawn. Each row picks a picture from the device type and serial
 * number and, for non-Pebble devices, a battery icon and label from the battery level. Tapping a
 * row or the add-device view starts the profile or setup screen for a result, and that result
 * drives the refresh.
 */
package com.obladex.prometheus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.ShineSettingHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DevicesActivity extends BaseFragmentActivity {
    private ShineSettingHeader activeDevicesHeader;
    private FixedHeightListView activeDeviceListView;
    private View addDeviceView;

    /**
     * Both lists are replaced on create and on each refresh. activeDevices must be the same list
     * the adapter holds, because showDeviceProfile(int, ...) looks devices up in it by the clicked
     * position.
     */
    private List<Pedometer> activeDevices;
    private List<Pedometer> inactiveDevices;
    private DeviceAdapter activeDeviceAdapter;

    private PedometerService pedometerService;
    private LinearLayout inactiveDeviceContainer;
    private View inactiveView;

    /**
     * Request codes are routed through onActivityResult, which handles setup and profile results
     * differently.
     */
    private static final int REQUEST_DEVICE_SETUP = 1;
    private static final int REQUEST_DEVICE_PROFILE = 2;

    /**
     * Click handler for the inactive rows built by buildDeviceView. It reads the Pedometer stored
     * as the row's tag instead of a position, since those rows are not backed by an adapter.
     */
    private OnClickListener activeListClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Pedometer pedometer = (Pedometer) v.getTag();
            showDeviceProfile(pedometer, true);
        }
    };

    /**
     * Caches a row's child views. The adapter stores it as the row tag so recycled rows skip
     * findViewById; buildDeviceView uses one only while filling and tags its row with the
     * Pedometer instead.
     */
    public class ViewHolder {
        TextView deviceName;
        TextView serialNumber;

        TextView battery;
        ImageView batteryImg;
        View batteryView;

        ImageView deviceImg;

        public void setButtonClickCallback() {

        }
    }

    /**
     * Renders whatever list was passed in or last given to setmActiveDevices, so a caller that
     * swaps the list must then call notifyDataSetChanged.
     */
    private class DeviceAdapter extends BaseAdapter {
        private List<Pedometer> mActiveDevices;
        private Context mContext;

        public DeviceAdapter(List<Pedometer> mActiveDevices, Context mContext) {
            super();
            this.mActiveDevices = mActiveDevices;
            this.mContext = mContext;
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
            // The position doubles as the id, so ids do not follow a device if the list order
            // changes between refreshes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            // Children are inflated and looked up only for a new row; a recycled view already
            // carries its ViewHolder in the tag.
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.device_list_item, null);

                holder = new ViewHolder();
                holder.deviceImg = (ImageView) view.findViewById(R.id.device_list_item_avatar);
                holder.batteryImg = (ImageView) view.findViewById(R.id.device_list_item_battery_iv);
                holder.deviceName = (TextView) view.findViewById(R.id.device_list_item_name_tv);
                holder.battery = (TextView) view.findViewById(R.id.device_list_item_battery_tv);
                holder.serialNumber = (TextView) view.findViewById(R.id.device_list_item_sn_tv);
                holder.batteryView = view.findViewById(R.id.device_list_item_battery_box);
                holder.setButtonClickCallback();

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Pedometer pedometer = mActiveDevices.get(position);

            // A result of 0 means no picture matched the device type, so setImageResource is
            // skipped.
            int deviceImgId = getDeviceImageIdBySerialNumber(pedometer);
            if (deviceImgId != 0) {
                holder.deviceImg.setImageResource(deviceImgId);
            }

            holder.deviceName.setText(pedometer.getDeviceAlias());
            // Battery visibility is set in both branches because a recycled row that last showed a
            // Pebble has its battery box hidden. Icon and label come from the same level.
            if (pedometer.isPebbleDevice()) {
                holder.batteryView.setVisibility(View.GONE);
            } else {
                holder.batteryView.setVisibility(View.VISIBLE);
                holder.batteryImg.setImageResource(getDeviceBatteryImage(pedometer.getBatteryLevel()));
                holder.battery.setText(getDeviceBattery(pedometer.getBatteryLevel()));
            }
            holder.serialNumber.setText(pedometer.getSerialNumberString());

            return view;
        }

        public void setmActiveDevices(List<Pedometer> mActiveDevices) {
            this.mActiveDevices = mActiveDevices;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        setActionBar();
        // setupView must run before initialValues, which uses pedometerService and the views
        // looked up there.
        setupView();
        initialValues();
    }

    private void setActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(R.drawable.ic_app);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle(R.string.devices);

    }

    private void setupView() {
        // Only views, the service and click handlers are set up here; list contents are filled
        // later by initialValues.
        pedometerService = PedometerService.getInstance();

        inactiveView = findViewById(R.id.devices_inactive_box);

        activeDevicesHeader = (ShineSettingHeader) findViewById(R.id.active_devices_header);
        activeDevicesHeader.setTitleAllCaps(false);
        activeDeviceListView = (FixedHeightListView) findViewById(R.id.active_devices_list_lv);
        activeDeviceListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes activeDevices, which matches the adapter's list because
                // refreshDeviceList replaces both together.
                showDeviceProfile(position, true);
            }

        });

        addDeviceView = findViewById(R.id.device_new_ll);
        addDeviceView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goToLinkActivity();
            }

        });
        inactiveDeviceContainer = (LinearLayout) findViewById(R.id.inactive_devices_list_ll);
    }

    private void initialValues() {
        activeDevices = pedometerService.getDisplayDevices(true);
        inactiveDevices = pedometerService.getDisplayDevices(false);
        // Aliases are filled before the adapter is created, so generated names appear in the first
        // draw.
        fillEmptyDeviceAlias(activeDevices, inactiveDevices);

        activeDeviceAdapter = new DeviceAdapter(activeDevices, this);
        activeDeviceListView.setAdapter(activeDeviceAdapter);

        refreshActivityDevicesTitle();

        // The inactive header and container are shown only when there is at least one inactive
        // device.
        if (inactiveDevices != null && (inactiveDevices.size() != 0)) {
            inactiveView.setVisibility(View.VISIBLE);
            inactiveDeviceContainer.setVisibility(View.VISIBLE);
            buildInactivateList(inactiveDevices);
        } else {
            inactiveView.setVisibility(View.GONE);
            inactiveDeviceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * An empty active list turns the header orange with the no-devices text; otherwise the active
     * colour and text are used.
     */
    private void refreshActivityDevicesTitle() {
        if (activeDevices.size() == 0) {
            activeDevicesHeader.setColor(this.getResources().getColor(R.color.shine_orange));
            activeDevicesHeader.setHeaderText(getString(R.string.no_connected_devices));
        } else {
            activeDevicesHeader.setColor(this.getResources().getColor(R.color.devices_title_active));
            activeDevicesHeader.setHeaderText(getString(R.string.active_device_uppercase));
        }
    }

    private void buildInactivateList(List<Pedometer> deviceItems) {
        // Old rows are cleared first so repeated refreshes do not stack duplicate rows.
        inactiveDeviceContainer.removeAllViews();
        for (int i = 0; i < deviceItems.size(); i++) {
            Pedometer pedometer = deviceItems.get(i);
            View v = buildDeviceView(pedometer);
            inactiveDeviceContainer.addView(v, i);
            // The row was inflated without a parent and added without explicit params, so the
            // LinearLayout generates its own LinearLayout.LayoutParams and the cast holds. The
            // bottom margin spaces the rows apart.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.devices_list_item_padding);
            v.setLayoutParams(params);
            inactiveDeviceContainer.invalidate();
        }
    }

    /**
     * Builds a standalone row with the same layout and fill rules as DeviceAdapter.getView. These
     * rows are never recycled, so the tag holds the Pedometer that activeListClickListener reads.
     */
    private View buildDeviceView(Pedometer pedometer) {

        LayoutInflater mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.device_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.deviceImg = (ImageView) view.findViewById(R.id.device_list_item_avatar);
        holder.deviceName = (TextView) view.findViewById(R.id.device_list_item_name_tv);
        holder.batteryImg = (ImageView) view.findViewById(R.id.device_list_item_battery_iv);
        holder.battery = (TextView) view.findViewById(R.id.device_list_item_battery_tv);
        holder.batteryView = view.findViewById(R.id.device_list_item_battery_box);
        holder.serialNumber = (TextView) view.findViewById(R.id.device_list_item_sn_tv);

        int deviceImgId = getDeviceImageIdBySerialNumber(pedometer);
        if (deviceImgId != 0) {
            holder.deviceImg.setImageResource(deviceImgId);
        }

        holder.deviceName.setText(pedometer.getDeviceAlias());

        if (pedometer.isPebbleDevice()) {
            holder.batteryView.setVisibility(View.GONE);
        } else {
            holder.batteryView.setVisibility(View.VISIBLE);
            holder.batteryImg.setImageResource(getDeviceBatteryImage(pedometer.getBatteryLevel()));
            holder.battery.setText(getDeviceBattery(pedometer.getBatteryLevel()));
        }
        holder.serialNumber.setText(pedometer.getSerialNumberString());

        view.setTag(pedometer);
        view.setOnClickListener(activeListClickListener);

        return view;
    }

    /**
     * Reloads both lists after a child screen returns, swaps the new active list into the existing
     * adapter and rebuilds the inactive rows from scratch.
     */
    private void refreshDeviceList() {
        activeDevices = pedometerService.getDisplayDevices(true);
        inactiveDevices = pedometerService.getDisplayDevices(false);
        fillEmptyDeviceAlias(activeDevices, inactiveDevices);

        // The existing adapter is reused. It and the activeDevices field get the same new list, so
        // position lookups stay aligned.
        DeviceAdapter deviceAdapter = (DeviceAdapter) activeDeviceListView.getAdapter();
        deviceAdapter.setmActiveDevices(activeDevices);
        deviceAdapter.notifyDataSetChanged();

        refreshActivityDevicesTitle();

        if (inactiveDevices != null && (inactiveDevices.size() != 0)) {
            inactiveView.setVisibility(View.VISIBLE);
            inactiveDeviceContainer.setVisibility(View.VISIBLE);
            buildInactivateList(inactiveDevices);
        } else {
            inactiveView.setVisibility(View.GONE);
            inactiveDeviceContainer.setVisibility(View.GONE);
        }

        // DeviceManager's initialDeviceType runs last, after both lists have been reloaded and
        // renamed.
        DeviceManager.getDefault().initialDeviceType();
    }

    // Counts the named devices per type first, so new default aliases continue the numbering.
    private void fillEmptyDeviceAlias(List<Pedometer> activeList, List<Pedometer> inactiveList) {
        // Counters start at -1 so the first counted device of a type lands on 0. Example: two
        // named Shines raise shineCount to 1, so the first unnamed Shine gets index 2 and an alias
        // ending in "Shine(2)". With no named Shines, the first unnamed one gets 0 and no suffix.
        int shineCount = -1;
        int pebbleCount = -1;
        int flashCount = -1;
        // Active and inactive devices share one numbering per type, so both lists are merged
        // before counting.
        List<Pedometer> list = new ArrayList<Pedometer>();
        list.addAll(activeList);
        list.addAll(inactiveList);
        for (Pedometer p : list) {
            if (StringUtils.isNotBlank(p.getDeviceAlias())) {
                int deviceType = DeviceManager.getCurrentDeviceType(p);
                if (deviceType == EvlariaDeviceOptions.EVLARIA_SHINE) {
                    shineCount++;
                } else if (deviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
                    flashCount++;
                } else if (deviceType == EvlariaDeviceOptions.PEBBLE) {
                    pebbleCount++;
                }
            }
        }

        // The second pass names only blank-alias devices. Devices of a type other than the three
        // listed are neither counted nor renamed, and keep their blank alias.
        for (Pedometer p : list) {
            if (StringUtils.isBlank(p.getDeviceAlias())) {
                int deviceType = DeviceManager.getCurrentDeviceType(p);
                if (deviceType == EvlariaDeviceOptions.EVLARIA_SHINE) {
                    shineCount++;
                    createDefaultAlias(p, shineCount);
                } else if (deviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
                    flashCount++;
                    createDefaultAlias(p, flashCount);
                } else if (deviceType == EvlariaDeviceOptions.PEBBLE) {
                    pebbleCount++;
                    createDefaultAlias(p, pebbleCount);
                }
            }
        }
    }

    /**
     * Builds "<user>'s <type>" for index 0 and "<user>'s <type>(n)" otherwise, then stores it on
     * the device, saves it and pushes it to the server.
     */
    private String createDefaultAlias(Pedometer pedometer, int aliasIndex) {
        String userName = ProfileService.getInstance().getCurrentProfile().getName();
        if (StringUtils.isBlank(userName)) {
            // A blank profile name falls back to the phone model string.
            userName = VersionCheckService.PHONE_MODEL;
        }

        String deviceName = DeviceManager.getCurrentDeviceTypeString(pedometer);

        String alias;
        if (aliasIndex == 0) {
            alias = String.format("%s's %s", userName, deviceName);
        } else {
            alias = String.format("%s's %s(%d)", userName, deviceName, aliasIndex);
        }
        // The alias is set on the same Pedometer object the lists hold, so rows drawn after this
        // show it without reloading.
        pedometer.setDeviceAlias(alias);

        // The server update carries only serverId, updatedAt and the new alias, not the whole
        // device.
        Map changedMap = new HashMap<>();
        changedMap.put("serverId", pedometer.getServerId());
        changedMap.put("updatedAt", pedometer.getUpdatedAt());
        changedMap.put("deviceAlias", alias);

        pedometerService.saveOrUpdate(pedometer);
        pedometerService.putChangedValueToServer(null, changedMap);

        return alias;
    }

    /**
     * Maps the level to an icon: -1 shows the high icon, up to 20 the change-battery icon, 21–45
     * low, 46–70 medium, above 70 high. Example: 45 gives low and 46 gives medium. Levels below -1
     * fall into the change-battery band.
     */
    private int getDeviceBatteryImage(int batteryLevel) {
        int resId = 0;

        if (batteryLevel == -1) {
            resId = R.drawable.ic_battery_high;
        } else if (batteryLevel <= 20) {
            resId = R.drawable.ic_battery_change_battery;
        } else if (batteryLevel <= 45) {
            resId = R.drawable.ic_battery_low;
        } else if (batteryLevel <= 70) {
            resId = R.drawable.ic_battery_medium;
        } else {
            resId = R.drawable.ic_battery_high;
        }
        return resId;
    }

    /**
     * Uses the same bands as getDeviceBatteryImage to pick a label and inserts it into the battery
     * format string. -1 gives "Unknown", and a level above 100 matches no band, so an empty label
     * is inserted.
     */
    private String getDeviceBattery(int batteryLevel) {
        String battery = "";

        if (batteryLevel == -1) {
            battery = "Unknown";
        } else if (batteryLevel <= 20) {
            battery = getString(R.string.battery_little);
        } else if (batteryLevel <= 45) {
            battery = getString(R.string.battery_low);
        } else if (batteryLevel <= 70) {
            battery = getString(R.string.battery_medium);
        } else if (batteryLevel <= 100) {
            battery = getString(R.string.battery_high);
        }

        return String.format(getString(R.string.battery), battery);
    }

    /**
     * Chooses a drawable from the device type string. Shine and Flash use a colour letter from the
     * serial number, Pebble has a single picture, and any other type returns 0, which callers
     * treat as no picture.
     */
    private int getDeviceImageIdBySerialNumber(Pedometer pedometer) {
        int resId = 0;
        String deviceType = DeviceManager.getCurrentDeviceTypeString(pedometer);

        if (deviceType.equals("Shine")) {
            String serialNumber = pedometer.getSerialNumberString();
            // A blank serial falls back to the grey Shine picture. A non-blank serial must have at
            // least four characters for charAt(3).
            if (StringUtils.isBlank(serialNumber)) {
                return R.drawable.device_shine_gray;
            }

            // The fourth serial number character selects the colour.
            char c = serialNumber.charAt(3);
            switch (c) {
                case 'A':
                    resId = R.drawable.device_shine_gray;
                    break;
                case 'B':
                    resId = R.drawable.device_shine_jet;
                    break;
                case 'F':
                    resId = R.drawable.device_shine_cokered;
                    break;
                case 'G':
                    resId = R.drawable.device_shine_topaz;
                    break;
                case 'H':
                    resId = R.drawable.device_shine_champagne;
                    break;
                case 'J':
                    resId = R.drawable.device_shine_storm;
                    break;
                case 'K':
                    resId = R.drawable.device_shine_coral;
                    break;
                case 'L':
                    resId = R.drawable.device_shine_seaglass;
                    break;
                case 'M':
                    resId = R.drawable.device_shine_wine;
                    break;
                // Unlisted letters, such as 'C' or 'D', also fall back to grey.
                default:
                    resId = R.drawable.device_shine_gray;
                    break;
            }
        } else if (deviceType.equals("Flash")) {
            // Flash reads the same character against its own letter table. Blank serials and
            // unlisted letters give onyx.
            String serialNumber = pedometer.getSerialNumberString();
            if (StringUtils.isBlank(serialNumber)) {
                return R.drawable.device_flash_onyx;
            }

            char c = serialNumber.charAt(3);
            switch (c) {
                case 'A':
                    resId = R.drawable.device_flash_onyx;
                    break;
                case 'B':
                    resId = R.drawable.device_flash_frost;
                    break;
                case 'C':
                    resId = R.drawable.device_flash_codered;
                    break;
                case 'D':
                    resId = R.drawable.device_flash_reef;
                    break;
                case 'E':
                    resId = R.drawable.device_flash_fuchsia;
                    break;
                case 'F':
                    resId = R.drawable.device_flash_zest;
                    break;
                case 'G':
                    resId = R.drawable.device_flash_wave;
                    break;
                default:
                    resId = R.drawable.device_flash_onyx;
                    break;
            }
        } else if (deviceType.equals("Pebble")) {
            resId = R.drawable.device_pebble;
        }
        return resId;
    }

    private void goToLinkActivity() {
        // Setup is started for a result so that a successful link triggers refreshDeviceList.
        Intent intent = new Intent(this, DeviceSetupActivity.class);
        startActivityForResult(intent, REQUEST_DEVICE_SETUP);
    }

    /**
     * Looks the device up by position in the list chosen by the flag, then passes it as an intent
     * extra. Pedometer must therefore be Parcelable or Serializable.
     */
    private void showDeviceProfile(int pos, boolean active) {
        Pedometer pedo = null;
        if (active) {
            pedo = activeDevices.get(pos);
        } else {
            pedo = inactiveDevices.get(pos);
        }
        Intent intent = new Intent(this, DeviceProfileActivity.class);
        intent.putExtra("com.obladex.prometheus.extra.DEVICE", pedo);
        startActivityForResult(intent, REQUEST_DEVICE_PROFILE);
    }

    /**
     * Overload used by inactive rows, which hold the Pedometer directly. It sends the same extra
     * key and request code as the position-based version.
     */
    private void showDeviceProfile(Pedometer pedo, boolean active) {
        Intent intent = new Intent(this, DeviceProfileActivity.class);
        intent.putExtra("com.obladex.prometheus.extra.DEVICE", pedo);
        startActivityForResult(intent, REQUEST_DEVICE_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Setup results refresh only on RESULT_OK, while profile results refresh whatever the
        // result code.
        switch (requestCode) {
            case REQUEST_DEVICE_SETUP:
                if (resultCode == RESULT_OK) {
                    refreshDeviceList();
                }
                break;

            case REQUEST_DEVICE_PROFILE:
                refreshDeviceList();
                break;

            default:
                break;
        }

        // The superclass is called after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
