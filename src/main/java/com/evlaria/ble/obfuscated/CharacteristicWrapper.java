/*
 * Adapts a vendor SDK GATT characteristic (com.samsung.android.sdk.bt.gatt) to Characteristic.
 * wrap keeps one wrapper per SDK object in a static map, so repeated lookups of one characteristic
 * give the same instance. Descriptor lookups return DescriptorWrapper objects, whose
 * getCharacteristic comes back through this same cache.
 */
package com.evlaria.ble.obfuscated;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

import java.util.HashMap;
import java.util.UUID;

public class CharacteristicWrapper implements Characteristic {
    /**
     * Keyed by the SDK object; entries are added in wrap and never removed in this class.
     */
    private static HashMap<BluetoothGattCharacteristic, CharacteristicWrapper> wrappers;
    private BluetoothGattCharacteristic characteristic;

    static {
        CharacteristicWrapper.wrappers = new HashMap<BluetoothGattCharacteristic, CharacteristicWrapper>();
    }

    private CharacteristicWrapper(final BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * Synchronized because the static map is a plain HashMap shared by every caller.
     */
    public static synchronized CharacteristicWrapper wrap(BluetoothGattCharacteristic characteristic) {
        CharacteristicWrapper wrapper = CharacteristicWrapper.wrappers.get(characteristic);
        if (wrapper == null) {
            wrapper = new CharacteristicWrapper(characteristic);
            CharacteristicWrapper.wrappers.put(characteristic, wrapper);
        }
        return wrapper;
    }

    @Override
    public Descriptor getDescriptor(final String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string; a characteristic
        // without that descriptor gives null.
        BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(UUID.fromString(uuid));
        if (descriptor == null) {
            return null;
        }
        return DescriptorWrapper.wrap(descriptor);
    }

    @Override
    public Object getNative() {
        return this.characteristic;
    }

    @Override
    public String getStringValue(final int offset) {
        return this.characteristic.getStringValue(offset);
    }

    @Override
    public boolean setValue(final byte[] value) {
        return this.characteristic.setValue(value);
    }

    @Override
    public String getUuid() {
        // UUID.toString gives the lowercase 36-character form, for example
        // 00002902-0000-1000-8000-00805f9b34fb, so string comparisons must use that form.
        return this.characteristic.getUuid().toString();
    }

    @Override
    public byte[] getValue() {
        return this.characteristic.getValue();
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only to another CharacteristicWrapper around an equal SDK characteristic.
        return this.getClass().equals(o.getClass())
                && this.characteristic.equals(((CharacteristicWrapper) o).characteristic);
    }
}
