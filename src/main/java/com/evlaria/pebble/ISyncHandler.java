/*
 * Callback contract for sync results: onSyncCompleted receives one of the three status constants,
 * and onDataReceived receives each parsed data batch.
 */
package com.evlaria.pebble;

import java.util.ArrayList;

public interface ISyncHandler {
    public final static int PEBBLE_SYNC_COMPLETED = 0;
    public final static int PEBBLE_SYNC_FAILED = 1;
    public final static int PEBBLE_SYNC_TIMEOUT = 2; 
	void onSyncCompleted(int status, String message);
	void onDataReceived(ArrayList<Activity> listActivities, String parsedData, String rawHexData);
}
