/*
 * Battery reading whose timestamp and value go unchanged to the ValueEvent constructor.
 */
package com.obladex.ble.shine.result;

public class BatteryEvent extends ValueEvent {

    public BatteryEvent(long timestamp, int value) {
        super(timestamp, value);
    }
}
