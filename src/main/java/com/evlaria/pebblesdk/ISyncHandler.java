package com.evlaria.pebblesdk;

import java.util.ArrayList;

public interface ISyncHandler {
	public static final int PEBBLE_SYNC_COMPLETED = 0; // when the data transfering was completed
	public static final int PEBBLE_SYNC_FAILED = 1; // something was wrong with the algo
	public static final int PEBBLE_SYNC_TIMEOUT = 2;  // when the watch didn't response anything after a specific time
	/**
	 * Can be called several times in one sync, once per batch, before a single onSyncCompleted
	 * with one of the codes above.
	 */
	public void onDataReceived(ArrayList<Activity> data, String dataInfo, String escapedHexData); // full of data in Activity object
	public void onSyncCompleted(int status, String message);
}
