/*
 * Totals a list of activities as a Runnable: run() adds up each activity's duration, points and
 * bipedal count into one ProgressData and adds up a distance in feet computed from the current
 * profile's height and the distance factors stored in preferences. Callers build it with the list,
 * run it, then read getProgressData() and getDistanceInFeetInAll(); both hold totals only after
 * run() has finished.
 */
package com.obladex.prometheus.asynctasks;

import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.ProgressData;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.utils.FactorManager;

import java.util.List;

public class DeltaGoalCalculationRunnable implements Runnable {

    private ProgressData progressData = new ProgressData();
    private List<Activity> activities;
    private ProfileService profileService;
    
    private double distanceInFeetInAll;
    
    public double getDistanceInFeetInAll() {
        return distanceInFeetInAll;
    }

    public ProgressData getProgressData() {
        return progressData;
    }
    
    public DeltaGoalCalculationRunnable(List<Activity> activities) {
        this.activities = activities;
        profileService = ProfileService.getInstance();
        progressData = new ProgressData();
    }
    
    @Override
    public void run() {
        int seconds = 0;
        int points = 0;
        int steps = 0;
        // The distance is reset here and the three totals are written with setters at the end, so
        // a second run() replaces earlier results rather than adding to them.
        distanceInFeetInAll = 0;
        
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            // Each duration is cast to int before it is summed, e.g. start 100 and end 160 add 60.
            seconds += (int) (activity.getEndTime() - activity.getStartTime());
            points += (int) activity.getPoint();
            steps += activity.getBipedalCount();
            // Height and factors are read again on every iteration, so each activity uses the
            // values current at that moment.
            distanceInFeetInAll += AlgorithmUtil.calculateDistanceInFeetFromActivity(
                    activity, 
                    profileService.getCurrentProfile().getHeight(), 
                    FactorManager.readDistanceFactorsFromPreferences());
        }
        
        progressData.setSeconds(seconds);
        progressData.setPoints(points);
        progressData.setSteps(steps);
    }
}
