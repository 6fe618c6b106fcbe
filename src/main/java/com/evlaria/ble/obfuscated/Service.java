/*
 * Declares GATT service access: the service UUID and its characteristics, one by UUID or all at
 * once.
 */
package com.evlaria.ble.obfuscated;

import java.util.List;

public interface Service {

    public Characteristic getCharacteristic(String uuid);

    public String getUuid();

    public List<Characteristic> getCharacteristics();

}
