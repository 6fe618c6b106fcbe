/*
 * Six static methods turn locally loaded goals, or weekly and monthly aggregates, into history
 * rows without sharing any state. Each returns a new list, which is empty for null input. Day rows
 * wrap the goal itself, while week and month rows take only a start time and one total, converted
 * to the row's units.
 */
package com.obladex.prometheus.utils.importdata;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.MonthlyAggregate;
import com.obladex.prometheus.models.WeeklyAggregate;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityDayInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityMonthInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityWeekInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepDayInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepMonthInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepWeekInfo;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.SleepCalculationManager;
import com.obladex.prometheus.services.SleepGoalService;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the history list, newest first. Goals come earliest first, so day rows are
 * built in reverse; aggregates already come newest first. Points are shown as display points and
 * sleep as minutes; aggregate dates are milliseconds and rows take seconds.
 */
public class HistoryDataImporter {

    /**
     * A null goal list gives an empty list. The graph of each day is left for the day dialog to
     * load.
     */
    public static List<HomeHistoryItemActivityDayInfo> importDailyActivityDataFromGoals(List<Goal> goals) {
        // Created before the null check so callers get an empty list, never null.
        List<HomeHistoryItemActivityDayInfo> infos = new ArrayList<HomeHistoryItemActivityDayInfo>();
        if (goals == null) {
            return infos;
        }
        // Indices run from last to first: goals [Mon, Tue, Wed] give rows [Wed, Tue, Mon].
        for (int i = goals.size() - 1; i >= 0; i--) {
            infos.add(new HomeHistoryItemActivityDayInfo(goals.get(i)));
        }
        return infos;
    }

    /**
     * Sleep sessions and the sleep goal of each day are read from the local database.
     */
    public static List<HomeHistoryItemSleepDayInfo> importDailySleepDataFromGoals(List<Goal> goals) {
        // Null input yields the new empty list before any database read.
        List<HomeHistoryItemSleepDayInfo> infos = new ArrayList<HomeHistoryItemSleepDayInfo>();
        if (goals == null) {
            return infos;
        }
        // Same reverse walk as the activity rows, so for the same goals both day lists line up row
        // for row.
        for (int i = goals.size() - 1; i >= 0; i--) {
            Goal goal = goals.get(i);
            // Sessions and settings are fetched once per goal inside the loop, so the work grows
            // with the number of goals.
            infos.add(new HomeHistoryItemSleepDayInfo(goal,
                    SleepCalculationManager.getDefault().buildSleepSessionsOfGoal(goal),
                    SleepGoalService.getDefault().getSleepGoalSettingsFromLocal(goal)));
        }
        return infos;
    }

    public static List<HomeHistoryItemActivityWeekInfo> importWeeklyActivityDataFromAggregates(List<WeeklyAggregate> aggregates) {
        List<HomeHistoryItemActivityWeekInfo> infos = new ArrayList<HomeHistoryItemActivityWeekInfo>();
        if (aggregates == null) {
            return infos;
        }
        // Input order is kept, with no reversal.
        for (WeeklyAggregate aggregate : aggregates) {
            // Milliseconds over 1000 give seconds, e.g. 604,800,000 becomes 604,800; total points
            // go through the display conversion.
            infos.add(new HomeHistoryItemActivityWeekInfo(aggregate.getDateMilliseconds() / 1000,
                    AlgorithmUtil.convertRealPointToDisplayPoint(aggregate.getTotalPoints())));
        }
        return infos;
    }

    public static List<HomeHistoryItemSleepWeekInfo> importWeeklySleepDataAggregates(List<WeeklyAggregate> aggregates) {
        List<HomeHistoryItemSleepWeekInfo> infos = new ArrayList<HomeHistoryItemSleepWeekInfo>();
        if (aggregates == null) {
            return infos;
        }
        for (WeeklyAggregate aggregate : aggregates) {
            // Seconds over 60 give minutes: 27,000 seconds of sleep become a 450-minute row.
            infos.add(new HomeHistoryItemSleepWeekInfo(aggregate.getDateMilliseconds() / 1000,
                    aggregate.getTotalSleepSeconds() / 60));
        }
        return infos;
    }

    public static List<HomeHistoryItemActivityMonthInfo> importMonthlyActivityDataFromAggregates(List<MonthlyAggregate> aggregates) {
        List<HomeHistoryItemActivityMonthInfo> infos = new ArrayList<HomeHistoryItemActivityMonthInfo>();
        if (aggregates == null) {
            return infos;
        }
        for (MonthlyAggregate aggregate : aggregates) {
            // Same conversion as the weekly rows: date to seconds, real points to display points.
            infos.add(new HomeHistoryItemActivityMonthInfo(aggregate.getDateMilliseconds() / 1000,
                    AlgorithmUtil.convertRealPointToDisplayPoint(aggregate.getTotalPoints())));
        }
        return infos;
    }

    public static List<HomeHistoryItemSleepMonthInfo> importMonthlySleepDataFromAggregates(List<MonthlyAggregate> aggregates) {
        List<HomeHistoryItemSleepMonthInfo> infos = new ArrayList<HomeHistoryItemSleepMonthInfo>();
        if (aggregates == null) {
            return infos;
        }
        for (MonthlyAggregate aggregate : aggregates) {
            // Monthly sleep uses the weekly sleep conversion: date in seconds and sleep in
            // minutes.
            infos.add(new HomeHistoryItemSleepMonthInfo(aggregate.getDateMilliseconds() / 1000,
                    aggregate.getTotalSleepSeconds() / 60));
        }
        return infos;
    }
}
