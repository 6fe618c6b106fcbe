/*
 * Immutable record of one activity entry: step, point and variance counts plus a start timestamp,
 * with the end timestamp always sixty units after the start.
 */
package com.evlaria.pebble;

public class Activity {
	private static final int MINUTE_IN_SECONDS = 60;
	
	private long endTimeStamp;
	
	private int points;
	
	private long startTimeStamp;
	
	private int steps;
	
	private int variances;

	public Activity(int newSteps, int newPoints, int newVariances,
			long newStartTimeStamp) {
		steps = newSteps;
		points = newPoints;
		variances = newVariances;
		startTimeStamp = newStartTimeStamp;
		// The end is derived rather than passed in, so a start of 1000 gives an end of 1060.
		endTimeStamp = MINUTE_IN_SECONDS + newStartTimeStamp;
	}

	/**
	 * @return the endTimeStamp
	 */
	public long getEndTimeStamp() {
		return endTimeStamp;
	}

	/**
	 * @return the points
	 */
	public int getPoints() {
		return points;
	}

	/**
	 * @return the startTimeStamp
	 */
	public long getStartTimeStamp() {
		return startTimeStamp;
	}

	/**
	 * @return the steps
	 */
	public int getSteps() {
		return steps;
	}

	/**
	 * @return the variances
	 */
	public int getVariances() {
		return variances;
	}
}
