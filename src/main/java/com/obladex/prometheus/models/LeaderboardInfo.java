/*
 * Holds the leaderboard entries for today and yesterday, read from the JSON keys "today" and
 * "yesterday".
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardInfo {

    @Expose
    @SerializedName("today")
    private ArrayList<LeaderboardItem> todayUsers;

    @Expose
    @SerializedName("yesterday")
    private ArrayList<LeaderboardItem> yesterdayUsers;


    /**
     * defaultStats and newInstance build the same object, with both lists empty rather than null.
     * An instance parsed by Gson can still have a null list when its key is missing from the JSON.
     */
    public static LeaderboardInfo defaultStats() {
        LeaderboardInfo stats = new LeaderboardInfo();
        stats.setTodayUsers(new ArrayList<LeaderboardItem>());
        stats.setYesterdayUsers(new ArrayList<LeaderboardItem>());
        return stats;
    }

    public static LeaderboardInfo newInstance() {
        LeaderboardInfo stats = new LeaderboardInfo();
        stats.setTodayUsers(new ArrayList<LeaderboardItem>());
        stats.setYesterdayUsers(new ArrayList<LeaderboardItem>());
        return stats;
    }


    /**
     * The getter returns ArrayList here, while getYesterdayUsers returns List.
     */
    public ArrayList<LeaderboardItem> getTodayUsers() {
        return todayUsers;
    }

    public List<LeaderboardItem> getYesterdayUsers() {
        return yesterdayUsers;
    }

    public void setTodayUsers(ArrayList<LeaderboardItem> todayUsers) {
        this.todayUsers = todayUsers;
    }

    public void setYesterdayUsers(ArrayList<LeaderboardItem> yesterdayUsers) {
        this.yesterdayUsers = yesterdayUsers;
    }

}
