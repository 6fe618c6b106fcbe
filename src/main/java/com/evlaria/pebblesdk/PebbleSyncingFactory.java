/*
 * Maps a sync type constant to its manager: the app-message type builds PebbleAppMesssage, the
 * data-logging type builds PebbleDataLogging, and any other value gives null.
 */
package com.evlaria.pebblesdk;

import android.content.Context;

import java.util.UUID;

class PebbleSyncingFactory {
	public static final PebbleSyncingManager getSyncingManager(int type, Context context, UUID uuidOfPebble)
	{
		if(type == PebbleController.SYNC_CONFIG_APP_MESSAGE)
		{
			return new PebbleAppMesssage(context, uuidOfPebble);
		}
		else if (type == PebbleController.SYNC_CONFIG_DATA_LOGGING)
		{
			return new PebbleDataLogging(context, uuidOfPebble);
		}
		else
			return null;
	}
}
