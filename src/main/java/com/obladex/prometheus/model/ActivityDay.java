/*
 * Holds one day of activity totals both as an ORMLite row in activity_day and as a Gson object,
 * with its sessions kept two ways. localSessions is the foreign collection ORMLite fills from
 * activity_session rows whose activity_day_id points at this day, while sessions is the list read
 * from and written to JSON. buildObj bridges the two after a database load: it copies the stored
 * rows into sessions and rebuilds each one's type changes. createEmptyInstance gives a day with an
 * empty, non-null session list, so callers can add to it without a null check.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.common.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "activity_day")
public class ActivityDay extends com.obladex.prometheus.story.model.Requestable {

    @DatabaseField
    @Expose
    @SerializedName("full_bmr_calories")
    private double fullBmrCalories;

    @DatabaseField
    @Expose
    @SerializedName("distance")
    private double distance;

    @DatabaseField
    @Expose
    @SerializedName("goal")
    private int goal;

    @DatabaseField
    @Expose
    @SerializedName("duration")
    private int duration;

    @DatabaseField
    @Expose
    @SerializedName("timezone_offset")
    private int timezoneOffset;

    @DatabaseField
    @Expose
    @SerializedName("default_triple_tap")
    private int defaultTripleTap;

    @DatabaseField
    @Expose
    @SerializedName("points")
    private int points;

    /**
     * Not exposed to JSON; ORMLite populates it by matching ActivitySession.activityDay, stored in
     * the activity_day_id column, against this day's id.
     */
    @ForeignCollectionField
    private ForeignCollection<ActivitySession> localSessions;

    /**
     * No column backs this list, so a day read from the database has it null until buildObj runs.
     */
    @Expose
    @SerializedName("sessions")
    private List<ActivitySession> sessions;

    @DatabaseField
    @Expose
    @SerializedName("calories")
    private double calories;

    @DatabaseField
    @Expose
    @SerializedName("date")
    private String date;

    @DatabaseField
    @Expose
    @SerializedName("steps")
    private int steps;

    /**
     * Neither a column nor exposed to JSON, so it stays 0 on every loaded or parsed day until
     * setHitGoalTimestamp is called.
     */
    private long hitGoalTimestamp = 0;

    /**
     * Stored in the local table but not marked for JSON, so it is neither sent nor read from a
     * response.
     */
    @DatabaseField
    private boolean isUpdate;

    public static ActivityDay createEmptyInstance() {
        ActivityDay day = new ActivityDay();
        day.setSessions(new ArrayList<ActivitySession>());
        return day;
    }

    public void buildObj() {
        // Runs only while the list is still null, so a day parsed from JSON keeps its own
        // sessions, and a second call does not add the stored rows again.
        if (localSessions != null && sessions == null){
            sessions = new ArrayList<ActivitySession>();
            for (ActivitySession session : localSessions){
                // Each stored session keeps its type changes only as JSON text, so its list is
                // rebuilt here before the session is handed out through getSessions.
                session.buildObj();
                sessions.add(session);
            }
        }
    }

    public double getCalories() {
        return calories;
    }

    public String getDate() {
        return date;
    }

    public int getDefaultTripleTap() {
        return defaultTripleTap;
    }

    public double getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Derived on each call from the stored duration; nothing keeps the converted value.
     */
    public double getDurationInHours() {
        return UnitConverter.convertSecondToHour(duration);
    }

    public double getFullBmrCalories() {
        return fullBmrCalories;
    }

    public int getGoal() {
        return goal;
    }

    public long getHitGoalTimestamp() {
        return hitGoalTimestamp;
    }

    @Override
    public int getId() {
        return id;
    }

    public ForeignCollection<ActivitySession> getLocalSessions() {
        return localSessions;
    }

    public int getPoints() {
        return points;
    }

    public List<ActivitySession> getSessions() {
        return sessions;
    }

    public int getSteps() {
        return steps;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDefaultTripleTap(int defaultTripleTap) {
        this.defaultTripleTap = defaultTripleTap;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFullBmrCalories(double fullBmrCalories) {
        this.fullBmrCalories = fullBmrCalories;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public void setHitGoalTimestamp(long hitGoalTimestamp) {
        this.hitGoalTimestamp = hitGoalTimestamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setSessions(List<ActivitySession> sessions) {
        this.sessions = sessions;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }
}
