/*
 * Adapts a vendor SDK GATT descriptor to Descriptor, with the same per-object cache as
 * CharacteristicWrapper. getCharacteristic climbs to the owning characteristic through
 * CharacteristicWrapper.wrap, so both directions share one wrapper per SDK object.
 */
package com.evlaria.ble.obfuscated;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

import java.util.HashMap;

public class DescriptorWrapper implements Descriptor {
    private static HashMap<BluetoothGattDescriptor, DescriptorWrapper> wrappers;
    private BluetoothGattDescriptor descriptor;

    static {
        DescriptorWrapper.wrappers = new HashMap<BluetoothGattDescriptor, DescriptorWrapper>();
    }

    private DescriptorWrapper(final BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Synchronized so that concurrent first calls for one descriptor cannot store two different
     * wrappers.
     */
    public static synchronized DescriptorWrapper wrap(BluetoothGattDescriptor descriptor) {
        DescriptorWrapper wrapper = DescriptorWrapper.wrappers.get(descriptor);
        if (wrapper == null) {
            wrapper = new DescriptorWrapper(descriptor);
            DescriptorWrapper.wrappers.put(descriptor, wrapper);
        }
        return wrapper;
    }

    @Override
    public Object getNative() {
        return this.descriptor;
    }

    @Override
    public boolean setValue(final byte[] value) {
        // Stores the value on the SDK object; as GattImpl.setNotify shows, the descriptor must
        // then be written through a Gatt to reach the peer.
        return this.descriptor.setValue(value);
    }

    @Override
    public Characteristic getCharacteristic() {
        // A descriptor with no parent characteristic yields null rather than a wrapper around
        // null.
        BluetoothGattCharacteristic characteristic = this.descriptor.getCharacteristic();
        if (characteristic == null) {
            return null;
        }
        return CharacteristicWrapper.wrap(characteristic);
    }

    @Override
    public String getUuid() {
        return this.descriptor.getUuid().toString();
    }

    @Override
    public boolean equals(final Object o) {
        return this.getClass().equals(o.getClass()) && this.descriptor.equals(((DescriptorWrapper) o).descriptor);
    }
}
