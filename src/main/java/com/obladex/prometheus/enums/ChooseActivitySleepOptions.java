package com.obladex.prometheus.enums;

public class ChooseActivitySleepOptions {
    /**
     * ACTIVITY is 0, so it matches an int field that was never set.
     */
    public final static int ACTIVITY = 0;
    public final static int SLEEP = 1;
	// private ChooseActivitySleepOptions impossible create instance of this
	private ChooseActivitySleepOptions() {}
}
