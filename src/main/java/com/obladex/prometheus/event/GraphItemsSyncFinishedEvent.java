/*
 * Sync-finished event for graph items. Its static factory returns a new instance with the
 * inherited local id and result code already set.
 */
package com.obladex.prometheus.event;

public class GraphItemsSyncFinishedEvent extends AbstractDataSyncEvent {

    public static GraphItemsSyncFinishedEvent createGraphItemSyncEvent(final String localId, final int syncResult)
    {
        GraphItemsSyncFinishedEvent event = new GraphItemsSyncFinishedEvent();
        event.setLocalId(localId);
        event.setSyncResult(syncResult);
        return event;
    }

}
