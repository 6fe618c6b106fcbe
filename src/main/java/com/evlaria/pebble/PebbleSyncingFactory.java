/*
 * Maps a transfer-method code to a new syncing manager bound to the given context and app UUID,
 * choosing between app-message and data-logging transfer.
 */
package com.evlaria.pebble;

import android.content.Context;

import java.util.UUID;

class PebbleSyncingFactory {
    public static final int TRANSFERRING_METHOD_APP_MESSAGE = 0x00;
    public static final int TRANSFERRING_METHOD_DATA_LOG = 0x01;

    /**
     * Factory method to create downloading data handler
     */
    public static final PebbleSyncingManager getSyncingManager(int method, Context context, UUID uuid) {
        switch (method) {
            case TRANSFERRING_METHOD_APP_MESSAGE:
                return new PebbleAppMesssage(context, uuid);
            case TRANSFERRING_METHOD_DATA_LOG:
                return new PebbleDataLogging(context, uuid);
            // Any other code returns null, so callers should check the result before calling
            // startSyncing.
            default:
                return null;
        }
    }
}
