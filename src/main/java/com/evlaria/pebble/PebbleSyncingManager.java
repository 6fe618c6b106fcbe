package com.evlaria.pebble;

/**
 * A handler should be registered before startSyncing, because results are delivered only to it.
 */
abstract class PebbleSyncingManager {
    /**
     * Start Transferring data from Pebble to the received data listener (which was registered in registerDataReceiver()).
     */
    public abstract void startSyncing(long timeout);

    /**
     * Stop Transferring data.
     */
    public abstract void stopSyncing();

    public abstract void registerDataReceiver(ISyncHandler syncListener);
}
