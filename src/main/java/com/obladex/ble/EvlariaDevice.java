package com.obladex.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device seen in a scan. Name and address are taken once, when the device is wrapped.
 */
public class EvlariaDevice {
    private BluetoothDevice mDevice;
    private String mName;
    private String mAddress;

    public EvlariaDevice(BluetoothDevice device) {
        mDevice = device;
        mName = device.getName();
        mAddress = device.getAddress();
    }

    /**
     * The advertised name; null when the device has none.
     */
    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * The platform device, which a connection is opened to.
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
