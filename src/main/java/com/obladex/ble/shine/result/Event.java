/*
 * Base for all timestamped results; any two events with matching timestamps are equal, whatever
 * their concrete types.
 */
package com.obladex.ble.shine.result;

public abstract class Event {
    public long mTimestamp;

    protected Event(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Event) {
            Event ev = (Event)object;
            return mTimestamp == ev.mTimestamp;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the timestamp.
        return (int) mTimestamp;
    }
}
