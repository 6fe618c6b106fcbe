/*
 * Six int modes, 0 to 5, saying what a device session does: pairing, syncing, syncing with a
 * firmware update or a device switch, showing the device, or streaming.
 */
package com.obladex.prometheus.enums;

public class SyncModeOptions {

    public static final int PARING = 0x0;

    public static final int SYNCING = 0x1;

    public static final int SYNCING_UPDATE_FIRMWARE = 0x2;

    public static final int SYNCING_SWITCH_DEVICE = 0x3;

    public static final int SHOW_MY_DEVICE = 0x4;

    public static final int STRAMING = 0x5;

    private SyncModeOptions() {
    }
}
