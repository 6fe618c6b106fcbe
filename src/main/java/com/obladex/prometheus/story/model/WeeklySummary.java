/*
 * Holds one week's aggregates as a row of weekly_summary: totals for steps, distance, calories and
 * points, average sleep and deep-sleep durations, and the average, highest and lowest weight. Gson
 * fills most fields from snake_case keys, ORMLite stores all of them through the Requestable base,
 * and the accessors only copy values.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "weekly_summary")
public class WeeklySummary extends Requestable {
    /**
     * The two sleep averages are ints, like steps and points, so the JSON must give whole numbers
     * for them, while weights, calories and distance may be fractional.
     */
    @Expose
    @SerializedName("avg_deep_sleep_duration")
    @DatabaseField
    private int avgDeepSleepDuration;
    @Expose
    @SerializedName("avg_sleep_duration")
    @DatabaseField
    private int avgSleepDuration;
    @Expose
    @SerializedName("avg_weight")
    @DatabaseField
    private double avgWeight;
    @Expose
    @SerializedName("highest_weight")
    @DatabaseField
    private double highestWeight;
    @Expose
    @SerializedName("lowest_weight")
    @DatabaseField
    private double lowestWeight;
    @Expose
    @SerializedName("total_calories")
    @DatabaseField
    private double totalCalories;
    @Expose
    @SerializedName("total_distance")
    @DatabaseField
    private double totalDistance;
    @Expose
    @SerializedName("total_points")
    @DatabaseField
    private int totalPoints;
    @Expose
    @SerializedName("total_steps")
    @DatabaseField
    private int totalSteps;
    @DatabaseField
    private String weekEnd;
    /**
     * weekStart arrives as a string from the week_start key; nothing here parses it or checks its
     * format.
     */
    @Expose
    @SerializedName("week_start")
    @DatabaseField
    private String weekStart;

    public WeeklySummary() {
    }

    public int getAvgDeepSleepDuration() {
        return avgDeepSleepDuration;
    }

    public int getAvgSleepDuration() {
        return avgSleepDuration;
    }

    public double getAvgWeight() {
        return avgWeight;
    }

    public double getHighestWeight() {
        return highestWeight;
    }

    public double getLowestWeight() {
        return lowestWeight;
    }

    public double getTotalCalories() {
        return totalCalories;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public String getWeekEnd() {
        return weekEnd;
    }

    public String getWeekStart() {
        return weekStart;
    }

    public void setAvgDeepSleepDuration(int avgDeepSleepDuration) {
        this.avgDeepSleepDuration = avgDeepSleepDuration;
    }

    public void setAvgSleepDuration(int avgSleepDuration) {
        this.avgSleepDuration = avgSleepDuration;
    }

    public void setAvgWeight(double avgWeight) {
        this.avgWeight = avgWeight;
    }

    public void setHighestWeight(double highestWeight) {
        this.highestWeight = highestWeight;
    }

    public void setLowestWeight(double lowestWeight) {
        this.lowestWeight = lowestWeight;
    }

    public void setTotalCalories(double totalCalories) {
        this.totalCalories = totalCalories;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    /**
     * Setting weekEnd here does not check it against weekStart.
     */
    public void setWeekEnd(String weekEnd) {
        this.weekEnd = weekEnd;
    }

    public void setWeekStart(String weekStart) {
        this.weekStart = weekStart;
    }

}
