package com.obladex.prometheus.enums;

public class NotificationBadgeStateOptions {
    /**
     * Badge states from 1 to 4; NORMAL is 1, not 0.
     */
    public final static int NORMAL = 1;
    public final static int LOW_BATTERY = 2;
    public final static int HAVE_NEW_FIRMWARE = 3;
    public final static int UNLINKED = 4;
	// private NotificationBadgeStateOptions impossible create instance of this
	private NotificationBadgeStateOptions() {}
}
