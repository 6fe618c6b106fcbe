/*
 * Holds one timeline event for display: its event type, type, timestamp, timezone offset and a
 * horizontal position value, plus message and time strings set separately. The session constructor
 * copies these from a timeline session and computes the position from the timestamp and offset
 * through DateUtil. The no-argument constructor leaves every field at its default, to be filled
 * through the setters.
 */
package com.obladex.prometheus.story.model.ui;

import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.utils.DateUtil;

public class NotableEventUIData {

    private int eventType;

    private String message;

    private String time;

    private String timeStamp;

    private TimelineSession mTimelineSession;

    private int type;

    private int mTimezoneOffset;

    private float xAxisPositonRation;

    public NotableEventUIData() {

    }

    public NotableEventUIData(TimelineSession timelineSession, int timezoneOffset) {
        this.mTimelineSession = timelineSession;
        this.eventType = timelineSession.getEventType();
        this.type = timelineSession.getType();
        // The numeric timestamp is kept only in string form, and getTimeStamp returns that string.
        this.timeStamp = String.valueOf(timelineSession.getTimestamp());

        this.mTimezoneOffset = timezoneOffset;
        // Computed once here. A later call to setTimezoneOffset does not recompute this position.
        this.xAxisPositonRation = DateUtil.convertTimeStampToCurrentDayTotalSeconds(timelineSession.getTimestamp(),
                mTimezoneOffset);
    }

    public int getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public int getTimezoneOffset() {
        return mTimezoneOffset;
    }

    public int getType() {
        return type;
    }

    public float getxAxisPositonRation() {
        return xAxisPositonRation;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
    
    /**
     * The session constructor never fills message or time, so both stay null until these setters
     * run.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
    
    public void setTimezoneOffset(int mTimezoneOffset) {
        this.mTimezoneOffset = mTimezoneOffset;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public void setxAxisPositonRation(float xAxisPositonRation) {
        this.xAxisPositonRation = xAxisPositonRation;
    }
}
