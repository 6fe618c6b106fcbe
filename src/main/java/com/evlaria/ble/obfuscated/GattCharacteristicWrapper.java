/*
 * Adapts an Android BluetoothGattCharacteristic to the program's Characteristic interface, passing
 * value, UUID and string reads and writes straight to the platform object. Instances come only
 * from the static factory, which keeps one wrapper per native characteristic in a shared map, so
 * repeated lookups of the same object return the same wrapper. Descriptors are looked up by UUID
 * string and returned wrapped, or null when absent.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;
import java.util.UUID;

@TargetApi(18)
public class GattCharacteristicWrapper implements Characteristic {
   /**
    * This static cache makes wrap return the same wrapper for the same native characteristic.
    * Entries are never removed in this class; from is synchronized, so concurrent calls are safe.
    */
   private static HashMap<BluetoothGattCharacteristic, GattCharacteristicWrapper> cache = new HashMap<BluetoothGattCharacteristic, GattCharacteristicWrapper>();
   /**
    * This is the platform object that every method delegates to; it is fixed at construction.
    */
   private BluetoothGattCharacteristic characteristic;

   private GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
      this.characteristic = characteristic;
   }

   /**
    * Creates and stores a wrapper the first time a characteristic is seen; the get and put run
    * under one lock, so concurrent callers get a single wrapper for each characteristic.
    */
   public static synchronized GattCharacteristicWrapper from(BluetoothGattCharacteristic characteristic) {
      GattCharacteristicWrapper wrapper = cache.get(characteristic);
      if(wrapper == null) {
         wrapper = new GattCharacteristicWrapper(characteristic);
         cache.put(characteristic, wrapper);
      }

      return wrapper;
   }

   @Override
   public Descriptor getDescriptor(String uuid) {
      // UUID.fromString throws IllegalArgumentException for a malformed string before any lookup
      // happens.
      BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(UUID.fromString(uuid));
      GattDescriptorWrapper wrapper;
      if(descriptor == null) {
         wrapper = null;
      } else {
         wrapper = GattDescriptorWrapper.wrap(descriptor);
      }

      return wrapper;
   }

   @Override
   public Object getNative() {
      return this.characteristic;
   }

   @Override
   public String getStringValue(int offset) {
      return this.characteristic.getStringValue(offset);
   }

   @Override
   public boolean setValue(byte[] value) {
      return this.characteristic.setValue(value);
   }

   @Override
   public String getUuid() {
      return this.characteristic.getUuid().toString();
   }

   @Override
   public byte[] getValue() {
      return this.characteristic.getValue();
   }

   @Override
   public boolean equals(Object other) {
      if(other != null && this.getClass().equals(other.getClass())) {
         GattCharacteristicWrapper wrapper = (GattCharacteristicWrapper)other;
         return this.characteristic.equals(wrapper.characteristic);
      }

      return false;
   }
}
