/*
 * Converts device activity records into app Activity models and sums their steps or points, either
 * over all records or over those whose start time falls within a goal's or a day's range.
 */
package com.obladex.prometheus.services.syncing;

import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Goal;

import java.util.ArrayList;

public class ShineActivityImporter {


	/**
	 * Returns -1 when goal is null, so callers can tell a missing goal from zero steps; null or
	 * empty activities give 0.
	 */
	public static int stepsEarnedForToday(Goal goal,
			ArrayList<Activity> activities) {
		if (goal == null)
			return -1;
		int steps = 0;
		if (activities != null && activities.size() > 0) {
			for (Activity activity : activities) {
				// Both ends are inclusive: with a goal from 1000 to 2000, activities starting at
				// 1000 or 2000 count, and one at 2001 does not.
				if (activity.getStartTime() >= goal.getStartTime()
						&& activity.getStartTime() <= goal.getEndTime()) {
					steps += activity.getBipedalCount();
				}
			}
		}
		return steps;
	}

	public static int pointsEarnedForToday(DayRange dayRange,
			ArrayList<Activity> activities) {
		if (dayRange == null)
			return -1;
		int points = 0;
		if (activities != null && activities.size() > 0) {
			for (Activity activity : activities) {
				if (activity.getStartTime() >= dayRange.startTime
						&& activity.getStartTime() <= dayRange.endTime) {
					points += activity.getPoint();
				}
			}
		}
		return points;

	}

	public static ArrayList<Activity> importShineActivity(ArrayList<com.obladex.ble.shine.result.Activity> shineActivities) {
		// Returns a list in every case, empty when the input is null or empty, and keeps the input
		// order.
		ArrayList<Activity> activities = new ArrayList<Activity>();
		if(shineActivities!=null && shineActivities.size()>0){
			for(com.obladex.ble.shine.result.Activity shineActivity : shineActivities){
				Activity activity = new Activity(shineActivity);
				activities.add(activity);
			}
		}
		return activities;
	}

	public static int totalPoints(ArrayList<Activity> activities) {
		int points = 0;
		if (activities != null && activities.size() > 0) {
			for (Activity activity : activities) {
				points += activity.getPoint();
			}
		}
		return points;

	}
}
