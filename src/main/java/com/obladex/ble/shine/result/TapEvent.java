/*
 * A tap at a timestamp with a type; it equals another TapEvent only when both of these match.
 */
package com.obladex.ble.shine.result;

public class TapEvent extends Event {
    public int mTapType;

    public TapEvent(long timestamp, int tapType) {
        super(timestamp);
        mTapType = tapType;
    }

    @Override
    public boolean equals(Object object) {
        // Timestamps must match before the tap type is compared.
        if (!super.equals(object)) return false;

        if (object instanceof TapEvent) {
            TapEvent event = (TapEvent)object;
            return mTapType == event.mTapType;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The sum is cut to int, so equal events hash alike, but (10, 2) and (11, 1) both give 12.
        return (int) (mTimestamp + mTapType);
    }
}
