package com.obladex.ble.shine;

import android.content.Context;

import com.evlaria.ble.obfuscated.ScanSessionManager;
import com.evlaria.ble.obfuscated.ScanSession;
import com.obladex.ble.BleListenerRegistry;
import com.obladex.ble.EvlariaDevice;
import com.obladex.ble.setting.SDKSetting;
import com.obladex.ble.util.ByteUtils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Process-wide singleton that registers one scan dispatcher per callback with the listener
 * registry.
 */
public final class ShineAdapter {
    /**
     * Scan callback interface.
     */
    public interface ShineScanCallback {
        /**
         * Callback when scan result is received.
         *
         * @param device The device resulting from the scan
         * @param rssi The RSSI value for the remote device as reported by the Bluetooth hardware.
         */
        public void onScanResult(ShineDevice device, int rssi);
    }

    private BleListenerRegistry mRegistry;
    private static ShineAdapter sDefaultAdapter;

    private ShineAdapter(BleListenerRegistry registry) {
        mRegistry = registry;
    }

    /**
     * Decodes the manufacturer bytes with the platform default charset; returns null when the
     * record has no usable manufacturer data.
     */
    private static String parseSerialNumber(byte[] scanRecord) {
        String serialNumber = null;

        // Returns null when the scan record carries no usable manufacturer specific data.
        byte[] deviceData = extractManufacturerData(scanRecord);
        if (deviceData != null) {
            serialNumber = new String(deviceData);
        }

        return serialNumber;
    }

    /**
     * Each structure is a length byte, then a type byte, then data; length counts the type byte
     * plus data.
     */
    private static byte[] extractManufacturerData(byte[] scanRecord) {
        byte[] deviceData = null;
        int index = 0;

        // Walk the length/type/data structures of the advertising record.
        while (index < scanRecord.length) {
            // The byte is signed, so lengths above 127 come out negative and end the walk.
            int length = scanRecord[index++];

            // End of the scan record or malformed data.
            if (length <= 0 || index + length > scanRecord.length) {
                break;
            }

            // Extract the data type.
            int dataType = ByteUtils.unsignedByte(scanRecord[index++]);

            if (dataType == 0) {
                break;
            }

            // 0xff marks manufacturer specific data; shorter records cannot hold the device data.
            if (dataType == 0xff && length >= 13) {
                // Skips two bytes after the type and copies ten. With length 13, the type plus 12
                // data bytes fit exactly: 2 skipped, 10 copied, no read past the structure.
                deviceData = Arrays.copyOfRange(scanRecord, index + 2, index + 10 + 2);
                break;
            }
            // The type byte was already consumed, so advance by length minus one.
            index += length - 1;
        }

        return deviceData;
    }

    /**
     * Get the adapter used to start and stop scanning for Shine devices.
     *
     * @param context application context
     */
    public static ShineAdapter getDefaultAdapter(Context context) {
        // Returns before preparing any scan session.
        if (context == null) {
            return null;
        }

        ScanSessionManager.getInstance().prepare();

        // If the registry is null, no adapter is kept and the next call tries again.
        if (sDefaultAdapter == null) {
            BleListenerRegistry registry = BleListenerRegistry.getInstance(context);
            if (registry != null) {
                sDefaultAdapter = new ShineAdapter(registry);
            }
        }
        return sDefaultAdapter;
    }

    /**
     * Starts Bluetooth scan.  From the callback, the SDK will only return Shine devices.
     *
     * @param callback Bluetooth scan callback
     */
    public void startScanning(ShineScanCallback callback) throws IllegalStateException {
        // Runs before any dispatcher or session exists, so a throw here leaves nothing registered.
        SDKSetting.validateSettings();

        ScanDispatcher dispatcher = ScanDispatcher.getOrCreateFor(callback);
        // Repeated starts with the same callback reuse its session; only the first call starts it.
        if (dispatcher.mSession == null) {
            dispatcher.mSession = new ScanSession();
            dispatcher.mSession.startScan(callback);
        }
        // Runs on every start, even when this dispatcher was added before.
        mRegistry.addListener(dispatcher);
    }

    /**
     * Stops Bluetooth scan.
     *
     * @param callback Bluetooth scan callback
     */
    public void stopScanning(ShineScanCallback callback) {
        ScanDispatcher dispatcher = ScanDispatcher.findFor(callback);
        // A callback that was never started, or was already stopped, is ignored.
        if (dispatcher == null) {
            return;
        }

        // Unregister first so no further results reach a session that is being stopped and ended.
        mRegistry.removeListener(dispatcher);
        ScanDispatcher.removeFor(callback);
        dispatcher.mSession.stopScan(callback);
        ScanSessionManager.getInstance().endSession(dispatcher.mSession);
    }

    /**
     * Scan dispatcher. Forwards only results from "Shine" or "Zhine 2" devices to the callback.
     */
    private static class ScanDispatcher implements BleListenerRegistry.DataListener {
        private ShineScanCallback mCallback;
        private ScanSession mSession;

        /**
         * Static, so the callback-to-dispatcher mapping is shared by every adapter instance.
         */
        private static HashMap<ShineScanCallback, ScanDispatcher> sCallbackMap =
                new HashMap<ShineScanCallback, ScanDispatcher>();

        /**
         * Checks whether the advertised device name is a supported Shine name.
         */
        private static boolean isSupportedDevice(String deviceName) {
            // Exact, case-sensitive match; a null name never matches.
            return "Shine".equals(deviceName) || "Zhine 2".equals(deviceName);
        }

        /**
         * Returns the dispatcher registered for the callback, creating one if needed.
         *
         * @param callback Bluetooth scan callback
         * @return The dispatcher for the callback
         */
        private static ScanDispatcher getOrCreateFor(ShineScanCallback callback) {
            ScanDispatcher dispatcher = sCallbackMap.get(callback);
            if (dispatcher == null) {
                dispatcher = new ScanDispatcher();
                dispatcher.mCallback = callback;
                sCallbackMap.put(callback, dispatcher);
            }

            return dispatcher;
        }

        private static ScanDispatcher findFor(ShineScanCallback callback) {
            return sCallbackMap.get(callback);
        }

        private static void removeFor(ShineScanCallback callback) {
            sCallbackMap.remove(callback);
        }

        @Override
        public void onDataReceived(EvlariaDevice evlariaDevice, int rssi, byte[] scanRecord) {
            String name = evlariaDevice.getName();
            String serialNumber = null;
            // The callback fires only when the name matches and the manufacturer data parses.
            // Otherwise serialNumber stays null.
            if (isSupportedDevice(name)) {
                serialNumber = parseSerialNumber(scanRecord);
                if (serialNumber != null) {
                    mCallback.onScanResult(new ShineDevice(evlariaDevice, serialNumber), rssi);
                }
            }

            if (mSession == null) {
                return;
            }

            // Every result is recorded in the session, including unsupported devices.
            mSession.addScanResult(name, evlariaDevice.getAddress(), serialNumber, rssi, scanRecord);
        }
    }
}
