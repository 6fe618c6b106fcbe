/*
 * Timestamped event carrying an integer code; the inherited mValue stays 0.
 */
package com.obladex.ble.shine.result;

public class CodeEvent extends ValueEvent {
    public int mCode;

    public CodeEvent(long timestamp, int code) {
        super(timestamp);
        mCode = code;
    }
}
