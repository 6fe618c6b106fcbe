package com.obladex.ble.shine;

/** Shine device configuration settings.
 */
public class ShineConfiguration {
    public long mGoalValue;
    public long mActivityPoint;
    public byte mClockState;
    public byte mTripleTapState;
    public byte mActivityTaggingState;
    public short mBatteryLevel;

    /**
     * Every field starts at -1 until a caller or the device sets it; a field left at -1 is not
     * written to the device.
     */
    public ShineConfiguration() {
        mGoalValue = -1;
        mActivityPoint = -1;
        mClockState = -1;
        mTripleTapState = -1;
        mActivityTaggingState = -1;
        mBatteryLevel = -1;
    }
}
