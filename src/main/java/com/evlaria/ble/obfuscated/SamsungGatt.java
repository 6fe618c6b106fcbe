/*
 * Implements Gatt over the Samsung SDK's GATT profile proxy and forwards its callbacks to one
 * GattListener. connect first asks for the proxy through getProfileProxy. profileListener then
 * registers gattCallback with it, and onAppRegistered issues the device connect, so a link needs
 * both asynchronous steps to succeed. The connecting flag ties these steps together: a proxy or
 * registration that arrives outside a connect attempt is closed or ignored. Most operations return
 * false or null while no proxy is held. Writes to the notification descriptor are reported as
 * onNotificationChanged instead of plain descriptor writes.
 */
package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Gatt over the Samsung SDK's GATT profile proxy (profile 7), the twin of GattImpl. The proxy
 * connects asynchronously: connect asks for it, registers the app once it is there and connects
 * when the registration is confirmed. Callbacks for other devices are dropped.
 */
public class SamsungGatt implements Gatt {
   private Context context;
   private BluetoothDevice device;
   private GattListener listener;
   /**
    * Set only in onServiceConnected during a connect attempt, and cleared by close or
    * onServiceDisconnected. Null means no proxy, and the guarded methods then return false or
    * null.
    */
   private BluetoothGatt gatt;
   private boolean autoConnect;
   /**
    * True from connect until a connection state arrives, the connect fails in onAppRegistered, or
    * close runs. Late proxy and registration callbacks check it.
    */
   private boolean connecting;
   // the same notification flags as GattImpl
   private boolean notifying;
   /**
    * Set while notifications are being disabled, so the confirming descriptor write still reaches
    * onNotificationChanged, with enabled false.
    */
   private boolean notifyPending;

   private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
      public void onAppRegistered(int status) {
         // Registration can complete after close has cleared connecting or the proxy; then no
         // connect is issued.
         if(!SamsungGatt.this.connecting || SamsungGatt.this.gatt == null) {
            return;
         }
         // A failed registration or a refused connect is reported as a disconnect. Status 0 with a
         // refused connect is turned into GATT_FAILURE, so the listener never sees success with
         // STATE_DISCONNECTED.
         if(status != 0 || !SamsungGatt.this.gatt.connect(SamsungGatt.this.device, SamsungGatt.this.autoConnect)) {
            SamsungGatt.this.connecting = false;
            SamsungGatt.this.listener.onConnectionStateChange(SamsungGatt.this.device, status != 0 ? status : android.bluetooth.BluetoothGatt.GATT_FAILURE,
                  BluetoothProfile.STATE_DISCONNECTED);
         }
      }

