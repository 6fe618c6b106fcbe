/*
 * Static helpers that turn a stored goal into values for display. Points are scaled down by 2.5
 * and floored, and calories are worked out and cached on the goal when missing. Distance and steps
 * are read from its progress data, falling back to zero, and a graph of points per 2020-second
 * bucket is built from activities. Two checks tell whether a goal or an activity day belongs to
 * today.
 */
package com.obladex.prometheus.services;

import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.ProgressData;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GoalUtil {

    private static final BigDecimal ZERO = new BigDecimal(0);

    /**
     * Divides by 2.5 and rounds down to a whole number: 7.4 gives 2.96, then 2.0. Negative input
     * rounds away from zero, so -1 gives -1.0.
     */
    private static double convertRealPointToDisplayPoint(float realPoint) {
        return (int) Math.floor(realPoint / 2.5);
    }

    private static GraphItem createGraphItem(final long timestamp, final float realPoint) {
        GraphItem graphItem = new GraphItem();
        graphItem.setTimestamp(timestamp);
        // The bucket's point sum divided by its length of 2020 seconds, giving points per second.
        graphItem.setAverageValue(realPoint / 2020.0f);
        return graphItem;
    }

    /**
     * Activities must be non-empty and ordered by ascending start time, because the first and last
     * elements are taken as the earliest and latest and the inner loop stops at the first activity
     * past the bucket. Buckets before the first activity get zero items, and buckets starting
     * after the last activity's start are dropped. Example: a goal starting at 0 with its first
     * activity at 5000 gives zero items at 0 and 2020, then sums the activities in [4040, 6060).
     */
    public static List<GraphItem> createGraphItemOfGoal(final Goal goal, final List<Activity> activities) {

        List<GraphItem> graphItems = new ArrayList<GraphItem>();

        long startTime = goal.getStartTime();

        // Length of one graph bucket in seconds
        final long granularity = 2020L;

        for (long nextStartTime = startTime; nextStartTime <= goal.getEndTime(); nextStartTime += granularity) {
            long nextEndTime = nextStartTime + granularity;

            if (activities.get(0).getStartTime() > (nextEndTime)) {
                graphItems.add(createGraphItem(nextStartTime, 0));
                continue;
            }

            if (nextStartTime > (activities.get(activities.size() - 1).getStartTime())) {
                break;
            }

            float sumPoint = 0;
            for (Activity activity : activities) {
                if (activity.getStartTime() >= nextStartTime
                        && activity.getStartTime() < (nextEndTime)) {
                    sumPoint += activity.getPoint();
                } else if (activity.getStartTime() >= (nextEndTime)) {
                    break;
                }
            }

            graphItems.add(createGraphItem(nextStartTime, sumPoint));
        }

        return graphItems;
    }

    public static int getCalories(Goal goal) {
        BigDecimal bigDecimalCalorie = goal.getCalories();

        // Calories are computed only when the goal has none, and the result is stored on the goal
        // so later calls reuse it.
        if (bigDecimalCalorie == null) {
            BigDecimal fullBmrCalorie = AlgorithmUtil
                    .recalculateFullBmrCalorieIfMissing(goal
                            , ProfileService.getInstance().getCurrentProfile());
            goal.setFullBmrCalorie(fullBmrCalorie);
            CalorieFactor calorieFactor = FactorManager.readCalorieFactorsFromPreferences();

            double durationInHours;
            // For the goal covering the current time, the duration runs from its start to now
            // instead of its full length.
            if (GoalUtil.isTodayGoal(goal)) {
                long curTime = Calendar.getInstance().getTimeInMillis();
                durationInHours = UnitConverter.convertSecondToHour(curTime / 1000 - goal.getStartTime());
            } else {
                durationInHours = goal.getDurationInHours();
            }

            bigDecimalCalorie = AlgorithmUtil.calculateCalorie(goal.getPoints(), fullBmrCalorie
                    , ProfileService.getInstance().getCurrentProfile().getWeightInKilogram()
                    , durationInHours
                    , calorieFactor);
            goal.setCalorie(bigDecimalCalorie);
        }
        // Truncated toward zero, so 123.9 shows as 123.
        return bigDecimalCalorie.setScale(0, RoundingMode.DOWN).intValue();
    }

    public static double getCurrentPoints(Goal goal) {
        return convertRealPointToDisplayPoint(goal.getPoints());
    }

    public static float getDistanceInMiles(Goal goal) {
        BigDecimal bigDecimalDistance;

        ProgressData progressData = goal.getProgressData();
        bigDecimalDistance = (null == progressData) ? ZERO : progressData.getDistanceMiles();
        if (null == bigDecimalDistance) {
            bigDecimalDistance = ZERO;
        }

        // Missing progress data or distance counts as 0. The value is rounded half up to one
        // decimal, so 2.35 becomes 2.4.
        return bigDecimalDistance.setScale(1, RoundingMode.HALF_UP).floatValue();
    }

    public static double getGoalPoints(Goal goal) {
        return convertRealPointToDisplayPoint(goal.getGoalValue());
    }

    public static int getSteps(Goal goal) {
        ProgressData progressData = goal.getProgressData();
        return null == progressData ? 0 : progressData.getSteps();
    }

    public static boolean isTodayActivity(ActivityDay activityDay) {
        if (activityDay == null) return false;
        // Compares the formatted current date with the day's stored date string.
        return DateUtil.dateFormat(Calendar.getInstance()).equals(activityDay.getDate());
    }

    public static boolean isTodayGoal(final Goal goal) {
        if (goal != null) {
            long currentTimeStamp = DateUtil.getCurrentTimeInSeconds();
            // Both ends are inclusive, so a goal ending exactly now still counts as today's.
            if (goal.getStartTime() <= currentTimeStamp
                    && goal.getEndTime() >= currentTimeStamp) {
                return true;
            }
        }

        return false;
    }

}
