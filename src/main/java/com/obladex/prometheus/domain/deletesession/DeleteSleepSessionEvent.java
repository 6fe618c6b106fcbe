/*
 * Bus event reporting the outcome of deleting a sleep session, carrying the deleted session and
 * refreshed sleep day, timeline and summary on success.
 */
package com.obladex.prometheus.domain.deletesession;

import com.obladex.prometheus.domain.Event;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.model.DailySummary;

public class DeleteSleepSessionEvent extends Event {
    /**
     * Negative codes keep errors distinct from ERROR_TYPE_NO_ERROR, which is 0.
     */
    public static final int ERROR_TYPE_NETWORK_ERROR = -1;
    public static final int ERROR_TYPE_NOT_FOUND_ON_SERVER = -2;

    public SleepSession sleepSession;
    public SleepDay sleepDay;
    public TimelineDay timelineDay;
    public DailySummary dailySummary;


    /**
     * Failure form: all four data fields stay null.
     */
    public DeleteSleepSessionEvent(boolean success, int errorType) {
        super(success, errorType);
    }

    /**
     * Success form: each data object is stored as given and may be null.
     */
    public DeleteSleepSessionEvent(boolean success, int errorType, SleepSession sleepSession, SleepDay sleepDay,
                                   TimelineDay timelineDay, DailySummary dailySummary) {
        super(success, errorType);
        this.sleepSession = sleepSession;
        this.sleepDay = sleepDay;
        this.timelineDay = timelineDay;
        this.dailySummary = dailySummary;
    }

}
