/*
 * Provides one shared scanner over the platform's default Bluetooth adapter, using the legacy LE
 * scan calls. Each scan listener is wrapped in a callback kept in a static map. startScan and
 * stopScan therefore give the adapter the same callback object for a given listener, and scan
 * results are forwarded to that listener. stopScan then removes the listener's map entry.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

@TargetApi(18)
public class BluetoothLeScanner implements Scanner
{
    private static BluetoothLeScanner instance = null;
    private BluetoothAdapter adapter;
    
    private BluetoothLeScanner(BluetoothAdapter adapter)
    {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Returns null whenever the device has no default adapter, checked on every call even after an
     * instance exists. Otherwise the first call creates the instance and later calls reuse it.
     */
    public static BluetoothLeScanner getInstance()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return null;
        
        if (instance == null)
        {
            instance = new BluetoothLeScanner(adapter);
        }
        
        return instance;
    }
    
    @Override
    public void startScan(ScanListener listener)
    {
        adapter.startLeScan(ScanCallbackAdapter.wrap(listener));
    }
    
    @Override
    public void stopScan(ScanListener listener)
    {
        // wrap returns the callback that startScan registered, which is the object the adapter
        // uses to find the scan to stop. unregister must run after it, or wrap would build a new,
        // unrelated callback.
        adapter.stopLeScan(ScanCallbackAdapter.wrap(listener));
        ScanCallbackAdapter.unregister(listener);
    }
    
    // Keeps one callback per listener so that stopping a scan passes the same instance that started it
    private static class ScanCallbackAdapter implements LeScanCallback
    {
        private static HashMap<ScanListener, ScanCallbackAdapter> callbacks = new HashMap<ScanListener, ScanCallbackAdapter>();
        
        private ScanListener listener;
        private static ScanCallbackAdapter wrap(ScanListener listener)
        {
            ScanCallbackAdapter callback = callbacks.get(listener);
            if (callback == null)
            {
                callback = new ScanCallbackAdapter();
                callback.listener = listener;
                callbacks.put(listener, callback);
            }
            
            return callback;
        }
        
        private static void unregister(ScanListener listener)
        {
            callbacks.remove(listener);
        }
        
        
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            listener.onScanResult(device, rssi, scanRecord);
        }
    }
}
