/*
 * Declares the characteristic operations shared by the GATT back ends, with getNative exposing the
 * wrapped stack object.
 */
package com.evlaria.ble.obfuscated;

public interface Characteristic {

    public Descriptor getDescriptor(String uuid);

    public String getUuid();

    public byte[] getValue();

    public Object getNative();

    public String getStringValue(int offset);

    public boolean setValue(byte[] value);

}
