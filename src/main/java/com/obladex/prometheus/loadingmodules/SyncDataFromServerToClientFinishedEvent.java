package com.obladex.prometheus.loadingmodules;

/**
 * Event carrying the start time a server-to-client sync was asked to cover. The value stays
 * settable after construction.
 */
public class SyncDataFromServerToClientFinishedEvent {

    private long startTime;

    /**
     *
     * @param startTime the desired start time of this sync to client
     */
    public SyncDataFromServerToClientFinishedEvent(long startTime) {
        setStartTime(startTime);
    }

    /**
     *
     * @return the Desired start time of this sync
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     *
     * @param startTime Set the Desired start time of this sync
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
