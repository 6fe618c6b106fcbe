/*
 * Wraps an activity session together with a timezone offset, and exposes the session's type,
 * calories, distance, duration, points, start time and steps by passing each getter through to the
 * session.
 */
package com.obladex.prometheus.story.model.ui;

import com.obladex.prometheus.model.ActivitySession;

public class ActivityUIData {

    private ActivitySession mActivitySession;
    private int mTimezoneOffset;
    
    /**
     * The session must not be null, since each delegating getter dereferences it. The offset is
     * only stored and is never applied to the start time.
     */
    public ActivityUIData(ActivitySession activitySession , int timezoneOffset){
        this.mActivitySession = activitySession;
        this.mTimezoneOffset = timezoneOffset;
    }

    public ActivitySession getActivitySession() {
        return mActivitySession;
    }

    public int getActivityType() {
        return mActivitySession.getActivityType();
    }

    public double getCalories() {
        return mActivitySession.getCalories();
    }

    public double getDistance() {
        return mActivitySession.getDistance();
    }

    public int getDuration() {
        return mActivitySession.getDuration();
    }

    public double getPoints() {
        return mActivitySession.getPoints();
    }

    public long getStartTime() {
        return mActivitySession.getStartTime();
    }



    public int getSteps() {
        return mActivitySession.getSteps();
    }

    public int getTimezoneOffset() {
        return mTimezoneOffset;
    }
      
}
