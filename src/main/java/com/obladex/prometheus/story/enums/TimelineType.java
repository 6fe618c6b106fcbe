package com.obladex.prometheus.story.enums;

/**
 * The custom value 100 is set well apart from the ordinary 0 and 1.
 */
public class TimelineType {
	public static final int NOTABLE_EVENT = 0;
	public static final int MILESTONES = 1;
	//This is a custom type for weeks time zone change
	public static final int TIMEZONE_CHANGE = 100;
	
	private TimelineType() {}
}
