/*
 * Collects the inputs for a summary graph: a start day, day labels, goal values, one float array
 * per series of graph values, and per-day activity and sleep summaries.
 */
package com.obladex.prometheus.story.model.ui;

import java.io.Serializable;
import java.util.List;

public class SummaryGraphData implements Serializable {

    private static final long serialVersionUID = 2762034856690152307L;

    private String startDay;
    /**
     * No length relation between dayLabels, goals and the graphValues arrays is enforced here, so
     * readers must keep them consistent.
     */
    private String[] dayLabels;
    private double[] goals;
    private List<float[]> graphValues;

    private List<DailyActivityUIData> dailyActivityValues;

    private List<DailySleepUIData> dailySleepValues;

    public List<DailyActivityUIData> getDailyActivityValues() {
        return dailyActivityValues;
    }

    public List<DailySleepUIData> getDailySleepValues() {
        return dailySleepValues;
    }

    public String[] getDayLabels() {
        return dayLabels;
    }

    public double[] getGoals() {
        return goals;
    }

    public List<float[]> getGraphValues() {
        return graphValues;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setDailyActivityValues(List<DailyActivityUIData> dailyActivityValues) {
        this.dailyActivityValues = dailyActivityValues;
    }

    public void setDailySleepValues(List<DailySleepUIData> dailySleepValues) {
        this.dailySleepValues = dailySleepValues;
    }

    public void setDayLabels(String[] dayLabels) {
        this.dayLabels = dayLabels;
    }

    public void setGoals(double[] goals) {
        this.goals = goals;
    }

    /**
     * Setters keep the caller's arrays and lists by reference, so later edits show through the
     * getters.
     */
    public void setGraphValues(List<float[]> graphValues) {
        this.graphValues = graphValues;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

}
