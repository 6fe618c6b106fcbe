/*
 * Adapts a platform BluetoothGattService to Service; GattImpl's getService and getServices return
 * results of wrap. Characteristic lookups convert each platform characteristic with
 * GattCharacteristicWrapper.from, while getUuid and equals delegate to the wrapped service.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Adapts a platform GATT service to Service. Wrappers are cached, so one platform service always
 * yields the same wrapper.
 */
@TargetApi(18)
public class ServiceWrapper implements Service {
    /**
     * Static, so it holds one entry per platform service seen across all connections; entries are
     * only ever added.
     */
    private static HashMap<BluetoothGattService, ServiceWrapper> wrappers;
    private BluetoothGattService service;

    static {
        ServiceWrapper.wrappers = new HashMap<BluetoothGattService, ServiceWrapper>();
    }

    private ServiceWrapper(final BluetoothGattService service) {
        super();
        this.service = service;
    }

    public static ServiceWrapper wrap(BluetoothGattService service) {
        ServiceWrapper wrapper = ServiceWrapper.wrappers.get(service);
        if (wrapper == null) {
            wrapper = new ServiceWrapper(service);
            ServiceWrapper.wrappers.put(service, wrapper);
        }
        return wrapper;
    }

    @Override
    public Characteristic getCharacteristic(String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string; a service
        // without that characteristic gives null.
        BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) {
            return null;
        }
        return GattCharacteristicWrapper.from(characteristic);
    }

    @Override
    public String getUuid() {
        return this.service.getUuid().toString();
    }

    @Override
    public List<Characteristic> getCharacteristics() {
        // A new list is built on each call in the platform's order, so changing it does not affect
        // the service.
        List<BluetoothGattCharacteristic> characteristics = this.service.getCharacteristics();
        List<Characteristic> list = new ArrayList<Characteristic>();
        for (BluetoothGattCharacteristic c : characteristics) {
            list.add(GattCharacteristicWrapper.from(c));
        }
        return list;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only to another ServiceWrapper around an equal platform service.
        return this.getClass().equals(o.getClass()) && this.service.equals(((ServiceWrapper) o).service);
    }
}
