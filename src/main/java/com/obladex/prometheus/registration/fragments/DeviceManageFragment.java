/*
 * Presents device-type choices and passes the tapped option to the DeviceTypePickListener given to
 * newInstance, mapping each option view id to an EvlariaDeviceOptions value. The pebbleOptionView
 * choice starts hidden and is shown on resume only while the DeviceSetupActivity host reports
 * detection. Creating the view logs a signup-devices user event.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.userevent.UserEventManager;

public class DeviceManageFragment extends RegistrationFragment implements View.OnClickListener {

    /**
     * Set only through newInstance, so an instance made with the default constructor has none,
     * which is why onClick checks it for null.
     */
    private DeviceTypePickListener deviceTypePickListener;

    private View pebbleOptionView;

    public DeviceManageFragment() {
    }

    public static DeviceManageFragment newInstance(DeviceTypePickListener deviceTypePickListener) {
        DeviceManageFragment fragment = new DeviceManageFragment();
        fragment.deviceTypePickListener = deviceTypePickListener;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()){
            case R.id.device_manage_option_shine:
                if (deviceTypePickListener != null) {
                    deviceTypePickListener.onDeviceTypePick(EvlariaDeviceOptions.EVLARIA_SHINE);
                }
                break;
            case R.id.device_manage_option_pebble:
                if (deviceTypePickListener != null) {
                    deviceTypePickListener.onDeviceTypePick(EvlariaDeviceOptions.PEBBLE);
                }
                break;
            case R.id.device_manage_option_flash:
                if (deviceTypePickListener != null) {
                    deviceTypePickListener.onDeviceTypePick(EvlariaDeviceOptions.EVLARIA_FLASH);
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_manage, null, false);
        rootView.findViewById(R.id.device_manage_option_shine).setOnClickListener(this);
        rootView.findViewById(R.id.device_manage_option_flash).setOnClickListener(this);
        pebbleOptionView = rootView.findViewById(R.id.device_manage_option_pebble);
        pebbleOptionView.setOnClickListener(this);
        // Starts hidden, and onResume decides its visibility from then on.
        pebbleOptionView.setVisibility(View.GONE);

        UserEventManager.sharedInstance().logEvent("m_evlaria_signup_devices");
        return rootView;
    }

    @Override
    public void onResume() {
        // The check runs on every resume, so the option appears once detection is reported; the
        // cast needs the host to be a DeviceSetupActivity.
        if (((DeviceSetupActivity)getActivity()).isPebbleDetected()) {
            pebbleOptionView.setVisibility(View.VISIBLE);
        } else {
            pebbleOptionView.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Receives one of the int constants from EvlariaDeviceOptions that onClick passes.
     */
    public interface DeviceTypePickListener {
        void onDeviceTypePick(int deviceType);
    }
}
