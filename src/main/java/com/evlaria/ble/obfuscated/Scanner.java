/*
 * Defines a BLE scan that is started and stopped, and that reports each seen device with its RSSI
 * and raw advertisement bytes to a ScanListener.
 */
package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;

public interface Scanner {

    public void startScan(ScanListener listener);

    public void stopScan(ScanListener listener);

    public interface ScanListener {
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

}
