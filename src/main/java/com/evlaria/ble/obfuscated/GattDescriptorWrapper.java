/*
 * Puts platform GATT descriptors behind the Descriptor interface and keeps one wrapper per
 * descriptor in a static map, so repeated wraps of the same descriptor return the same object. The
 * map is keyed by the descriptor itself, and no code here removes entries, so each wrapped
 * descriptor stays referenced by the map.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;

@TargetApi(18)
public class GattDescriptorWrapper implements Descriptor {
    private static HashMap<BluetoothGattDescriptor, GattDescriptorWrapper> wrappers = new HashMap<>();
    private BluetoothGattDescriptor descriptor;

    private GattDescriptorWrapper(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Object getNative() {
        return this.descriptor;
    }

    @Override
    public boolean setValue(byte[] value) {
        return this.descriptor.setValue(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their wrapped descriptors are equal, and an object of any
        // other class compares unequal.
        if (getClass().equals(obj.getClass())) {
            return this.descriptor.equals(((GattDescriptorWrapper) obj).descriptor);
        }
        return false;
    }

    // Returns the cached wrapper for the descriptor, creating one on first use.
    public static synchronized GattDescriptorWrapper wrap(BluetoothGattDescriptor descriptor) {
        GattDescriptorWrapper wrapper = wrappers.get(descriptor);
        if (wrapper == null) {
            wrapper = new GattDescriptorWrapper(descriptor);
            wrappers.put(descriptor, wrapper);
        }
        return wrapper;
    }

    @Override
    public Characteristic getCharacteristic() {
        BluetoothGattCharacteristic charact = this.descriptor.getCharacteristic();
        // A descriptor with no parent characteristic yields null rather than a wrapper.
        if (charact == null) {
            return null;
        }
        return GattCharacteristicWrapper.from(charact);
    }

    @Override
    public String getUuid() {
        return this.descriptor.getUuid().toString();
    }
}
