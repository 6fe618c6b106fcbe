/*
 * Sync-finished event for a timeline item. Its factory sets only the local id, so the result code
 * stays 0.
 */
package com.obladex.prometheus.event;

public class TimeLineItemSyncFinishedEvent extends AbstractDataSyncEvent {

    public static TimeLineItemSyncFinishedEvent createTimeLineSyncEvent(final String localId)
    {
        TimeLineItemSyncFinishedEvent event = new TimeLineItemSyncFinishedEvent();
        event.setLocalId(localId);
        return event;
    }
}
