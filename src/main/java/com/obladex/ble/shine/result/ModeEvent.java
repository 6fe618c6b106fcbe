/*
 * Timestamped event recording a mode; equal events share timestamp and mode.
 */
package com.obladex.ble.shine.result;

public class ModeEvent extends ValueEvent {
    public int mMode;

    public ModeEvent(long timestamp, int mode) {
        super(timestamp);
        mMode = mode;
    }

    @Override
    public boolean equals(Object object) {
        // The timestamp check runs first, so a matching mode alone is not enough.
        if (!super.equals(object)) return false;

        if (object instanceof ModeEvent) {
            ModeEvent event = (ModeEvent)object;
            return mMode == event.mMode;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Sums mValue, 0 unless assigned, with the mode; the timestamp does not enter the hash.
        return mValue + mMode;
    }
}
