/*
 * Picks a BLE back end at run time. When a default Bluetooth adapter exists, the vendor SDK
 * classes are used if they can be loaded; otherwise API 18 and later get the platform
 * implementations. Both factory methods return null when there is no adapter or neither back end
 * applies, so callers must check.
 */
package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

public class GattFactory {

    public static Scanner createScanner(Context context) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            if (isClassPresent("com.samsung.android.sdk.bt.gatt.BluetoothGatt")) {
                return SamsungScanner.getInstance(context);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return BluetoothLeScanner.getInstance();
            }
        }
        return null;
    }

    public static Gatt createGatt(Context context, BluetoothDevice device) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            if (isClassPresent("com.samsung.android.sdk.bt.gatt.BluetoothGatt")) {
                return new SamsungGatt(context, device);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return new GattImpl(context, device);
            }
        }
        return null;
    }

    private static boolean isClassPresent(String className) {
        try {
            // Only ClassNotFoundException counts as absent; Class.forName also initialises the
            // class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
