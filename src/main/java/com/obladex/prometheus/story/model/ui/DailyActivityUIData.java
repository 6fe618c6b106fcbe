/*
 * Carries one day's activity summary for display: the date and day name as strings, the points
 * earned and the activity goal value, each set and read back without checks or conversion.
 */
package com.obladex.prometheus.story.model.ui;

import java.io.Serializable;

public class DailyActivityUIData implements Serializable{

    private double activityGoalValue;
    private String date;
    private String dayName;
    /**
     * Stored as a double. Nothing here relates it to activityGoalValue.
     */
    private double points;
    
    public double getActivityGoalValue() {
        return activityGoalValue;
    }
    
    public String getDate() {
        return date;
    }
    public String getDayName() {
        return dayName;
    }

    public double getPoints() {
        return points;
    }
    
    public void setActivityGoalValue(double activityGoalValue) {
        this.activityGoalValue = activityGoalValue;
    }
    
    public void setDate(String date) {
        this.date = date;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }
    
    public void setPoints(double points) {
        this.points = points;
    }
}
