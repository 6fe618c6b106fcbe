/*
 * Seven int event codes, 0 to 6 with no gaps, naming what a sync reports, from log and progress
 * changes to OTA start and end.
 */
package com.obladex.prometheus.enums;

public class SyncEventOptions {

    public static final int LOG_CHANGED = 0;

    public static final int SESSION_CHANGED = 1;

    public static final int GET_USER_INPUT = 2;

    public static final int PROGRESS_CHANGED = 3;

    public static final int SYNC_DATA_CHANGED = 4;

    public static final int OTA_START = 5;

    public static final int OTA_END = 6;

    private SyncEventOptions() {
    }
}
