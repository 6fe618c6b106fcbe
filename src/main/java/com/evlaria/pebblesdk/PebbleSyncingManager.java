/*
 * Common contract of both sync strategies: register a handler, start with a timeout, stop.
 */
package com.evlaria.pebblesdk;

abstract class PebbleSyncingManager {
	public abstract void registerDataReceiver(ISyncHandler syncHandler);
	public abstract void startSyncing(long timeoutMilliseconds);
	public abstract void stopSyncing();
}
