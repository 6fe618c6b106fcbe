/*
 * Holds one month's aggregate figures as a row of the monthly_summary table: steps, distance,
 * calories, points, sleep durations and a weight range. Gson fills most fields from snake_case
 * keys, and ORMLite saves the row through the Requestable base. Getters and setters only copy
 * fields; nothing is computed or checked here, so averages and extremes arrive as given.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "monthly_summary")
public class MonthlySummary extends Requestable {
    @Expose
    @SerializedName("month_start")
    @DatabaseField
    private String monthStart;
    /**
     * The sleep durations are ints, like steps and points, while weights, distance and calories
     * are doubles, so Gson needs whole numbers in the JSON for those four int fields.
     */
    @Expose
    @SerializedName("avg_deep_sleep_duration")
    @DatabaseField
    private int avgDeepSleepDuration;
    @Expose
    @SerializedName("total_steps")
    @DatabaseField
    private int totalSteps;
    @Expose
    @SerializedName("highest_weight")
    @DatabaseField
    private double highestWeight;
    @DatabaseField
    private String monthEnd;
    @Expose
    @SerializedName("total_distance")
    @DatabaseField
    private double totalDistance;
    /**
     * No code here checks that lowestWeight is at most highestWeight, or that avgWeight lies
     * between them.
     */
    @Expose
    @SerializedName("lowest_weight")
    @DatabaseField
    private double lowestWeight;
    @Expose
    @SerializedName("total_calories")
    @DatabaseField
    private double totalCalories;
    @Expose
    @SerializedName("avg_weight")
    @DatabaseField
    private double avgWeight;
    @Expose
    @SerializedName("total_points")
    @DatabaseField
    private int totalPoints;
    @Expose
    @SerializedName("avg_sleep_duration")
    @DatabaseField
    private int avgSleepDuration;

    public MonthlySummary() {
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

    public String getMonthEnd() {
        return monthEnd;
    }

    public String getMonthStart() {
        return monthStart;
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

    /**
     * Callers set monthEnd here, because the JSON mapping above gives it no snake_case key.
     */
    public void setMonthEnd(String monthEnd) {
        this.monthEnd = monthEnd;
    }

    public void setMonthStart(String monthStart) {
        this.monthStart = monthStart;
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

}
