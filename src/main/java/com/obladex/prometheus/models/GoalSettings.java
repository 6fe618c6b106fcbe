/*
 * Holds a goal's unit, value and applied-from time, plus one untyped extra, each read from and
 * written to JSON under its field name.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoalSettings implements Serializable {

	private static final long serialVersionUID = -5513684814003709508L;

	@Expose
    @SerializedName("appliedFrom")
    private long appliedFrom;

    @Expose
    @SerializedName("goalUnit")
    private String goalUnit;

    @Expose
    @SerializedName("goalValue")
    private float goalValue;

    /**
     * Declared as Object, so Gson fills it with whatever generic maps, lists or primitives the
     * JSON holds.
     */
    @Expose
    @SerializedName("others")
    private Object others;

    /**
     * Sets the unit to "mins" and the value to 480. appliedFrom stays 0 and others stays null.
     */
    public static GoalSettings defaultGoalSettings() {
        GoalSettings settings = new GoalSettings();
        settings.setGoalUnit("mins");
        settings.setGoalValue(480);

        return settings;
    }

    public long getAppliedFrom() {
        return appliedFrom;
    }

    public String getGoalUnit() {
        return goalUnit;
    }

    public float getGoalValue() {
        return goalValue;
    }

    public Object getOthers() {
        return others;
    }

    public void setAppliedFrom(long appliedFrom) {
        this.appliedFrom = appliedFrom;
    }

    public void setGoalUnit(String goalUnit) {
        this.goalUnit = goalUnit;
    }

    public void setGoalValue(float goalValue) {
        this.goalValue = goalValue;
    }

    public void setOthers(Object others) {
        this.others = others;
    }
}
