/*
 * Holds a profile's activity statistics, parsed by Gson from camelCase keys, with point values
 * kept in raw form. The getDisplayed methods convert them through AlgorithmUtil. The personal best
 * arrives nested inside personalRecords, so buildPersonalBestRecord must run before getBestRecords
 * or getDisplayedPersonalBestRecord reports it. The class is Serializable, which lets
 * SocialProfile store it in a single column.
 */
package com.obladex.prometheus.social.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.StringMap;
import com.obladex.prometheus.services.AlgorithmUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Statistics implements Serializable{
	private static final long serialVersionUID = -7513885940780296559L;

    @Expose
    @SerializedName("totalGoalsHit")
    private int totalGoalsHit;

    @Expose
    @SerializedName("description")
    private int description;

    @Expose
    @SerializedName("bestStreak")
    private int bestStreak;

    /**
     * Reads bestRecords, which stays 0 until buildPersonalBestRecord has extracted it.
     */
    public int getDisplayedPersonalBestRecord() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(bestRecords);
    }

    public int getDisplayedTodayAverage() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(todayAverage);
    }

    public int getDisplayedTodayRecord() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(todayRecord);
    }

    public int getDisplayedWeekRecord() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(weekRecord);
    }

    public int getDisplayedYesterdayAverage() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(yesterdayAverage);
    }

    public int getDisplayedYesterdayRecord() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(yesterdayRecord);
    }

    @Expose
    @SerializedName("todayRecord")
    private int todayRecord;

    @Expose
    @SerializedName("yesterdayRecord")
    private int yesterdayRecord;

    @Expose
    @SerializedName("weekRecord")
    private int weekRecord;

    @Expose
    @SerializedName("todayAverage")
    private int todayAverage;

    @Expose
    @SerializedName("yesterdayAverage")
    private int yesterdayAverage;

    /**
     * The raw nested map from JSON. It holds its data only until buildPersonalBestRecord clears
     * it.
     */
    @Expose
    @SerializedName("personalRecords")
    private Map<String, Object> personalRecords;

    /**
     * Has no JSON annotations; it is filled only by buildPersonalBestRecord or setBestRecords.
     */
    private int bestRecords;

    /**
     * Accepts the value in three shapes: a LinkedHashMap or Gson StringMap with a numeric "point"
     * entry, or a bare Double. For example, {"point": 1234.0} gives 1234 and 87.9 gives 87, since
     * intValue truncates. A map without "point" throws NullPointerException, and any other type
     * leaves bestRecords unchanged.
     */
    public void buildPersonalBestRecord() {
        if (personalRecords != null) {
            Object value = personalRecords.get("personalBestRecordsInPoint");
            if (value != null) {
                if (value instanceof LinkedHashMap) {
                    bestRecords = ((LinkedHashMap<String, Number>) value).get("point").intValue();
                } else if (value instanceof StringMap) {
                    bestRecords = ((StringMap<Number>) value).get("point").intValue();
                } else if (value instanceof Double) {
                    bestRecords = ((Double) value).intValue();
                }
            }
            // Cleared even when nothing was extracted, so a second call does nothing and
            // getPersonalRecords then returns null.
            personalRecords = null;
        }
    }

    public Map<String, Object> getPersonalRecords() {
        return personalRecords;
    }

    public int getBestRecords() {
        return bestRecords;
    }

    public int getBestStreak() {
        return bestStreak;
    }

    public int getDescription() {
        return description;
    }

    public int getTodayAverage() {
        return todayAverage;
    }

    public int getTodayRecord() {
        return todayRecord;
    }

    public int getTotalGoalsHit() {
        return totalGoalsHit;
    }

    public int getWeekRecord() {
        return weekRecord;
    }

    public int getYesterdayAverage() {
        return yesterdayAverage;
    }

    public int getYesterdayRecord() {
        return yesterdayRecord;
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

    public void setPersonalRecords(Map<String, Object> personalRecords) {
        this.personalRecords = personalRecords;
    }

    public void setTodayAverage(int todayAverage) {
        this.todayAverage = todayAverage;
    }

    public void setTodayRecord(int todayRecord) {
        this.todayRecord = todayRecord;
    }

    public void setTotalGoalsHit(int totalGoalsHit) {
        this.totalGoalsHit = totalGoalsHit;
    }

    public void setWeekRecord(int weekRecord) {
        this.weekRecord = weekRecord;
    }

    public void setYesterdayAverage(int yesterdayAverage) {
        this.yesterdayAverage = yesterdayAverage;
    }

    public void setYesterdayRecord(int yesterdayRecord) {
        this.yesterdayRecord = yesterdayRecord;
    }

}
