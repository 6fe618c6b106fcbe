/*
 * Carries a session's sleep time in seconds and its list of sleep-state changes for drawing a
 * sleep timeline.
 */
package com.obladex.prometheus.story.model.ui;

import java.io.Serializable;
import java.util.List;

public class TimelineItemSleepSessionData implements Serializable {
    private long realSleepTimeInSeconds;
    /**
     * Each entry, as SleepUIData builds it, is a two-element {time, state} array.
     */
    private List<long[]> sleepStateChanges;

    public long getRealSleepTimeInSeconds() {
        return realSleepTimeInSeconds;
    }

    public List<long[]> getSleepStateChanges() {
        return sleepStateChanges;
    }

    public void setRealSleepTimeInSeconds(long realSleepTimeInSeconds) {
        this.realSleepTimeInSeconds = realSleepTimeInSeconds;
    }

    public void setSleepStateChanges(List<long[]> sleepStateChanges) {
        this.sleepStateChanges = sleepStateChanges;
    }
}
