/*
 * Integer codes for daily, weekly and monthly durations; not instantiable.
 */
package com.obladex.prometheus.story.enums;

public class DurationType {
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;

	private DurationType() {}
}
