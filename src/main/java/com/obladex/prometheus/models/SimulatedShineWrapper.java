/*
 * Scan wrapper whose device type is fixed by the caller and whose model number is derived from
 * that type rather than from setModelNumber.
 */
package com.obladex.prometheus.models;

import com.obladex.ble.shine.ShineDevice;

public class SimulatedShineWrapper extends ShineDeviceWrapper {

    /**
     * Hides the superclass field. The constructor also sets the superclass field, so the inherited
     * getters return the same type.
     */
    private int deviceType = -1;
    String simulatedSN;
    private final String FLASH_MODEL_NUMBER = VENUS_MODEL_NUMBER_SUFFIX + ".2.0";
    
    public SimulatedShineWrapper(ShineDevice shineDevice, int rssi, int deviceType) {
        super(shineDevice, rssi);
        this.deviceType = deviceType;
        setDeviceType(deviceType);
    }

    /**
     * Reads the hiding field set in the constructor, so later setDeviceType calls do not change
     * the result. Type 3 gives FL.2.0, which isVenus accepts, type 1 gives shine, and anything
     * else gives null.
     */
    @Override
    public String getModelNumber() {
        switch (deviceType){
            case 3:
                return FLASH_MODEL_NUMBER;
            case 1:
                return SHINE_MODEL_NUMBER;
        }
        
        return null;
    }
    
    public String getSimulatedSN() {
        return simulatedSN;
    }
    public void setSimulatedSN(String simulatedSN) {
        this.simulatedSN = simulatedSN;
    }
}
