/*
 * Integer codes 1 to 8 for card kinds: a compatibility warning, an available update, activity,
 * tagged activity, no activity, food, sleep and enabling sleep tracking.
 */
package com.obladex.prometheus.enums;

public class CardTypeOptions {
	
	public static final int COMPATIABLE_WARNING = 1;
	public static final int OTA_AVAILABLE = 2;
	public static final int ACTIVITY = 3;
	public static final int TAGGED_ACTIVITY = 4;
	public static final int NO_ACTIVITY = 5;
	public static final int FOOD = 6;
	public static final int SLEEP = 7;
	public static final int ENABLE_SLEEP_TRACKING = 8;
	// private CardTypeOptions impossible create instance of this
	private CardTypeOptions() {}
}
