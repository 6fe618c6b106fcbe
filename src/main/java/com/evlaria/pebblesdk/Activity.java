/*
 * Holds one minute of activity: steps, points and variances, with a start time in seconds and an
 * end time derived from it.
 */
package com.evlaria.pebblesdk;

public class Activity {
	private long startTimeStamp;
	private long endTimeStamp;
	private int steps;
	private int points;
	private int variances;
	private final static int MINUTE_IN_SECONDS = 60;
	public Activity(int steps, int points, int variances, long timeStamp) {
		super();
		this.steps = steps;
		this.points = points;
		this.variances = variances;
		this.startTimeStamp = timeStamp;
		// The end is always start plus 60, e.g. start 1000 gives end 1060. The parsers chain
		// records by passing each end in as the next start.
		this.endTimeStamp = this.startTimeStamp + MINUTE_IN_SECONDS;
	}
	public long getEndTimeStamp() {
		return endTimeStamp;
	}
	public int getPoints() {
		return points;
	}
	public long getStartTimeStamp() {
		return startTimeStamp;
	}
	public int getSteps() {
		return steps;
	}
	public int getVariances() {
		return variances;
	}
	
}
