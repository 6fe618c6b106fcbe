/*
 * Reports a save result on the UI bus. In the save use case the short constructor is used only for
 * failures and leaves the four data fields null; the full one carries the saved session and the
 * refreshed day, timeline and summary.
 */
package com.obladex.prometheus.domain.savesession;

import com.obladex.prometheus.domain.Event;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.model.DailySummary;

public class SaveActivitySessionEvent extends Event{
    /**
     * Negative codes for the error slot; the save flow posts -3 on request errors and -4 when the
     * server has no matching session.
     */
    public static final int ERROR_TYPE_NO_CHANGE = -1;
    public static final int ERROR_TYPE_DURATION_TOO_SHORT = -2;
    public static final int ERROR_TYPE_NETWORK_ERROR = -3;
    public static final int ERROR_TYPE_NOT_FOUND_ON_SERVER = -4;

    public ActivitySession activitySession;
    public ActivityDay activityDay;
    public TimelineDay timelineDay;
    public DailySummary dailySummary;

    public SaveActivitySessionEvent(boolean yes, int errorType) {
        super(yes, errorType);
    }

    public SaveActivitySessionEvent(boolean yes, int errorType, ActivitySession session, ActivityDay day, TimelineDay timelineDay, DailySummary summary) {
        super(yes, errorType);
        activitySession = session;
        activityDay = day;
        this.timelineDay = timelineDay;
        dailySummary = summary;
    }
}
