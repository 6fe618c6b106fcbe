package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;

/**
 * Events of one Gatt connection. Status values come unchanged from the underlying stack.
 */
public interface GattListener {

    public void onCharacteristicChanged(Characteristic characteristic);

    public void onCharacteristicRead(Characteristic characteristic, int status);

    public void onCharacteristicWrite(Characteristic characteristic, int status);

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState);

    public void onDescriptorRead(Descriptor descriptor, int status);

    public void onDescriptorWrite(Descriptor descriptor, int status);

    /**
     * Called instead of onDescriptorWrite when a 2902 write finishes a setNotify request. enabled
     * is the state that was requested, or false when the write failed.
     */
    public void onNotificationChanged(Characteristic characteristic, boolean enabled);

    public void onRssiRead(int rssi, int status);

    public void onServicesDiscovered(int status);

}
