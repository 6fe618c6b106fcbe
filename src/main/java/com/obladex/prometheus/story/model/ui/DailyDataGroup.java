/*
 * Groups per-day lists of activity, food, graph, sleep, timeline and weight data with a list of
 * date strings, so they can travel as one object. Each list is set and read on its own. Nothing
 * here checks that the lists have equal lengths or that their entries line up with dates.
 */
package com.obladex.prometheus.story.model.ui;

import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.WeightDay;
import com.obladex.prometheus.story.model.FoodDay;

import java.util.List;

public class DailyDataGroup {

    private List<ActivityDay> activityDays;
    /**
     * No link to the other lists is enforced. Any pairing by index between dates and day entries
     * is left to the caller.
     */
    private List<String> dates;
    private List<FoodDay> foodDays;
    private List<GraphDay> graphDays;
    private List<SleepDay> sleepDays;
    private List<TimelineDay> timelineDays;
    private List<WeightDay> weightDays;
    
    public List<ActivityDay> getActivityDays() {
        return activityDays;
    }
    
    public List<String> getDates() {
        return dates;
    }
    
    public List<FoodDay> getFoodDays() {
        return foodDays;
    }
    
    public List<GraphDay> getGraphDays() {
        return graphDays;
    }

    public List<SleepDay> getSleepDays() {
        return sleepDays;
    }
    
    public List<TimelineDay> getTimelineDays() {
        return timelineDays;
    }
    
    public List<WeightDay> getWeightDays() {
        return weightDays;
    }
    
    /**
     * Each setter keeps the caller's list reference, so later changes to that list show through
     * the getters.
     */
    public void setActivityDays(List<ActivityDay> days) {
        this.activityDays = days;
    }
    
    public void setDates(List<String> dates) {
        this.dates = dates;
    }
    
    public void setFoodDays(List<FoodDay> foodDays) {
        this.foodDays = foodDays;
    }
    
    public void setGraphDays(List<GraphDay> graphDays) {
        this.graphDays = graphDays;
    }

    public void setSleepDays(List<SleepDay> days) {
        this.sleepDays = days;
    }
    
    public void setTimelineDays(List<TimelineDay> days) {
        this.timelineDays = days;
    }
    
    public void setWeightDays(List<WeightDay> days) {
        this.weightDays = days;
    }
}
