/*
 * Carries one day's sleep summary for display: date and day name strings, an integer sleep
 * duration and an integer sleep goal, stored as set with no checks.
 */
package com.obladex.prometheus.story.model.ui;

import java.io.Serializable;

public class DailySleepUIData implements Serializable{

    private String date;
    private String dayName;
    /**
     * Plain int with no range check, so zero or negative values are stored as given.
     */
    private int duration;
    private int sleepGoalValue;
    
    public String getDate() {
        return date;
    }

    public String getDayName() {
        return dayName;
    }

    public int getDuration() {
        return duration;
    }
    
    public int getSleepGoalValue() {
        return sleepGoalValue;
    }
    
    public void setDate(String date) {
        this.date = date;
    }
    
    public void setDayName(String dayName) {
        this.dayName = dayName;
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    public void setSleepGoalValue(int sleepGoalValue) {
        this.sleepGoalValue = sleepGoalValue;
    }
}
