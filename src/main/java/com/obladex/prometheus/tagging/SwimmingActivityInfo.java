/*
 * Swimming: a 32-point threshold, 1.0 point per step and 55 real points per workout minute.
 */
package com.obladex.prometheus.tagging;

public class SwimmingActivityInfo extends ActivityTypeInfo {

    public SwimmingActivityInfo() {
        this.timelineThresholdRawPoint = 32;
        this.adjustedPointPerStep = 1.0f;
        this.isPointAdjustmentSupported = true;
        this.realPointsPerWorkoutMinute = 55;
    }

    /**
     * Ignores the step rate and always returns the flat per-step value.
     */
    @Override
    public float getPointPerStepWithStepRatePerMinute(float rate) {
        return this.adjustedPointPerStep;
    }
}
