/*
 * Holds seven background-sync tuning values, all stored as floats, that Gson maps to and from JSON
 * under the names in each @SerializedName. The constructor is private, so code outside the class
 * gets an instance either from defaultFactor or from Gson deserialization. defaultFactor fills
 * every field with preset values, and Gson can reach a private no-argument constructor by
 * reflection. toString renders the current values back to JSON through the shared
 * PrometheusUtils.gson instance.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.utils.PrometheusUtils;

public class QuietSyncFactor {

    @SerializedName("backgroundModeDoNotSyncAfterHour")
    @Expose
    private float backgroundModeDoNotSyncAfterHour;
    @SerializedName("backgroundModeDoNotSyncBeforeHour")
    @Expose
    private float backgroundModeDoNotSyncBeforeHour;
    @SerializedName("backgroundModeMinRSSI")
    @Expose
    private float backgroundModeMinRSSI;
    /**
     * A flag kept as a number rather than a boolean; defaultFactor stores 0 in it.
     */
    @SerializedName("backgroundSyncDisabled")
    @Expose
    private float backgroundSyncDisabled;
    @SerializedName("backgroundSyncMaximumTimesPerDay")
    @Expose
    private float backgroundSyncMaximumTimesPerDay;
    @SerializedName("backgroundSyncMinimumTimeInterval")
    @Expose
    private float backgroundSyncMinimumTimeInterval;
    @SerializedName("backgroundSyncMinimumTimeIntervalAfterSyncFailed")
    @Expose
    private float backgroundSyncMinimumTimeIntervalAfterSyncFailed;

    private QuietSyncFactor() {
    }

    /**
     * Sets all seven fields, so no value is left at the Java default of 0 by accident;
     * backgroundSyncDisabled is set to 0 explicitly. The minimum interval is written as 3600 * 2,
     * which int multiplication gives as 7200 before the cast to float. The interval after a failed
     * sync is 3600.
     */
    public static QuietSyncFactor defaultFactor() {
        QuietSyncFactor factor = new QuietSyncFactor();
        factor.setBackgroundModeMinRSSI(-85);
        factor.setBackgroundSyncMinimumTimeInterval((float) (3600 * 2));
        factor.setBackgroundSyncDisabled(0);
        factor.setBackgroundSyncMaximumTimesPerDay(6);
        factor.setBackgroundSyncMinimumTimeIntervalAfterSyncFailed(3600);
        // The after-hour is 20 and the before-hour is 10; they are independent fields, and nothing
        // in this class checks their order.
        factor.setBackgroundModeDoNotSyncAfterHour(20);
        factor.setBackgroundModeDoNotSyncBeforeHour(10);
        return factor;
    }

    /**
     * @return The backgroundModeDoNotSyncAfterHour
     */
    public float getBackgroundModeDoNotSyncAfterHour() {
        return backgroundModeDoNotSyncAfterHour;
    }

    /**
     * @return The backgroundModeDoNotSyncBeforeHour
     */
    public float getBackgroundModeDoNotSyncBeforeHour() {
        return backgroundModeDoNotSyncBeforeHour;
    }

    /**
     * @return The backgroundModeMinRSSI
     */
    public float getBackgroundModeMinRSSI() {
        return backgroundModeMinRSSI;
    }

    /**
     * @return The backgroundSyncDisabled
     */
    public float getBackgroundSyncDisabled() {
        return backgroundSyncDisabled;
    }

    /**
     * @return The backgroundSyncMaximumTimesPerDay
     */
    public float getBackgroundSyncMaximumTimesPerDay() {
        return backgroundSyncMaximumTimesPerDay;
    }

    /**
     * @return The backgroundSyncMinimumTimeInterval
     */
    public float getBackgroundSyncMinimumTimeInterval() {
        return backgroundSyncMinimumTimeInterval;
    }

    /**
     * @return The backgroundSyncMinimumTimeIntervalAfterSyncFailed
     */
    public float getBackgroundSyncMinimumTimeIntervalAfterSyncFailed() {
        return backgroundSyncMinimumTimeIntervalAfterSyncFailed;
    }

    /**
     * @param backgroundModeDoNotSyncAfterHour The backgroundModeDoNotSyncAfterHour
     */
    public void setBackgroundModeDoNotSyncAfterHour(float backgroundModeDoNotSyncAfterHour) {
        this.backgroundModeDoNotSyncAfterHour = backgroundModeDoNotSyncAfterHour;
    }

    /**
     * @param backgroundModeDoNotSyncBeforeHour The backgroundModeDoNotSyncBeforeHour
     */
    public void setBackgroundModeDoNotSyncBeforeHour(float backgroundModeDoNotSyncBeforeHour) {
        this.backgroundModeDoNotSyncBeforeHour = backgroundModeDoNotSyncBeforeHour;
    }

    /**
     * @param backgroundModeMinRSSI The backgroundModeMinRSSI
     */
    public void setBackgroundModeMinRSSI(float backgroundModeMinRSSI) {
        this.backgroundModeMinRSSI = backgroundModeMinRSSI;
    }

    /**
     * @param backgroundSyncDisabled The backgroundSyncDisabled
     */
    public void setBackgroundSyncDisabled(float backgroundSyncDisabled) {
        this.backgroundSyncDisabled = backgroundSyncDisabled;
    }

    /**
     * @param backgroundSyncMaximumTimesPerDay The backgroundSyncMaximumTimesPerDay
     */
    public void setBackgroundSyncMaximumTimesPerDay(float backgroundSyncMaximumTimesPerDay) {
        this.backgroundSyncMaximumTimesPerDay = backgroundSyncMaximumTimesPerDay;
    }

    /**
     * @param backgroundSyncMinimumTimeInterval The backgroundSyncMinimumTimeInterval
     */
    public void setBackgroundSyncMinimumTimeInterval(float backgroundSyncMinimumTimeInterval) {
        this.backgroundSyncMinimumTimeInterval = backgroundSyncMinimumTimeInterval;
    }

    /**
     * @param backgroundSyncMinimumTimeIntervalAfterSyncFailed The backgroundSyncMinimumTimeIntervalAfterSyncFailed
     */
    public void setBackgroundSyncMinimumTimeIntervalAfterSyncFailed(float backgroundSyncMinimumTimeIntervalAfterSyncFailed) {
        this.backgroundSyncMinimumTimeIntervalAfterSyncFailed = backgroundSyncMinimumTimeIntervalAfterSyncFailed;
    }

    @Override
    public String toString() {
        return PrometheusUtils.gson.toJson(this);
    }

}
