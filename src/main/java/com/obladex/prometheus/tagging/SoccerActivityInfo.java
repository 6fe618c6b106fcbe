/*
 * Soccer: sessions below 36 raw points are dropped, and points are rewritten at 0.875 per step.
 */
package com.obladex.prometheus.tagging;

public class SoccerActivityInfo extends ActivityTypeInfo{

    public SoccerActivityInfo() {
        this.timelineThresholdRawPoint = 36;
        this.isPointAdjustmentSupported = true;
        this.adjustedPointPerStep = 0.875f;
    }
}
