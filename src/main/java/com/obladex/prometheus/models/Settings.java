/*
 * Stores the user's goals and preferences as an ORMLite row in the settings table and as Gson JSON
 * under snake_case keys. currentSettings returns the latest stored row through QueryManagerX, or
 * builds and saves defaults from defaultSettings when none exists. defaultSettingsMap gives the
 * same defaults as a key-value map, and the copy constructor duplicates an existing instance.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "settings")
public class Settings extends com.obladex.prometheus.story.model.Requestable {

	@SerializedName("activity_goal")
    @Expose
    @DatabaseField
    private int activityGoal;
    
	@SerializedName("sleep_goal")
    @Expose
    @DatabaseField
    private int sleepGoal;
    
	@SerializedName("autosleep_state")
    @Expose
    @DatabaseField
    private boolean autoSleepState;
    
	/**
	 * defaultSettings and defaultSettingsMap never set this, so defaults carry 0 here.
	 */
	@SerializedName("timestamp")
    @Expose
    @DatabaseField
    private long timestamp;
    
	@SerializedName("timezone_offset")
    @Expose
    @DatabaseField
    private int timezoneOffset;
    
	@SerializedName("default_triple_tap")
    @Expose
    @DatabaseField
    private int defaultTripleTap;
    
	@SerializedName("weight_goal")
    @Expose
    @DatabaseField
    private double weightGoal;
    
	@SerializedName("is_losing_weight")
    @Expose
    @DatabaseField
    private boolean isLosingWeight;
    
    public Settings() {
    	// default constructor
	}
    
    /**
     * Copies only the eight fields declared in this class, reading them through the source's
     * getters; inherited fields are not copied, and a null source throws NullPointerException.
     */
    public Settings(Settings settings) {
        this.activityGoal = settings.getActivityGoal();
        this.autoSleepState = settings.isAutoSleepState();
        this.defaultTripleTap = settings.getDefaultTripleTap();
        this.isLosingWeight = settings.isLosingWeight();
        this.sleepGoal = settings.getSleepGoal();
        this.timestamp = settings.getTimestamp();
        this.timezoneOffset = settings.getTimezoneOffset();
        this.weightGoal = settings.getWeightGoal();
    }

    /**
     * Falls back only on null: the default instance is passed to save before it is returned, so
     * the caller always receives a non-null object.
     */
    public static Settings currentSettings() {
        Settings settings = QueryManagerX.getInstance().getLastSettings();
        if (settings == null){
            // make and save default
            settings = Settings.defaultSettings();
            QueryManagerX.getInstance().save(settings);
        }

        return settings;
    }

    /**
     * The activity goal comes from GoalLevel for level 2, and the timezone offset comes from
     * PrometheusUtils.CURRENT_TIMEZONE_OFFSET at call time; the other values are literals.
     * defaultSettingsMap repeats the same values, so a change here belongs there too.
     */
    public static Settings defaultSettings(){
        Settings settings = new Settings();
        settings.setActivityGoal(GoalLevel.getGoalValueForLevel(2));
        settings.setSleepGoal(28800);
        settings.setAutoSleepState(true);
        settings.setTimezoneOffset(PrometheusUtils.CURRENT_TIMEZONE_OFFSET);
        settings.setDefaultTripleTap(0);
        settings.setWeightGoal(140);
        settings.setLosingWeight(true);

        return settings;
    }

    public static Map<String, Object> defaultSettingsMap() {
    	Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("activity_goal", GoalLevel.getGoalValueForLevel(2));
        settings.put("sleep_goal", 28800);
        settings.put("autosleep_state", true);
        settings.put("timezone_offset", PrometheusUtils.CURRENT_TIMEZONE_OFFSET);
        settings.put("default_triple_tap", 0);
        settings.put("weight_goal", 140);
        settings.put("is_losing_weight", true);
        return settings;
    }

    public int getActivityGoal() {
        return activityGoal;
    }

    public int getDefaultTripleTap() {
        return defaultTripleTap;
    }

    public int getSleepGoal() {
        return sleepGoal;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public double getWeightGoal() {
        return weightGoal;
    }

    public boolean isAutoSleepState() {
        return autoSleepState;
    }

    public boolean isLosingWeight() {
        return isLosingWeight;
    }

    public void setActivityGoal(int activityGoal) {
        this.activityGoal = activityGoal;
    }

    public void setAutoSleepState(boolean autoSleepState) {
        this.autoSleepState = autoSleepState;
    }

    public void setDefaultTripleTap(int defaultTripleTap) {
        this.defaultTripleTap = defaultTripleTap;
    }

    public void setLosingWeight(boolean isLosingWeight) {
        this.isLosingWeight = isLosingWeight;
    }

    public void setSleepGoal(int sleepGoal) {
        this.sleepGoal = sleepGoal;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setWeightGoal(double weightGoal) {
        this.weightGoal = weightGoal;
    }
}
