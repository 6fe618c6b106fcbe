/*
 * Defines one GATT client connection: connect with a GattListener, discover services, then read,
 * write, toggle notifications or read RSSI, and close. In GattImpl the boolean results only report
 * whether a request was issued, and outcomes arrive later through the listener.
 */
package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface Gatt {

    public boolean connect(boolean autoConnect, GattListener listener);

    public boolean reconnect();

    public void disconnect();

    public BluetoothDevice getDevice();

    public Service getService(String uuid);

    public List<Service> getServices();

    public void close();

    public boolean discoverServices();

    public boolean readCharacteristic(Characteristic characteristic);

    public boolean readRemoteRssi();

    public boolean setNotify(Characteristic characteristic, boolean enable);

    public boolean writeCharacteristic(Characteristic characteristic);

}
