/*
 * Mode event with an extra integer; equal events share timestamp, mode and extra.
 */
package com.obladex.ble.shine.result;

public class ExtendedModeEvent extends ModeEvent {
    public int mExtra;

    public ExtendedModeEvent(long timestamp, int mode, int extra) {
        super(timestamp, mode);
        mExtra = extra;
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) return false;

        if (object instanceof ExtendedModeEvent) {
            ExtendedModeEvent event = (ExtendedModeEvent)object;
            return mMode == event.mMode && mExtra == event.mExtra;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // mValue stays 0 unless assigned, since the mode constructor path never sets it; for
        // example, mode 2 and extra 3 hash to 5.
        return mValue + mMode + mExtra;
    }
}
