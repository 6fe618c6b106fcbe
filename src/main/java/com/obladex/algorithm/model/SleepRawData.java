package com.obladex.algorithm.model;

/**
 * A sleep session found automatically in the tracker's minute records. Times are in seconds,
 * durations in minutes. mSleepStateChanges holds pairs of (minutes from mStartTime, state), with
 * state 0 awake, 1 sleep and 2 deep sleep. mSleepQuality is the share of the session spent
 * asleep, from 0 to 1.
 */
public class SleepRawData {
    public long mStartTime;
    public long mEndTime;
    public int mSleepDuration;
    public int mDeepSleepDuration;
    public float mSleepQuality;
    public int[] mSleepStateChanges;
}
