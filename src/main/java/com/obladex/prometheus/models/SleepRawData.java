/*
 * A plain holder for one night's raw sleep figures: start, end and bookmark times, total and deep
 * sleep counts, and a list of state changes, with no logic beyond getting and setting them.
 */
package com.obladex.prometheus.models;

import java.util.List;

public class SleepRawData {
    private long bookmarkTime;
    private long deepSleepMinutes;
    private long endTime;
    private long sleepMinutes;
    /**
     * The getter and setter hand over the list itself, not a copy, so changes a caller makes to it
     * are seen by this object and the other way round.
     */
    private List<long[]> sleepStateChanges;
    private long startTime;

    public long getBookmarkTime() {
        return this.bookmarkTime;
    }

    public long getDeepSleepMinutes() {
        return this.deepSleepMinutes;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public long getSleepMinutes() {
        return this.sleepMinutes;
    }

    public List<long[]> getSleepStateChanges() {
        return this.sleepStateChanges;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setBookmarkTime(long bookmarkTime) {
        this.bookmarkTime = bookmarkTime;
    }

    public void setDeepSleepMinutes(long deepSleepMinutes) {
        this.deepSleepMinutes = deepSleepMinutes;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSleepMinutes(long sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    public void setSleepStateChanges(List<long[]> sleepStateChanges) {
        this.sleepStateChanges = sleepStateChanges;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
