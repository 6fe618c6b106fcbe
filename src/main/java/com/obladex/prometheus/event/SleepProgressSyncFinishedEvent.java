/*
 * Sync-finished event for sleep progress. Its static factory returns a new instance with the
 * inherited local id and result code already set.
 */
package com.obladex.prometheus.event;

public class SleepProgressSyncFinishedEvent extends AbstractDataSyncEvent {

    public static SleepProgressSyncFinishedEvent createSleepProgressSyncEvent(final String localId, final int syncResult)
    {
        SleepProgressSyncFinishedEvent event = new SleepProgressSyncFinishedEvent();
        event.setLocalId(localId);
        event.setSyncResult(syncResult);
        return event;
    }

}
