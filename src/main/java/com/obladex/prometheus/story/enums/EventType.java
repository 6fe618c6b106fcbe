/*
 * Integer codes for goal, best-day and streak events; the values have gaps, so compare by
 * constant.
 */
package com.obladex.prometheus.story.enums;

public class EventType {
	public static final int HIT_GOAL = 2;
	public static final int KILL_GOAL = 4;
	public static final int BEST_DAY = 5;
	public static final int STREAK = 6;
	public static final int CRUSH_GOAL = 7;
	
	private EventType() {}
}
