/*
 * Holds four integer statistics: average achieved points, recommended activity goal, average sleep
 * duration and recommended sleep goal. Gson maps them from snake_case JSON keys, and ORMLite
 * stores them in the gloabalstats table next to the Requestable fields. Instances come from the
 * no-argument constructor used by ORMLite, from the four-value constructor, or from defaultStats.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="gloabalstats")
public class GlobalStats extends Requestable {

    @Expose
    @SerializedName("avg_achieved_points")
    @DatabaseField
    private int avgAchievedPoints;
    
    @Expose
    @SerializedName("recommended_activity_goal")
    @DatabaseField
    private int recommendedActivityGoal;
    
    @Expose
    @SerializedName("avg_sleep_duration")
    @DatabaseField
    private int avgSleepDuration;
    
    @Expose
    @SerializedName("recommended_sleep_goal")
    @DatabaseField
    private int recommendedSleepGoal;
    
    public GlobalStats() {
        
    }
    
    /**
     * The arguments follow the field order: points, activity goal, sleep duration, sleep goal.
     */
    public GlobalStats(int avgAchievedPoints, int recommendedActivityGoal, int avgSleepDuration, int recommendedSleepGoal) {
        this.avgAchievedPoints = avgAchievedPoints;
        this.recommendedActivityGoal = recommendedActivityGoal;
        this.avgSleepDuration = avgSleepDuration;
        this.recommendedSleepGoal = recommendedSleepGoal;
    }

    /**
     * Fallback built without reading storage or the network. Each call returns a new object, so
     * changing one result does not affect defaults returned later.
     */
    public static GlobalStats defaultStats() {
        GlobalStats globalStats = new GlobalStats();
        globalStats.setAvgAchievedPoints(1750);
        globalStats.setRecommendedActivityGoal(2500);
        globalStats.setAvgSleepDuration(34702);
        globalStats.setRecommendedSleepGoal(28800);
        return globalStats;
    }

    public int getAvgAchievedPoints() {
        return avgAchievedPoints;
    }

    public int getAvgSleepDuration() {
        return avgSleepDuration;
    }

    public int getRecommendedActivityGoal() {
        return recommendedActivityGoal;
    }

    public int getRecommendedSleepGoal() {
        return recommendedSleepGoal;
    }

    public void setAvgAchievedPoints(int avgAchievedPoints) {
        this.avgAchievedPoints = avgAchievedPoints;
    }

    public void setAvgSleepDuration(int avgSleepDuration) {
        this.avgSleepDuration = avgSleepDuration;
    }

    public void setRecommendedActivityGoal(int recommendedActivityGoal) {
        this.recommendedActivityGoal = recommendedActivityGoal;
    }

    public void setRecommendedSleepGoal(int recommendedSleepGoal) {
        this.recommendedSleepGoal = recommendedSleepGoal;
    }

}
