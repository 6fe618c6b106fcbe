/*
 * Holds one day of weight data, stored in the weight_day table and mapped to JSON. The session
 * list has no column of its own. buildJson writes it into the sessionsJson column before storage.
 * buildObj parses that column back into the list after loading, so both calls must be made in that
 * order around each database write and read.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.story.model.WeightSession;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "weight_day")
public class WeightDay extends com.obladex.prometheus.story.model.Requestable {
    @Expose
    @SerializedName("date")
    @DatabaseField
    private String date;

    /**
     * Kept as a long here, while TimelineDay stores its offset as an int.
     */
    @Expose
    @SerializedName("timezone_offset")
    @DatabaseField
    private long timezoneOffset;

    @Expose
    @SerializedName("is_losing_weight")
    @DatabaseField
    private boolean isLosingWeight;

    @Expose
    @SerializedName("goal")
    @DatabaseField
    private double goal;

    /**
     * Exposed to JSON but not stored in the database; it reaches the table only through
     * sessionsJson.
     */
    @Expose
    @SerializedName("sessions")
    private List<WeightSession> sessions;

    @DatabaseField
    private String sessionsJson;


    /**
     * The session list starts empty, not null; sessionsJson stays null until buildJson runs.
     */
    public static WeightDay createEmptyInstance() {
        WeightDay weightDay = new WeightDay();
        weightDay.setSessions(new ArrayList<WeightSession>());
        return weightDay;
    }

    /**
     * A null list is stored as "", which buildObj turns back into an empty list, not null.
     */
    public void buildJson() {
        if (sessions != null) {
            sessionsJson = PrometheusUtils.gson.toJson(sessions);
        } else {
            sessionsJson = "";
        }
    }

    /**
     * A blank or null string gives a new empty list. Otherwise the TypeToken keeps the
     * WeightSession element type, so Gson builds WeightSession objects and not generic maps.
     */
    public void buildObj() {
        if (StringUtils.isNotBlank(sessionsJson)) {
            Type type = new TypeToken<ArrayList<WeightSession>>() {}.getType();
            sessions = PrometheusUtils.gson.fromJson(sessionsJson, type);
        } else {
            sessions = new ArrayList<WeightSession>();
        }
    }

    public String getDate() {
        return date;
    }

    public double getGoal() {
        return goal;
    }

    public List<WeightSession> getSessions() {
        return sessions;
    }

    public String getSessionsJson() {
        return sessionsJson;
    }

    public long getTimezoneOffset() {
        return timezoneOffset;
    }

    public boolean isLosingWeight() {
        return isLosingWeight;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGoal(double goal) {
        this.goal = goal;
    }

    public void setLosingWeight(boolean isLosingWeight) {
        this.isLosingWeight = isLosingWeight;
    }

    public void setSessions(List<WeightSession> sessions) {
        this.sessions = sessions;
    }

    public void setSessionsJson(String sessionsJson) {
        this.sessionsJson = sessionsJson;
    }

    public void setTimezoneOffset(long timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}
