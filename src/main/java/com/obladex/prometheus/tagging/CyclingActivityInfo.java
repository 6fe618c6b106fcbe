/*
 * Cycling settings with point adjustment enabled.
 */
package com.obladex.prometheus.tagging;

public class CyclingActivityInfo extends ActivityTypeInfo {
    public CyclingActivityInfo() {
        this.timelineThresholdRawPoint = 84;
        this.isPointAdjustmentSupported = true;
        this.adjustedPointPerStep = 0.375f;
    }

    /**
     * Ignores the step rate and returns the fixed 0.375 set in the constructor.
     */
    @Override
    public float getPointPerStepWithStepRatePerMinute(float stepRate) {
        return this.adjustedPointPerStep;
    }
}
