/*
 * Timestamped int value; the protected constructor used by subclasses leaves mValue at 0.
 */
package com.obladex.ble.shine.result;

public class ValueEvent extends Event {
    public int mValue;

    public ValueEvent(long timestamp, int value) {
        super(timestamp);
        mValue = value;
    }

    protected ValueEvent(long timestamp) {
        super(timestamp);
    }
}
