/*
 * Basketball settings: a lower timeline threshold, point adjustment enabled and a point-per-step
 * value of 1.
 */
package com.obladex.prometheus.tagging;

public class BasketballActivityInfo extends ActivityTypeInfo {
    public BasketballActivityInfo() {
        this.timelineThresholdRawPoint = 32;
        this.isPointAdjustmentSupported = true;
        this.adjustedPointPerStep = 1.0f;
    }
}
