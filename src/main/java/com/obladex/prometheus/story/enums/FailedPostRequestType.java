/*
 * Integer codes one through five, naming which kind of day or weight post failed; not
 * instantiable.
 */
package com.obladex.prometheus.story.enums;

public class FailedPostRequestType {
	public static final int ACTIVITY_DAY = 1;
	public static final int SLEEP_DAY = 2;
	public static final int GRAPH_DAY = 3;
	public static final int WEIGHT = 4;
	public static final int FOOD_DAY = 5;
	
	private FailedPostRequestType() {}
}
