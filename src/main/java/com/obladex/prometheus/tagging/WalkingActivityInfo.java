/*
 * Activity type info with the base defaults except 25 real points per workout minute.
 */
package com.obladex.prometheus.tagging;

public class WalkingActivityInfo extends ActivityTypeInfo {
	public WalkingActivityInfo() {
		super();
		
		this.realPointsPerWorkoutMinute = 25;
	}
}
