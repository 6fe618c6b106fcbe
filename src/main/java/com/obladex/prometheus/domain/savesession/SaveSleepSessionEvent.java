package com.obladex.prometheus.domain.savesession;

import com.obladex.prometheus.domain.Event;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.model.DailySummary;

/**
 * Post an Event with this object when save final editing sleep session
 */
public class SaveSleepSessionEvent extends Event {

    /**
     * Error codes are negative so they never collide with 0, which the use case passes as the
     * error code when saving succeeds.
     */
    public static final int ERROR_TYPE_NO_CHANGE = -1;
    public static final int ERROR_TYPE_DURATION_TOO_SHORT = -2;
    public static final int ERROR_TYPE_NETWORK_ERROR = -3;
    public static final int ERROR_TYPE_NOT_FOUND_ON_SERVER = -4;

    /**
     * These fields stay null when the two-argument constructor is used, as it is for every failure
     * event posted by the save use case.
     */
    public SleepSession sleepSession;
    public SleepDay sleepDay;
    public TimelineDay timelineDay;
    public DailySummary dailySummary;

    public SaveSleepSessionEvent(final boolean status, final int errorCode) {
        super(status, errorCode);
    }

    /**
     * constructor
     * @param status whether saving succeeded
     * @param errorCode the error code
     * @param session sleep session object
     * @param day sleep day today
     * @param timelineDay timeline day today
     * @param dailySummary daily summary today
     */
    public SaveSleepSessionEvent(final boolean status, final int errorCode, final SleepSession session,
                                 final SleepDay day, final TimelineDay timelineDay,
                                 final DailySummary dailySummary) {
        super(status, errorCode);
        sleepSession = session;
        sleepDay = day;
        this.timelineDay = timelineDay;
        this.dailySummary = dailySummary;
    }
}
