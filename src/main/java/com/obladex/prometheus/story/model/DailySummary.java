/*
 * Holds one day's totals for activity, sleep and weight together with the goals in effect. The
 * fields are mapped both to JSON keys through Gson annotations and to columns of the daily_summary
 * table through ORMLite. Every field is a plain value with a getter and setter; nothing here
 * computes or checks them, so keeping related fields consistent is up to callers.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "daily_summary")
public class DailySummary extends Requestable {

    /**
     * Kept as text; the class neither parses the date nor checks its format.
     */
    @Expose
    @SerializedName("date")
    @DatabaseField
    private String date;
    /**
     * Whole-number counts, while calories, weight and distance below are doubles.
     */
    @Expose
    @SerializedName("steps")
    @DatabaseField
    private int steps;
    @Expose
    @SerializedName("points")
    @DatabaseField
    private int points;
    @Expose
    @SerializedName("calories")
    @DatabaseField
    private double calories;
    @Expose
    @SerializedName("weight")
    @DatabaseField
    private double weight;
    @Expose
    @SerializedName("distance")
    @DatabaseField
    private double distance;
    /**
     * Keys missing from the JSON leave booleans false and numbers zero, since Gson does not touch
     * fields it finds no value for.
     */
    @Expose
    @SerializedName("is_losing_weight")
    @DatabaseField
    private boolean isLosingWeight;
    /**
     * Goals sit on each day's row, so two summaries may hold different goal values.
     */
    @Expose
    @SerializedName("weight_goal")
    @DatabaseField
    private double weightGoal;
    @Expose
    @SerializedName("sleep_goal")
    @DatabaseField
    private int sleepGoal;
    @Expose
    @SerializedName("activity_goal")
    @DatabaseField
    private int activityGoal;
    /**
     * The total and its three parts are set independently; nothing here keeps light, deep and
     * awake durations summing to sleepDuration.
     */
    @Expose
    @SerializedName("sleep_duration")
    @DatabaseField
    private int sleepDuration;
    @Expose
    @SerializedName("light_sleep_duration")
    @DatabaseField
    private int lightSleepDuration;
    @Expose
    @SerializedName("deep_sleep_duration")
    @DatabaseField
    private int deepSleepDuration;
    @Expose
    @SerializedName("awake_duration")
    @DatabaseField
    private int awakeDuration;
    @Expose
    @DatabaseField
    private boolean isUpdate;

    public int getActivityGoal() {
        return activityGoal;
    }

    public int getAwakeDuration() {
        return awakeDuration;
    }

    public double getCalories() {
        return calories;
    }

    public String getDate() {
        return date;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public double getDistance() {
        return distance;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public int getPoints() {
        return points;
    }

    public int getSleepDuration() {
        return sleepDuration;
    }

    public int getSleepGoal() {
        return sleepGoal;
    }

    public int getSteps() {
        return steps;
    }

    public double getWeight() {
        return weight;
    }

    public double getWeightGoal() {
        return weightGoal;
    }

    /**
     * Gson reads and writes the field directly, so this accessor's name has no effect on the
     * is_losing_weight key.
     */
    public boolean isLosingWeight() {
        return isLosingWeight;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setActivityGoal(int activityGoal) {
        this.activityGoal = activityGoal;
    }

    public void setAwakeDuration(int awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeepSleepDuration(int duration) {
        this.deepSleepDuration = duration;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Despite its parameter name, this sets the light-sleep field, not sleepDuration.
     */
    public void setLightSleepDuration(int sleepDuration) {
        this.lightSleepDuration = sleepDuration;
    }

    public void setLosingWeight(boolean isLosingWeight) {
        this.isLosingWeight = isLosingWeight;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setSleepDuration(int sleepDuration) {
        this.sleepDuration = sleepDuration;
    }

    public void setSleepGoal(int sleepGoal) {
        this.sleepGoal = sleepGoal;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setWeightGoal(double weightGoal) {
        this.weightGoal = weightGoal;
    }
}
