package com.obladex.prometheus.models;

/**
 * An awake run found by the sleep services: inclusive minute indexes into the activity list and
 * the run's start and end times in seconds.
 */
public class WakeSession {
    private int startIndex;
    private int endIndex;
    private long startTime;
    private long endTime;

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
