/*
 * String keys namespaced under com.obladex.prometheus.extra, naming a device, a device alias
 * change, the last screen, and a session with its start and end times.
 */
package com.obladex.prometheus.enums;

public class Extra {
	public final static String EXTRA_DEVICE = "com.obladex.prometheus.extra.DEVICE";
	public final static String EXTRA_DEVICE_ALIAS_CHANGED = "com.obladex.prometheus.extra.DEVICE_ALIAS_CHANGED";
	public final static String EXTRA_LAST_SCREEN = "com.obladex.prometheus.extra.LAST_SCREEN";
    public final static String EXTRA_SESSION_START_TIME = "com.obladex.prometheus.extra.session.starttime";
    public final static String EXTRA_SESSION_END_TIME = "com.obladex.prometheus.extra.session.endtime";
    public final static String EXTRA_SESSION = "com.obladex.prometheus.extra.session";
}
