package com.obladex.ble.shine.result;

/**
 * One record of the tracker's activity file: from mStartTimestamp to mEndTimestamp (seconds), with
 * its steps (mBipedalCount), points and sleep variance (10000 when the record carries none).
 */
public class Activity {
    public long mStartTimestamp;
    public long mEndTimestamp;
    public int mBipedalCount;
    public int mPoints;
    public int mVariance;

    public Activity(long startTimestamp, long endTimestamp, int bipedalCount, int points, int variance) {
        mStartTimestamp = startTimestamp;
        mEndTimestamp = endTimestamp;
        mBipedalCount = bipedalCount;
        mPoints = points;
        mVariance = variance;
    }

    @Override
    public String toString() {
        return "Activity[" + mStartTimestamp + "-" + mEndTimestamp + ", steps=" + mBipedalCount
                + ", points=" + mPoints + ", variance=" + mVariance + "]";
    }
}
