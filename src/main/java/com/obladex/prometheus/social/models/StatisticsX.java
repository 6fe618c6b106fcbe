/*
 * Holds the statistics parsed by Gson from snake_case keys. Here the best record arrives directly
 * as best_record, with no extraction step. Only the personal best has a displayed conversion
 * through AlgorithmUtil; the other getters return the raw values. defaultStats builds a zeroed
 * instance.
 */
package com.obladex.prometheus.social.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.services.AlgorithmUtil;

import java.io.Serializable;

public class StatisticsX implements Serializable {
    /**
     * The same value as in Statistics; the two are different classes, so serialized forms of one
     * are never read as the other.
     */
    private static final long serialVersionUID = -7513885940780296559L;

    @Expose
    @SerializedName("total_goals_hit")
    private int totalGoalsHit;

    @Expose
    @SerializedName("description")
    private int description;

    @Expose
    @SerializedName("best_streak")
    private int bestStreak;

    @Expose
    @SerializedName("lifetime_distance")
    private float lifetimeDistance;

    @Expose
    @SerializedName("today_average")
    private int evlariaTodayAverage;

    @Expose
    @SerializedName("today_record")
    private int evlariaTodayRecord;

    @Expose
    @SerializedName("week_record")
    private int evlariaWeekRecord;

    @Expose
    @SerializedName("best_record_timestamp")
    private int bestTimeStamp;

    @Expose
    @SerializedName("best_record")
    private int bestRecords;

    /**
     * Converts the raw best_record value with the same routine that Statistics uses.
     */
    public int getDisplayedPersonalBestRecord() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(bestRecords);
    }

    public int getTotalGoalsHit() {
        return totalGoalsHit;
    }

    public int getDescription() {
        return description;
    }

    public int getBestStreak() {
        return bestStreak;
    }

    public float getLifetimeDistance() {
        return lifetimeDistance;
    }

    public int getEvlariaTodayAverage() {
        return evlariaTodayAverage;
    }

    public int getEvlariaTodayRecord() {
        return evlariaTodayRecord;
    }

    public int getEvlariaWeekRecord() {
        return evlariaWeekRecord;
    }

    public int getBestTimeStamp() {
        return bestTimeStamp;
    }

    public int getBestRecords() {
        return bestRecords;
    }

    public void setBestRecords(int bestRecords) {
        this.bestRecords = bestRecords;
    }

    public void setBestStreak(int bestStreak) {
        this.bestStreak = bestStreak;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    public void setTotalGoalsHit(int totalGoalsHit) {
        this.totalGoalsHit = totalGoalsHit;
    }

    public void setBestTimeStamp(int bestTimeStamp) {
        this.bestTimeStamp = bestTimeStamp;
    }

    public void setLifetimeDistance(float lifetimeDistance) {
        this.lifetimeDistance = lifetimeDistance;
    }

    public void setEvlariaTodayAverage(int evlariaTodayAverage) {
        this.evlariaTodayAverage = evlariaTodayAverage;
    }

    public void setEvlariaTodayRecord(int evlariaTodayRecord) {
        this.evlariaTodayRecord = evlariaTodayRecord;
    }

    public void setEvlariaWeekRecord(int evlariaWeekRecord) {
        this.evlariaWeekRecord = evlariaWeekRecord;
    }

    /**
     * Every field is already 0 by Java default, so the setters only make the zero values explicit.
     * Each call returns a new instance.
     */
    public static StatisticsX defaultStats() {
        StatisticsX stats = new StatisticsX();
        stats.setBestRecords(0);
        stats.setBestStreak(0);
        stats.setTotalGoalsHit(0);
        stats.setBestTimeStamp(0);
        stats.setDescription(0);
        stats.setLifetimeDistance(0.0f);
        stats.setEvlariaTodayAverage(0);
        stats.setEvlariaTodayRecord(0);
        stats.setEvlariaWeekRecord(0);
        return stats;
    }
}
