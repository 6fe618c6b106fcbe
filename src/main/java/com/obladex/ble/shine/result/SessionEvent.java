/*
 * Marks a session boundary at a timestamp, typed by mType; START defaults to 0 and END is 1.
 */
package com.obladex.ble.shine.result;

public class SessionEvent extends Event {
    public static int SESSION_EVENT_TYPE_START;
    public static final int SESSION_EVENT_TYPE_END = 1;

    public int mType;

    public SessionEvent(long timestamp, int type) {
        super(timestamp);
        mType = type;
    }
}
