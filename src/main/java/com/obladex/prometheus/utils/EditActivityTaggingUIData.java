/*
 * Plain serializable holder of state for editing a timeline item's type, start, end and duration,
 * along with the bounds of neighbouring items.
 */
package com.obladex.prometheus.utils;

import com.obladex.prometheus.models.TimeLineItem;

import java.io.Serializable;

public class EditActivityTaggingUIData implements Serializable {
    /**
     * Fixed so that serialized copies stay readable after the class changes.
     */
    private static final long serialVersionUID = -1372928672814130268L;
    public int activityTaggingTypeSelection;
    public int timezoneOffset;
    public double editedDuration;
    public int editedType;
    public String startTime;
    public String endTime;
    public long editedStartTime;
    public long endTimeOfPreviousItem;
    public long startTimeOfNextItem;
    public TimeLineItem timeLineItem;
}
