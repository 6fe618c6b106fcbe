/*
 * Holds the local id of a synced record and an int sync result code. Subclasses fill both fields
 * through static factories.
 */
package com.obladex.prometheus.event;

public class AbstractDataSyncEvent {
    public static final int DATA_SYNC_RESULT_FAILED = 1;
    private String localId;
    private int syncResult;
    /**
     * This field is not final and nothing here assigns it, so it holds 0, the same value an unset
     * syncResult starts with.
     */
    public static int DATA_SYNC_RESULT_SUCCESS;

    public String getLocalId() {
        return this.localId;
    }

    public int getSyncResult() {
        return this.syncResult;
    }

    public void setLocalId(final String localId) {
        this.localId = localId;
    }

    public void setSyncResult(final int syncResult) {
        this.syncResult = syncResult;
    }
}
