/*
 * Holds a set of loaded values: activity graph data, activity, sleep and timezone timeline items,
 * food calorie data, sleep goal settings and sleep progress. Each field is filled through its
 * setter and read through its getter. The class has no constructor logic, so every getter returns
 * null until its setter is called.
 */
package com.obladex.prometheus.loadingmodules;

import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.ui.ActivityGraphData;
import com.obladex.prometheus.models.ui.FoodCaloriesData;

import java.util.List;

public class DetailData {
    private ActivityGraphData activityGraphData;
    private List<TimeLineItem> activityItems;
    private FoodCaloriesData foodCaloriesData;
    private GoalSettings sleepGoal;
    private List<TimeLineItem> sleepItems;
    /**
     * Boxed, so it stays null rather than zero until setSleepProgress is called.
     */
    private Integer sleepProgress;
    private List<TimeLineItem> timezoneItems;

    public ActivityGraphData getActivityGraphData() {
        return activityGraphData;
    }

    public List<TimeLineItem> getActivityItems() {
        return activityItems;
    }

    public FoodCaloriesData getFoodCaloriesData() {
        return foodCaloriesData;
    }

    public GoalSettings getSleepGoal() {
        return sleepGoal;
    }

    public List<TimeLineItem> getSleepItems() {
        return sleepItems;
    }

    public Integer getSleepProgress() {
        return sleepProgress;
    }

    public List<TimeLineItem> getTimezoneItems() {
        return timezoneItems;
    }

    public void setActivityGraphData(ActivityGraphData activityGraphData) {
        this.activityGraphData = activityGraphData;
    }

    public void setActivityItems(List<TimeLineItem> activityItems) {
        this.activityItems = activityItems;
    }

    public void setFoodCaloriesData(FoodCaloriesData foodCaloriesData) {
        this.foodCaloriesData = foodCaloriesData;
    }

    public void setSleepGoal(GoalSettings sleepGoal) {
        this.sleepGoal = sleepGoal;
    }

    public void setSleepItems(List<TimeLineItem> sleepItems) {
        this.sleepItems = sleepItems;
    }

    public void setSleepProgress(Integer sleepProgress) {
        this.sleepProgress = sleepProgress;
    }

    public void setTimezoneItems(List<TimeLineItem> timezoneItems) {
        this.timezoneItems = timezoneItems;
    }


}
