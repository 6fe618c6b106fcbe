package com.obladex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evlaria.ble.obfuscated.GattFactory;
import com.evlaria.ble.obfuscated.Scanner;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Process-wide scan dispatcher. One scanner runs while at least one listener is registered, and
 * every scan result goes to every listener.
 */
public class BleListenerRegistry {
    /**
     * Receives the scan results while registered.
     */
    public interface DataListener {
        public void onDataReceived(EvlariaDevice device, int rssi, byte[] scanRecord);
    }

    private static BleListenerRegistry sInstance;

    private Scanner mScanner;
    private LinkedHashSet<DataListener> mListeners = new LinkedHashSet<DataListener>();

    private Scanner.ScanListener mScanListener = new Scanner.ScanListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ArrayList<DataListener> listeners;
            synchronized (BleListenerRegistry.this) {
                listeners = new ArrayList<DataListener>(mListeners);
            }
            if (listeners.isEmpty()) {
                return;
            }
            EvlariaDevice evlariaDevice = new EvlariaDevice(device);
            for (DataListener listener : listeners) {
                listener.onDataReceived(evlariaDevice, rssi, scanRecord);
            }
        }
    };

    private BleListenerRegistry(Scanner scanner) {
        mScanner = scanner;
    }

    /**
     * Null when the phone has no Bluetooth LE scanner; the next call tries again.
     */
    public static synchronized BleListenerRegistry getInstance(Context context) {
        if (sInstance == null && context != null) {
            Scanner scanner = GattFactory.createScanner(context);
            if (scanner != null) {
                sInstance = new BleListenerRegistry(scanner);
            }
        }
        return sInstance;
    }

    /**
     * Adding a listener twice registers it once. The first listener starts the scan.
     */
    public synchronized void addListener(DataListener listener) {
        if (mListeners.add(listener) && mListeners.size() == 1) {
            mScanner.startScan(mScanListener);
        }
    }

    /**
     * The last listener removed stops the scan.
     */
    public synchronized void removeListener(DataListener listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mScanner.stopScan(mScanListener);
        }
    }
}