      public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
         // State callbacks carry a device, and those for other devices are ignored.
         if(!SamsungGatt.this.device.equals(device)) return;
         SamsungGatt.this.connecting = false;
         SamsungGatt.this.listener.onConnectionStateChange(device, status, newState);
      }

      public void onServicesDiscovered(BluetoothDevice device, int status) {
         if(!SamsungGatt.this.device.equals(device)) return;
         SamsungGatt.this.listener.onServicesDiscovered(status);
      }

      // Characteristic and descriptor callbacks carry no device, so they are forwarded without
      // filtering.
      public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
         SamsungGatt.this.listener.onCharacteristicChanged(CharacteristicWrapper.wrap(characteristic));
      }

      public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
         SamsungGatt.this.listener.onCharacteristicRead(CharacteristicWrapper.wrap(characteristic), status);
      }

      public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
         SamsungGatt.this.listener.onCharacteristicWrite(CharacteristicWrapper.wrap(characteristic), status);
      }

      public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
         SamsungGatt.this.listener.onDescriptorRead(DescriptorWrapper.wrap(descriptor), status);
      }

      public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
         Descriptor wrap = DescriptorWrapper.wrap(descriptor);
         // A write becomes a notification event only while a setNotify change is outstanding and
         // only when it targets the standard client characteristic configuration descriptor
         // (2902). Every other write passes through unchanged.
         if(!(SamsungGatt.this.notifying || SamsungGatt.this.notifyPending)
               || !wrap.getUuid().equals("00002902-0000-1000-8000-00805f9b34fb")) {
            SamsungGatt.this.listener.onDescriptorWrite(wrap, status);
            return;
         }
         // An enable counts only if the write succeeded, while a disable reports false whatever
         // the status. Both flags are cleared, so the next 2902 write is ordinary.
         boolean enabled = SamsungGatt.this.notifying && status == 0;
         SamsungGatt.this.notifying = false;
         SamsungGatt.this.notifyPending = false;
         SamsungGatt.this.listener.onNotificationChanged(wrap.getCharacteristic(), enabled);
      }

      public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
         if(!SamsungGatt.this.device.equals(device)) return;
         SamsungGatt.this.listener.onRssiRead(rssi, status);
      }
   };

   private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
      public void onServiceConnected(int profile, BluetoothProfile proxy) {
         if(profile == BluetoothProfile.GATT) {
            // A proxy that arrives when no connect is wanted, such as after close, is closed again
            // at once.
            if(!SamsungGatt.this.connecting) {
               BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT, (BluetoothGatt) proxy);
               return;
            }
            SamsungGatt.this.gatt = (BluetoothGatt) proxy;
            // Connecting continues in onAppRegistered once the registration is confirmed.
            SamsungGatt.this.gatt.registerApp(SamsungGatt.this.gattCallback);
         }
      }

      public void onServiceDisconnected(int profile) {
         if(profile == BluetoothProfile.GATT) {
            // Only the reference is dropped, with no unregister call; the next connect asks for a
            // new proxy.
            SamsungGatt.this.gatt = null;
         }
      }
   };

   public SamsungGatt(Context context, BluetoothDevice device) {
      this.context = context;
      this.device = device;
   }

   @Override
   public boolean connect(boolean autoConnect, GattListener listener) {
      this.listener = listener;
      this.autoConnect = autoConnect;
      this.connecting = true;
      // A held proxy already had registerApp called on it, so connect goes straight to the device.
      if(this.gatt != null) {
         return this.gatt.connect(this.device, autoConnect);
      }
      // This result only says whether the proxy request was accepted; the connection outcome
      // arrives through the listener.
      return BluetoothGattAdapter.getProfileProxy(this.context, this.profileListener, BluetoothProfile.GATT);
   }

   @Override
   public boolean reconnect() {
      // Needs the proxy from an earlier connect and reuses that call's autoConnect.
      if(this.gatt == null) {
         return false;
      }
      return this.gatt.connect(this.device, this.autoConnect);
   }

   @Override
   public void disconnect() {
      if(this.gatt != null) {
         this.gatt.cancelConnection(this.device);
      }
   }

   @Override
   public BluetoothDevice getDevice() {
      // Reports the device only while a proxy is held.
      return (this.gatt != null) ? this.device : null;
   }

   @Override
   public Service getService(String uuid) {
      if(this.gatt == null) {
         return null;
      }
      BluetoothGattService service = this.gatt.getService(this.device, UUID.fromString(uuid));
      return (service != null) ? new SdkService(service) : null;
   }

   @Override
   public List<Service> getServices() {
      if(this.gatt == null) {
         return null;
      }
      List<Service> list = new ArrayList<Service>();
      for(BluetoothGattService service : this.gatt.getServices(this.device)) {
         list.add(new SdkService(service));
      }
      return list;
   }

   /**
    * Releases the proxy; a later connect asks for it again.
    */
   @Override
   public void close() {
      this.connecting = false;
      if(this.gatt == null) {
         return;
      }
      // Cancels the link, unregisters the callback, then releases the proxy. Clearing connecting
      // above makes any late proxy or registration callback give up.
      this.gatt.cancelConnection(this.device);
      this.gatt.unregisterApp();
      BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT, this.gatt);
      this.gatt = null;
   }

   @Override
   public boolean discoverServices() {
      return this.gatt != null && this.gatt.discoverServices(this.device);
   }

   @Override
   public boolean readCharacteristic(Characteristic characteristic) {
      return this.gatt != null && this.gatt.readCharacteristic((BluetoothGattCharacteristic) characteristic.getNative());
   }

   @Override
   public boolean readRemoteRssi() {
      return this.gatt != null && this.gatt.readRemoteRssi(this.device);
   }

   @Override
   public boolean setNotify(Characteristic characteristic, boolean enable) {
      // The flags are set before the write so its callback can be recognised; with enable false,
      // notifyPending marks a pending disable.
      this.notifying = enable;
      this.notifyPending = !enable;
      if(this.gatt != null && this.gatt.setCharacteristicNotification(
            (BluetoothGattCharacteristic) characteristic.getNative(), enable)) {
         Descriptor descriptor = characteristic.getDescriptor("00002902-0000-1000-8000-00805f9b34fb");
         // The descriptor write is issued only after the local subscription and the descriptor
         // value are both set; if either fails, the method returns false without writing.
         if(descriptor != null && descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
               : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return this.gatt.writeDescriptor((BluetoothGattDescriptor) descriptor.getNative());
         }
      }
      return false;
   }

   @Override
   public boolean writeCharacteristic(Characteristic characteristic) {
      return this.gatt != null && this.gatt.writeCharacteristic((BluetoothGattCharacteristic) characteristic.getNative());
   }

   /**
    * A Samsung SDK service as a Service.
    */
   private static class SdkService implements Service {
      /**
       * Each call wraps the SDK characteristics afresh, and getCharacteristic returns null for an
       * unknown UUID.
       */
      private BluetoothGattService service;

      SdkService(BluetoothGattService service) {
         this.service = service;
      }

      @Override
      public Characteristic getCharacteristic(String uuid) {
         BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(uuid));
         return (characteristic != null) ? CharacteristicWrapper.wrap(characteristic) : null;
      }

      @Override
      public String getUuid() {
         return this.service.getUuid().toString();
      }

      @Override
      public List<Characteristic> getCharacteristics() {
         List<Characteristic> list = new ArrayList<Characteristic>();
         for(BluetoothGattCharacteristic characteristic : this.service.getCharacteristics()) {
            list.add(CharacteristicWrapper.wrap(characteristic));
         }
         return list;
      }
   }
}
