/*
 * Integer codes 0 to 3 for linking and syncing event extras: unduplicate check, duplicate check,
 * stop tagging status and device switch.
 */
package com.obladex.prometheus.enums;

public class LinkingSyncingEventExtraTypes {
    public static int UNDUPLICATE_CHECK = 0;
    public final static int DUPLICATE_CHECK = 1;
    public final static int STOP_TAGGING_STATUS = 2;
    public static final int SWITCH_DEVICE = 3;
	// private LinkingSyncingEventExtraTypes impossible create instance of this
	private LinkingSyncingEventExtraTypes() {}
}
