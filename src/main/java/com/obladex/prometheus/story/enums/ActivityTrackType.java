package com.obladex.prometheus.story.enums;

/**
 * Int constants only; the private constructor keeps this holder from being instantiated.
 */
public class ActivityTrackType {
	public static final int UNKNOWN = 0;
	public static final int SHINE_DEVICE_INPUT = 1;//shine action
	public static final int USER_INPUT = 2; //the activity user input
	public static final int STOPWATCH = 3; //without device, the user starts or stop the timer
	public static final int TAG_IN_AND_OUT = 4;//Tag-In/Out mode. users can add activity or tag activity.

	private ActivityTrackType() {}
}
