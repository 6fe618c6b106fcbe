package com.obladex.prometheus.tagging;

import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.TagEvent;

import java.util.List;

/**
 * Inclusive index range [startIndex, endIndex] into an activity list. A null tagEvents marks an
 * untagged session.
 */
public class ActivityGroup {
    private List<Activity> activities;
    private int endIndex;
    private int minuteOffset;
    private int startIndex;
    private TagEvent[] tagEvents;

    /**
     * Activities and tag events start null, and the minute offset starts at zero.
     */
    public ActivityGroup(int startIndex2, int endIndex2) {
        this.startIndex = startIndex2;
        this.endIndex = endIndex2;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public TagEvent[] getTagEvents() {
        return this.tagEvents;
    }

    public List<Activity> getActivities() {
        return this.activities;
    }

    public int getMinuteOffset() {
        return this.minuteOffset;
    }

    public void setActivities(List<Activity> activities2) {
        this.activities = activities2;
    }

    public void setTagEvents(TagEvent[] tagEvents2) {
        this.tagEvents = tagEvents2;
    }

    public void setEndIndex(int endIndex2) {
        this.endIndex = endIndex2;
    }

    public void setStartIndex(int startIndex2) {
        this.startIndex = startIndex2;
    }

    public void setMinuteOffset(int minuteOffset2) {
        this.minuteOffset = minuteOffset2;
    }
}
