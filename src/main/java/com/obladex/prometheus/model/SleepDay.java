/*
 * Holds one day of sleep totals both as an ORMLite row in sleep_day and as a JSON object, with its
 * sessions kept as the foreign collection localSessions and as the JSON list sessions. buildObj
 * fills the list from stored rows after a database load and calls each SleepSession's buildObj on
 * the way. It leaves alone a list that JSON parsing has already set. createEmptyInstance returns a
 * day whose session list is empty rather than null.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "sleep_day")
public class SleepDay extends com.obladex.prometheus.story.model.Requestable {

    @DatabaseField
    @Expose
    @SerializedName("date")
    private String date;

    @DatabaseField
    @Expose
    @SerializedName("goal")
    private int goal;

    @DatabaseField
    @Expose
    @SerializedName("sleep_duration")
    private int sleepDuration;

    @DatabaseField
    @Expose
    @SerializedName("timezone_offset")
    private int timezoneOffset;

    @DatabaseField
    @Expose
    @SerializedName("autosleep_state")
    private boolean autosleepState;

    @DatabaseField
    @Expose
    @SerializedName("light_sleep_duration")
    private int lightSleepDuration;

    @DatabaseField
    @Expose
    @SerializedName("deep_sleep_duration")
    private int deepSleepDuration;

    @DatabaseField
    @Expose
    @SerializedName("awake_duration")
    private int awakeDuration;

    /**
     * Filled by ORMLite from the session table and not exposed to JSON.
     */
    @ForeignCollectionField
    private ForeignCollection<SleepSession> localSessions;

    /**
     * Has no column, so a day loaded from the database has it null until buildObj runs.
     */
    @Expose
    @SerializedName("sessions")
    private List<SleepSession> sessions;

    public SleepDay() {
    }

    public static SleepDay createEmptyInstance() {
        SleepDay day = new SleepDay();
        day.setSessions(new ArrayList<SleepSession>());
        return day;
    }

    public void buildObj() {
        // Both checks matter: without localSessions there is nothing to copy, and a non-null list
        // came from JSON or an earlier call, so it is kept rather than rebuilt.
        if (localSessions != null && sessions == null){
            sessions = new ArrayList<SleepSession>();
            for (SleepSession session : localSessions){
                // Each session's own buildObj runs before the session joins the list.
                session.buildObj();
                sessions.add(session);
            }
        }
    }

    public int getAwakeDuration() {
        return awakeDuration;
    }

    public String getDate() {
        return date;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public int getGoal() {
        return goal;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public ForeignCollection<SleepSession> getLocalSessions() {
        return localSessions;
    }

    public List<SleepSession> getSessions() {
        return sessions;
    }

    public int getSleepDuration() {
        return sleepDuration;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public boolean isAutosleepState() {
        return autosleepState;
    }

    public void setAutosleepState(boolean autosleepState) {
        this.autosleepState = autosleepState;
    }

    public void setAwakeDuration(int awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public void setSessions(List<SleepSession> sessions) {
        this.sessions = sessions;
    }

    public void setSleepDuration(int sleepDuration) {
        this.sleepDuration = sleepDuration;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}
