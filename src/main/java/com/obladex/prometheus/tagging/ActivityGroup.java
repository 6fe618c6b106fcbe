/*
 * Holds one session as an inclusive index range into an activity list, together with the
 * activities it covers, the tag event pair that produced it (null for untagged sessions) and a
 * minute offset. The session builder creates, trims and copies these mutable holders.
 */
package com.obladex.prometheus.tagging;

import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.TagEvent;

import java.util.List;

public class ActivityGroup {
    private List<Activity> activities;
    private int endIndex;
    private int minuteOffset;
    private int startIndex;
    private TagEvent[] tagEvents;

    /**
     * Both bounds are inclusive. The builder creates a tag group at -1, -1 and leaves it there
     * when no activity falls between its tags.
     */
    public ActivityGroup(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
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

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public void setTagEvents(TagEvent[] tagEvents) {
        this.tagEvents = tagEvents;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setMinuteOffset(int minuteOffset) {
        this.minuteOffset = minuteOffset;
    }
}
