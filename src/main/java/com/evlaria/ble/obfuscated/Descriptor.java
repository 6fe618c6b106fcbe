/*
 * Declares descriptor operations, including a route back to the owning characteristic.
 */
package com.evlaria.ble.obfuscated;

public interface Descriptor {

    public Characteristic getCharacteristic();

    public String getUuid();

    public Object getNative();

    public boolean setValue(byte[] value);

}
