/*
 * Reads and saves TimelineDay records for one date through the shared QueryManagerX, and can
 * create and save an empty record for a date that has none; one lazily created instance is handed
 * out by getInstance.
 */
package com.obladex.prometheus.story.service;

import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.utils.DateUtil;

public class TimelineDayService {

    private final QueryManagerX queryManager = QueryManagerX.getInstance();

    private static TimelineDayService service = null;

    private TimelineDayService() {
    }

    /**
     * Checks, locks, then checks again so a concurrent first call does not create a second
     * instance; the lock object is TimeLineItemService.class.
     */
    public static TimelineDayService getInstance() {

        if (service == null) {
            synchronized (TimeLineItemService.class) {
                if (service == null) {
                    service = new TimelineDayService();
                }
            }
        }

        return service;
    }
    
    /**
     * Returns null when no row exists and createWhenEmpty is false. Otherwise a missing day is
     * built with the given date and the current timezone offset, then saved before it is returned.
     */
    public TimelineDay queryTimelineDay(String date, boolean createWhenEmpty) {

        TimelineDay timelineDay = queryManager.findTimelineDay(date);

        if (timelineDay == null && createWhenEmpty) {
            timelineDay = new TimelineDay();
            timelineDay.setDate(date);
            timelineDay.setTimezoneOffset(DateUtil.getCurrentTimezoneOffset());
            queryManager.save(timelineDay);
        }

        return timelineDay;
    }
    
    /**
     * Passes the day straight to QueryManagerX.save; whether that inserts or updates is decided by
     * save.
     */
    public void saveOrUpdate(TimelineDay timelineDay) {
        queryManager.save(timelineDay);
    }

}
