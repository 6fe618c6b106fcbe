/*
 * Integer codes telling activity, sleep and weight records apart; not instantiable.
 */
package com.obladex.prometheus.story.enums;

public class ActivityType {
	public static final int ACTIVITY = 0;
	public static final int SLEEP = 1;
	public static final int WEIGHT = 2;

	private ActivityType() {}
}
