/*
 * Holds one sleep goal progress record that serves as both a database row and a server payload.
 * Scalar fields map straight to columns, while the settings object is kept in memory and saved
 * through the settingsJson text column. buildJson must run before a save so the column matches
 * settings, and buildObj must run after a load to rebuild settings from it.
 * buildServerRequestModel produces a fresh instance that carries only the exposed values plus the
 * local id and update time.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.utils.PrometheusUtils;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "sleepgoalprogress")
public class SleepGoalProgress extends Requestable implements IServerRequestModel {
    private static final long serialVersionUID = -3448418157252898819L;

    @Expose
    @SerializedName("duration")
    @DatabaseField
    private int duration;
    @DatabaseField
    private long endTime;
    @Expose
    @SerializedName("others")
    private Object others;
    /**
     * Column for others; buildJson and buildObj neither read nor write it, so in this class it
     * changes only through its setter.
     */
    @DatabaseField
    private String othersJson;
    @Expose
    @SerializedName("progressValue")
    @DatabaseField
    private double progressValue;
    @Expose
    @SerializedName("settings")
    private GoalSettings settings;
    @DatabaseField
    private String settingsJson;
    @Expose
    @SerializedName("timestamp")
    @DatabaseField
    private long timestamp;

    /**
     * Serializes the settings into the JSON column stored in the database.
     */
    public void buildJson() {
        // A null settings writes an empty string rather than null. buildObj later treats that
        // string as blank and skips it, so the round trip gives back null settings.
        if (settings != null)
            settingsJson = PrometheusUtils.gson.toJson(settings);
        else
            settingsJson = "";
    }

    /**
     * Restores the settings object from its stored JSON form.
     */
    public void buildObj() {
        // Settings already in memory win over the column: after setSettings, a later buildObj
        // leaves them untouched even if settingsJson holds something different.
        if (settings == null && StringUtils.isNotBlank(settingsJson)) {
            settings = PrometheusUtils.gson.fromJson(settingsJson, GoalSettings.class);
        }
    }

    @Override
    public Object buildServerRequestModel() {
        // The copy shares the others and settings references with this object, and leaves the two
        // JSON columns and endTime at their defaults.
        SleepGoalProgress report = new SleepGoalProgress();
        report.localId = localId;
        report.updatedAt = updatedAt;
        report.setTimestamp(timestamp);
        report.setDuration(duration);
        report.setProgressValue(progressValue);
        report.setOthers(others);
        report.setSettings(settings);
        return report;
    }

    public int getDuration() {
        return duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public Object getOthers() {
        return others;
    }

    public String getOthersJson() {
        return othersJson;
    }

    public double getProgressValue() {
        return progressValue;
    }

    public GoalSettings getSettings() {
        return settings;
    }

    public String getSettingsJson() {
        return settingsJson;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setOthers(Object others) {
        this.others = others;
    }

    public void setOthersJson(String othersJson) {
        this.othersJson = othersJson;
    }

    public void setProgressValue(double progressValue) {
        this.progressValue = progressValue;
    }

    public void setSettings(GoalSettings settings) {
        this.settings = settings;
    }

    public void setSettingsJson(String settingsJson) {
        this.settingsJson = settingsJson;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
