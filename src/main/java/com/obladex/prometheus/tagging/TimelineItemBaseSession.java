/*
 * Mutable holder for a timeline item's duration, end time, steps, distance, calories and point,
 * read and written through plain accessors.
 */
package com.obladex.prometheus.tagging;

public class TimelineItemBaseSession {
	protected long duration;
	/**
	 * End time has no setter here, so only subclasses or same-package code can change it.
	 */
	protected long endTime;
	protected int steps;
	protected double distance;
	protected double calories;
	protected int point;
	
	public double getCalories() {
		return calories;
	}

	public double getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getPoint() {
    	return point;
    }

	public int getSteps() {
		return steps;
	}
	
	public void setCalories(double calories) {
		this.calories = calories;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setPoint(int point) {
		this.point = point;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}
}
