/*
 * Running type info that only sets 75 real points per workout minute.
 */
package com.obladex.prometheus.tagging;

public class RunningActivityInfo extends ActivityTypeInfo {

    public RunningActivityInfo() {
        this.realPointsPerWorkoutMinute = 75;
    }
}
