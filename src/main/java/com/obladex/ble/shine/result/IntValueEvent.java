/*
 * Timestamped event keeping its value in mIntValue, leaving the inherited mValue at 0.
 */
package com.obladex.ble.shine.result;

public class IntValueEvent extends ValueEvent {
    public int mIntValue;

    public IntValueEvent(long timestamp, int value) {
        super(timestamp);
        mIntValue = value;
    }
}
