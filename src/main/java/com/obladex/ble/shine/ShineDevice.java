package com.obladex.ble.shine;

import android.content.Context;

import com.obladex.ble.EvlariaDevice;

/**
 * A tracker found by ShineAdapter, with the serial number it advertised.
 */
public class ShineDevice {
    private EvlariaDevice mDevice;
    private String mSerialNumber;

    public ShineDevice(EvlariaDevice device, String serialNumber) {
        mDevice = device;
        mSerialNumber = serialNumber;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Set after the serial number on the tracker was changed.
     */
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public EvlariaDevice getDevice() {
        return mDevice;
    }

    /**
     * Opens a profile and starts connecting; the callback reports the connection.
     *
     * @param context context
     * @param autoConnect connect as soon as the tracker is in range
     * @param callback profile callback
     * @return the profile, or null if connecting could not start
     */
    public ShineProfile connectProfile(Context context, boolean autoConnect, ShineProfile.ShineCallback callback) {
        ShineProfile profile = new ShineProfile(context, this);
        if (!profile.connectWithCallback(autoConnect, callback)) {
            return null;
        }
        return profile;
    }
}
