/*
 * Holds one day's progress for display: activity points against an activity goal and sleep seconds
 * against a sleep goal, with flags telling whether each kind of data exists.
 */
package com.obladex.prometheus.story.model.ui;

import java.io.Serializable;

public class ProgressData implements Serializable {

    private static final long serialVersionUID = 6921778718336702861L;
    
    private String date;
    private int activityPoints;
    private int activityGoal;
    private int sleepSeconds;
    private int sleepGoal;
    /**
     * Both flags default to true, so data counts as present until a setter clears it.
     */
    private boolean hasActivityData = true;
    private boolean hasSleepData = true;

    public int getActivityGoal() {
        return activityGoal;
    }

    public int getActivityPoints() {
        return activityPoints;
    }

    public String getDate() {
        return date;
    }

    public int getSleepGoal() {
        return sleepGoal;
    }

    public int getSleepSeconds() {
        return sleepSeconds;
    }

    /**
     * Unlike the sleep check, this returns the flag alone. Zero activity points still report data
     * while the flag is true.
     */
    public boolean isHasActivityData() {
        return hasActivityData;
    }

    /**
     * Reports sleep data only when the flag is set and sleepSeconds is positive. With the flag
     * true, 0 seconds gives false and 3600 gives true.
     */
    public boolean isHasSleepData() {
        if (hasSleepData) {
            if (sleepSeconds <= 0) {
                return false;
            }
            
            return true;
        }else{
            return false;
        }

    }

    public void setActivityGoal(int activityGoal) {
        this.activityGoal = activityGoal;
    }

    public void setActivityPoints(int activityPoints) {
        this.activityPoints = activityPoints;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHasActivityData(boolean hasActivityData) {
        this.hasActivityData = hasActivityData;
    }

    public void setHasSleepData(boolean hasSleepData) {
        this.hasSleepData = hasSleepData;
    }

    public void setSleepGoal(int sleepGoal) {
        this.sleepGoal = sleepGoal;
    }

    public void setSleepSeconds(int sleepSeconds) {
        this.sleepSeconds = sleepSeconds;
    }

}
