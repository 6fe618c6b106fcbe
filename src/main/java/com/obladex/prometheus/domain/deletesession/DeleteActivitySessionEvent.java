/*
 * Bus event reporting the outcome of deleting an activity session, with the refreshed day,
 * timeline and summary data on success.
 */
package com.obladex.prometheus.domain.deletesession;

import com.obladex.prometheus.domain.Event;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.model.DailySummary;

public class DeleteActivitySessionEvent extends Event {
    /**
     * Negative codes keep errors distinct from ERROR_TYPE_NO_ERROR, which is 0.
     */
    public static final int ERROR_TYPE_NETWORK_ERROR = -1;
    public static final int ERROR_TYPE_NOT_FOUND_ON_SERVER = -2;

    public ActivitySession activitySession;
    public ActivityDay activityDay;
    public TimelineDay timelineDay;
    public DailySummary dailySummary;


    /**
     * Failure form: all four data fields stay null.
     */
    public DeleteActivitySessionEvent(boolean success, int errorType) {
        super(success, errorType);
    }

    /**
     * Success form: any of the pulled objects may be null when the server returned nothing for
     * that day.
     */
    public DeleteActivitySessionEvent(boolean success, int errorType, ActivitySession activitySession, ActivityDay activityDay,
                                      TimelineDay timelineDay, DailySummary dailySummary) {
        super(success, errorType);
        this.activitySession = activitySession;
        this.activityDay = activityDay;
        this.timelineDay = timelineDay;
        this.dailySummary = dailySummary;

    }

}
