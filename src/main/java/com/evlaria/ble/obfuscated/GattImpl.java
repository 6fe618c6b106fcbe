/*
 * Implements Gatt on the platform android.bluetooth API for API 18 and later. connect stores the
 * listener and opens a BluetoothGatt whose events all pass through one anonymous
 * BluetoothGattCallback. Each callback drops events from any handle other than the current one,
 * wraps the platform objects and forwards them to the listener. The notifying and notifyPending
 * flags link setNotify to the later descriptor-write callback, so the listener gets
 * onNotificationChanged instead of onDescriptorWrite. After close, requests return false or null
 * and stray callbacks are ignored.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class GattImpl implements Gatt {
    private Context context;
    /**
     * Set by connect; every forwarded callback dereferences it, so connect must run before any
     * events are expected.
     */
    private GattListener listener;
    private BluetoothDevice device;
    /**
     * Current connection handle, null before connect and after close; callbacks are matched
     * against it with equals.
     */
    private BluetoothGatt gatt;
    /**
     * notifying holds the state asked for by the last setNotify(true), and notifyPending marks an
     * outstanding setNotify(false); finishNotifyChange clears both.
     */
    private boolean notifying;
    private boolean notifyPending;
    private final BluetoothGattCallback gattCallback;

    public GattImpl(Context context, BluetoothDevice device) {
        super();
        notifying = false;
        notifyPending = false;
        gattCallback = new BluetoothGattCallback() {

            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (gatt == null) return;
                // Drops events from a handle that connect or close has since replaced, so an
                // earlier connection cannot reach the listener.
                if (!gatt.equals(GattImpl.this.gatt)) return;
                GattImpl.this.listener.onCharacteristicChanged(GattCharacteristicWrapper.from(characteristic));
            }
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                GattImpl.this.listener.onCharacteristicRead(GattCharacteristicWrapper.from(characteristic), status);
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                GattImpl.this.listener.onCharacteristicWrite(GattCharacteristicWrapper.from(characteristic), status);
            }
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                // Passes the platform codes unchanged, for example newState 2 for STATE_CONNECTED
                // and 0 for STATE_DISCONNECTED.
                GattImpl.this.listener.onConnectionStateChange(gatt.getDevice(), status, newState);
            }
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                GattImpl.this.listener.onDescriptorRead(GattDescriptorWrapper.wrap(descriptor), status);
            }
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                // Example: after setNotify(c, true), a 2902 write with status 0 reports
                // onNotificationChanged(c, true), and one with status 133 reports false. After
                // setNotify(c, false), notifying is false, so the result is false whatever the
                // status.
                Descriptor wrap = GattDescriptorWrapper.wrap(descriptor);
                // A client configuration write started by setNotify is reported as a notification change
                if (!(GattImpl.this.notifying || GattImpl.this.notifyPending) || !wrap.getUuid().equals(
                        "00002902-0000-1000-8000-00805f9b34fb")) {
                    // Descriptors other than 2902, and 2902 writes with no setNotify outstanding,
                    // are reported as plain descriptor writes.
                    GattImpl.this.listener.onDescriptorWrite(GattDescriptorWrapper.wrap(descriptor), status);
                    return;
                }
                // Reports the requested state only when the write succeeded.
                GattImpl.this.finishNotifyChange(wrap, GattImpl.this.notifying && status == 0);
            }
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                GattImpl.this.listener.onRssiRead(rssi, status);
            }

            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                // Reliable-write completion is not forwarded to the listener.
                if (gatt == null) return;
            }
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (gatt == null) return;
                if (!gatt.equals(GattImpl.this.gatt)) return;
                GattImpl.this.listener.onServicesDiscovered(status);
            }
        };
        this.context = context;
        this.device = device;
    }

    private void finishNotifyChange(Descriptor descriptor, boolean notifying) {
        // Both flags are cleared so that a later unrelated 2902 write goes to onDescriptorWrite.
        this.notifying = false;
        notifyPending = false;
        this.listener.onNotificationChanged(descriptor.getCharacteristic(), notifying);
    }

    @Override
    public Service getService(final String uuid) {
        if (this.gatt == null) {
            return null;
        }
        BluetoothGattService service = this.gatt.getService(UUID.fromString(uuid));
        if (service != null) {
            return ServiceWrapper.wrap(service);
        }
        return null;
    }

    @Override
    public void close() {
        if (this.gatt == null) {
            return;
        }
        this.gatt.close();
        // Nulling the handle makes every later request return false or null and makes incoming
        // callbacks fail the handle check.
        this.gatt = null;
    }

    @Override
    public boolean readCharacteristic(Characteristic characteristic) {
        if (this.gatt == null) {
            return false;
        }
        // getNative must return a platform BluetoothGattCharacteristic; an object from another
        // back end fails this cast with ClassCastException.
        return this.gatt.readCharacteristic((BluetoothGattCharacteristic) characteristic.getNative());
    }

    @Override
    public boolean setNotify(Characteristic characteristic, boolean notify) {
        // The flags are set before the request so that the descriptor-write callback can tell
        // which state was asked for.
        this.notifying = notify;
        this.notifyPending = !notify;
        // setCharacteristicNotification only enables local delivery of changes; the peer starts
        // sending only after its 2902 client configuration descriptor is written.
        if (this.gatt != null && this.gatt.setCharacteristicNotification(
                (BluetoothGattCharacteristic) characteristic.getNative(), notify)) {
            Descriptor descriptor = characteristic.getDescriptor("00002902-0000-1000-8000-00805f9b34fb");
            if (descriptor != null
                    && descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                // true only means the write was queued; the outcome arrives through
                // onDescriptorWrite and then finishNotifyChange.
                return writeDescriptor(descriptor);
            }
        }
        return false;
    }

    public boolean writeDescriptor(Descriptor descriptor) {
        if (this.gatt == null) {
            return false;
        }
        return this.gatt.writeDescriptor((BluetoothGattDescriptor) descriptor.getNative());
    }

    @Override
    public boolean connect(boolean autoConnect, GattListener listener) {
        this.listener = listener;
        // Closing the old handle first releases it, and its late callbacks are then ignored
        // because this.gatt points at the new handle.
        if (this.gatt != null) {
            this.gatt.close();
        }
        // connectGatt returns at once; connection progress arrives through
        // onConnectionStateChange.
        this.gatt = this.device.connectGatt(this.context, autoConnect, this.gattCallback);
        if (this.gatt != null) {
            return true;
        }
        return false;
    }

    @Override
    public void disconnect() {
        if (this.gatt == null) {
            return;
        }
        this.gatt.disconnect();
    }

    @Override
    public boolean writeCharacteristic(Characteristic characteristic) {
        if (this.gatt == null) {
            return false;
        }
        return this.gatt.writeCharacteristic((BluetoothGattCharacteristic) characteristic.getNative());
    }

    @Override
    public boolean reconnect() {
        if (this.gatt != null) {
            // Reuses the existing handle, so it only works between disconnect and close; after
            // close it returns false.
            return this.gatt.connect();
        }
        return false;
    }

    @Override
    public BluetoothDevice getDevice() {
        // Returns the device only while a handle for that same device is open, otherwise null.
        if (this.gatt != null && this.device != null && this.device.equals(this.gatt.getDevice())) {
            return this.device;
        }
        return null;
    }

    @Override
    public boolean discoverServices() {
        if (this.gatt == null) {
            return false;
        }
        return this.gatt.discoverServices();
    }

    @Override
    public List<Service> getServices() {
        // Gives null without a handle; with one, it builds a new list, which stays empty until
        // services have been discovered.
        if (this.gatt == null) {
            return null;
        }
        List<BluetoothGattService> services = this.gatt.getServices();
        List<Service> list = new ArrayList<Service>();
        for (BluetoothGattService s : services) {
            list.add(ServiceWrapper.wrap(s));
        }
        return list;
    }

    @Override
    public boolean readRemoteRssi() {
        if (this.gatt == null) {
            return false;
        }
        return this.gatt.readRemoteRssi();
    }
}
