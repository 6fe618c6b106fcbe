/*
 * Tennis: sessions below 25 raw points are dropped, and points are rewritten at 1.25 per step.
 */
package com.obladex.prometheus.tagging;

public class TennisActivityInfo extends ActivityTypeInfo {

    public TennisActivityInfo() {
        this.timelineThresholdRawPoint = 25;
        this.isPointAdjustmentSupported = true;
        this.adjustedPointPerStep = 1.25f;
    }
}
