/*
 * Stand-in for the Samsung BLE SDK (package com.samsung.android.sdk.bt.gatt), a legacy vendor
 * device stack that can't be had. It holds only the members the tracker SDK calls
 * (SamsungScanner, SamsungGatt, CharacteristicWrapper, DescriptorWrapper) and plays a phone
 * without that stack: no GATT profile proxy is ever handed out, so nothing reaches the proxy's
 * methods.
 *
 * The types are nested (bt.gatt.BluetoothGatt ...) rather than top-level classes of a package
 * com.samsung.android.sdk.bt.gatt: the imports com.samsung.android.sdk.bt.gatt.X compile the same,
 * but no class com.samsung.android.sdk.bt.gatt.BluetoothGatt exists at run time, so
 * GattFactory's Class.forName probe fails as it does on a phone without the Samsung stack and the
 * platform path (BluetoothLeScanner, GattImpl) is taken.
 */
package com.samsung.android.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class bt {
    private bt() {
    }

    public static final class gatt {
        private gatt() {
        }

        public static class BluetoothGattAdapter {
            /**
             * There is no Samsung stack here: the proxy is never delivered.
             */
            public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
                return false;
            }

            public static void closeProfileProxy(int profile, BluetoothGatt proxy) {
            }
        }

        /**
         * The GATT profile proxy. Without a stack every request is refused.
         */
        public static class BluetoothGatt {
            public boolean registerApp(BluetoothGattCallback callback) {
                return false;
            }

            public void unregisterApp() {
            }

            public boolean startScan() {
                return false;
            }

            public void stopScan() {
            }

            public boolean connect(BluetoothDevice device, boolean autoConnect) {
                return false;
            }

            public void cancelConnection(BluetoothDevice device) {
            }

            public boolean discoverServices(BluetoothDevice device) {
                return false;
            }

            public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
                return null;
            }

            public List<BluetoothGattService> getServices(BluetoothDevice device) {
                return new ArrayList<BluetoothGattService>();
            }

            public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
                return false;
            }

            public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
                return false;
            }

            public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
                return false;
            }

            public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
                return false;
            }

            public boolean readRemoteRssi(BluetoothDevice device) {
                return false;
            }
        }

        public abstract static class BluetoothGattCallback {
            public void onAppRegistered(int status) {
            }

            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            }

            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            }

            public void onServicesDiscovered(BluetoothDevice device, int status) {
            }

            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            }

            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            }

            public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            }

            public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            }

            public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            }

            public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
            }
        }

        public static class BluetoothGattService {
            private UUID uuid;
            private List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

            public UUID getUuid() {
                return uuid;
            }

            public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic.getUuid().equals(uuid)) {
                        return characteristic;
                    }
                }
                return null;
            }

            public List<BluetoothGattCharacteristic> getCharacteristics() {
                return characteristics;
            }
        }

        public static class BluetoothGattCharacteristic {
            private UUID uuid;
            private byte[] value;
            private List<BluetoothGattDescriptor> descriptors = new ArrayList<BluetoothGattDescriptor>();

            public UUID getUuid() {
                return uuid;
            }

            public BluetoothGattDescriptor getDescriptor(UUID uuid) {
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    if (descriptor.getUuid().equals(uuid)) {
                        return descriptor;
                    }
                }
                return null;
            }

            public byte[] getValue() {
                return value;
            }

            public boolean setValue(byte[] value) {
                this.value = value;
                return true;
            }

            /**
             * The value from offset on as UTF-8 text; null when there is none.
             */
            public String getStringValue(int offset) {
                if (value == null || offset > value.length) {
                    return null;
                }
                return new String(value, offset, value.length - offset, java.nio.charset.StandardCharsets.UTF_8);
            }
        }

        public static class BluetoothGattDescriptor {
            public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
            public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

            private UUID uuid;
            private byte[] value;
            private BluetoothGattCharacteristic characteristic;

            public UUID getUuid() {
                return uuid;
            }

            public BluetoothGattCharacteristic getCharacteristic() {
                return characteristic;
            }

            public boolean setValue(byte[] value) {
                this.value = value;
                return true;
            }
        }
    }
}
