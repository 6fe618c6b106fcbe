/*
 * Maps an activity type code to per-type point settings and offers static helpers that turn points
 * into intensity levels. Subclasses override the defaults set here, and CyclingActivityInfo also
 * replaces the step-rate formula.
 */
package com.obladex.prometheus.tagging;

import com.obladex.prometheus.enums.ActivityTypeOptions;

public class ActivityTypeInfo {
    protected float adjustedPointPerStep = 0.25f;
    protected boolean isPointAdjustmentSupported = false;
    protected int realPointsPerWorkoutMinute = 25;
    protected int timelineThresholdRawPoint = 125;

    /**
     * Unmatched codes fall back to UnknownActivityInfo, so the result is never null.
     */
    public static ActivityTypeInfo createActivityTypeInfoFromType(int activityType) {
        switch (activityType) {
            case ActivityTypeOptions.RUNNING:
                return new RunningActivityInfo();
            case ActivityTypeOptions.CYCLING:
                return new CyclingActivityInfo();
            case ActivityTypeOptions.SWIMMING:
                return new SwimmingActivityInfo();
            case ActivityTypeOptions.WALKING:
                return new WalkingActivityInfo();
            case ActivityTypeOptions.TENNIS:
                return new TennisActivityInfo();
            case ActivityTypeOptions.BASKETBALL:
                return new BasketballActivityInfo();
            case ActivityTypeOptions.FOOTBALL:
                return new SoccerActivityInfo();
            case ActivityTypeOptions.SLEEPING:
                return new SleepingActivityInfo();
            default:
                return new UnknownActivityInfo();
        }
    }

    /**
     * Returns 2 below 250 points, 3 below 750 and 4 otherwise; it never returns 1.
     */
    public static int getIntensityLevelForActivitySession(float point) {
        if (point < 250.0f) {
            return 2;
        }
        if (point < 750.0f) {
            return 3;
        }
        return 4;
    }

    /**
     * Returns a flat 0.25 below 115 steps per minute, then 0.01 more per extra step, e.g. a step
     * rate of 135 gives 0.45.
     */
    public float getPointPerStepWithStepRatePerMinute(float stepRate) {
        if (stepRate < 115.0f) {
            return 0.25f;
        }
        return (float) (0.25d + ((stepRate - 115.0d) * 0.01d));
    }

    /**
     * The rate is point * 60 / duration, and a non-positive duration gives level 1; e.g. 300
     * points over 600 gives 30 per minute, which is level 3.
     */
    public static int getIntensityLevelFromActivityPoint(float point, float duration) {
        float pointPerMinute = (float) (duration > 0.0f ? (((double) point) * 60.0d) / ((double) duration) : 0.0d);
        if (pointPerMinute < 10.0f) {
            return 1;
        }
        if (pointPerMinute < 25.0f) {
            return 2;
        }
        if (pointPerMinute < 50.0f) {
            return 3;
        }
        return 4;
    }
}
