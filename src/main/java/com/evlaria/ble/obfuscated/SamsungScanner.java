/*
 * Scans for BLE devices through the vendor SDK's GATT profile proxy, as a process-wide singleton.
 * The constructor asks for the proxy asynchronously, and when it connects the proxy is stored and
 * the scan callback registered. startScan may run before that, so startScanWithRetry polls once a
 * second until the proxy exists or stopScan clears the scanning flag. It then starts the scan and
 * hands results to the current listener.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;

import java.util.Timer;
import java.util.TimerTask;

public class SamsungScanner implements Scanner {
    private static SamsungScanner instance;
    private ScanListener listener;
    private boolean scanning;
    private BluetoothGatt gatt;
    private BluetoothProfile.ServiceListener profileListener;
    private BluetoothGattCallback gattCallback;

    static {
        instance = null;
    }

    {
        this.gatt = null;
        this.scanning = false;
        this.gattCallback = new BluetoothGattCallback() {
            public void onAppRegistered(int status) {
            }

            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Read into a local once, so a concurrent stopScan that nulls the field cannot
                // cause a NullPointerException between the check and the call.
                ScanListener current = SamsungScanner.this.listener;
                if (current != null) {
                    current.onScanResult(device, rssi, scanRecord);
                }
            }
        };
        // Profile 7 is the GATT profile of the Samsung SDK
        this.profileListener = new BluetoothProfile.ServiceListener() {
            @SuppressLint("NewApi")
            public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
                if (profile == BluetoothProfile.GATT) {
                    // The proxy doubles as the scan handle; startScanWithRetry waits for this
                    // assignment.
                    SamsungScanner.this.gatt = (BluetoothGatt) proxy;
                    SamsungScanner.this.gatt.registerApp(SamsungScanner.this.gattCallback);
                }
            }

            public void onServiceDisconnected(final int profile) {
                if (profile == BluetoothProfile.GATT) {
                    // With the proxy cleared, pending retries keep waiting and stopScan skips the
                    // stop call.
                    SamsungScanner.this.gatt = null;
                }
            }
        };
    }

    private SamsungScanner(Context context) {
        super();
        BluetoothGattAdapter.getProfileProxy(context, profileListener, BluetoothProfile.GATT);
    }

    /**
     * The context is used only when the first instance is created; a null context returns null
     * without creating one.
     */
    public static SamsungScanner getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new SamsungScanner(context);
        }
        return instance;
    }

    private void startScanWithRetry(final ScanListener listener, final int retries) {
        // stopScan clears scanning, which ends any chain of pending retries at its next run.
        if (!this.scanning) {
            return;
        }
        if (this.gatt == null) {
            // The profile proxy is not connected yet; try again in a second
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling from inside the task ends this one-shot Timer's thread; each
                    // retry uses a new Timer.
                    timer.cancel();
                    SamsungScanner.this.startScanWithRetry(listener, retries - 1);
                }
            }, 1000L);
        } else {
            // The listener is installed only once the proxy exists and the scan is actually
            // started.
            this.listener = listener;
            this.gatt.startScan();
        }
    }

    public void close() {
        if (this.gatt == null) {
            return;
        }
        this.gatt.unregisterApp();
        // The stored proxy is not cleared here; close also runs from finalize.
        BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT, this.gatt);
    }

    @Override
    public void startScan(ScanListener listener) {
        this.scanning = true;
        this.startScanWithRetry(listener, 3);
    }

    @Override
    public void stopScan(ScanListener listener) {
        this.scanning = false;
        if (this.gatt != null) {
            this.gatt.stopScan();
        }
        // Clearing the listener drops any results that still arrive after stopScan.
        this.listener = null;
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
}
