/*
 * Remembers the values an activity and its goal had before the activity was tagged, so the change
 * can be undone. The caller records the activity's points, calories and type and the goal's points
 * and calories with the setters. reset then writes them back onto the same TimeLineItem data and
 * Goal objects. Both objects are changed in place, not replaced.
 */
package com.obladex.prometheus.models.ui;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;

import java.math.BigDecimal;

public class ChangedActivityTagged {
    private double activityCaloriesBefore;
    private int activityPointsBefore;
    private TimeLineItem activityTagged;
    private Goal goal;
    /**
     * Kept as a BigDecimal because reset passes it straight to the goal's setCalorie.
     */
    private BigDecimal goalCaloriesBefore;
    private int goalPointsBefore;
    private int typeBefore;


    public double getActivityCaloriesBefore() {
        return this.activityCaloriesBefore;
    }

    public int getActivityPointsBefore() {
        return this.activityPointsBefore;
    }

    public TimeLineItem getActivityTagged() {
        return this.activityTagged;
    }

    public Goal getGoal() {
        return this.goal;
    }

    public BigDecimal getGoalCaloriesBefore() {
        return this.goalCaloriesBefore;
    }

    public int getGoalPointsBefore() {
        return this.goalPointsBefore;
    }

    public int getTypeBefore() {
        return this.typeBefore;
    }

    /**
     * activityTagged and goal must be set before this call, and the item's data must be a
     * TimeLineData, or the cast throws ClassCastException.
     */
    public void reset() {
        TimeLineData data = (TimeLineData) this.activityTagged.getData();
        data.setPoint(this.activityPointsBefore);
        data.setCalories(this.activityCaloriesBefore);
        data.setActivityType(this.typeBefore);
        // Goal points are restored through its progress data, while calories are set on the goal
        // itself.
        this.goal.getProgressData().setPoints(this.goalPointsBefore);
        this.goal.setCalorie(this.goalCaloriesBefore);
    }

    public void setActivityCaloriesBefore(double activityCaloriesBefore) {
        this.activityCaloriesBefore = activityCaloriesBefore;
    }

    public void setActivityPointsBefore(int activityPointsBefore) {
        this.activityPointsBefore = activityPointsBefore;
    }

    public void setActivityTagged(TimeLineItem activityTagged) {
        this.activityTagged = activityTagged;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public void setGoalCaloriesBefore(BigDecimal goalCaloriesBefore) {
        this.goalCaloriesBefore = goalCaloriesBefore;
    }

    public void setGoalPointsBefore(int goalPointsBefore) {
        this.goalPointsBefore = goalPointsBefore;
    }

    public void setTypeBefore(int typeBefore) {
        this.typeBefore = typeBefore;
    }
}
