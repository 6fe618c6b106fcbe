/*
 * Tap event with a count; equal summaries share timestamp, tap type and count.
 */
package com.obladex.ble.shine.result;

public class TapEventSummary extends TapEvent {
    public int mCount;

    public TapEventSummary(long timestamp, int tapType, int count) {
        super(timestamp, tapType);
        mCount = count;
    }

    @Override
    public boolean equals(Object object) {
        // The inherited equals and the type test must both pass before tap type and count are
        // compared.
        if (super.equals(object) && object instanceof TapEventSummary) {
            TapEventSummary event = (TapEventSummary)object;
            return mTapType == event.mTapType && mCount == event.mCount;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Adds in long arithmetic and then truncates; for example, timestamp 100, type 1 and count
        // 3 hash to 104.
        return (int) (mTimestamp + mTapType + mCount);
    }
}
