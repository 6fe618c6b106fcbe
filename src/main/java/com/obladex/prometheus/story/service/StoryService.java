/*
 * Builds a DailyDataGroup of per-day health records for a run of consecutive days ending at a
 * given day. One shared StoryService holds the per-type query managers. buildGroupEndToDay queries
 * each manager over the date range, indexes the rows by date string, then walks the range oldest
 * first so each list gets one entry per day, with empty instances filling the gaps. The two public
 * search methods only pick the end day, today or a parsed date, and pass it on with the day count.
 */
package com.obladex.prometheus.story.service;

import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.WeightDay;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.FoodDayQueryManager;
import com.obladex.prometheus.story.db.GraphDayQueryManager;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.db.WeightDayQueryManager;
import com.obladex.prometheus.story.model.FoodDay;
import com.obladex.prometheus.story.model.ui.DailyDataGroup;
import com.obladex.prometheus.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryService {

    private static StoryService sharedInstance;

    private ActivityDayQueryManager activityDayQueryManager;
    private SleepDayQueryManager sleepDayQueryManager;
    private WeightDayQueryManager weightDayQueryManager;
    private GraphDayQueryManager graphDayQueryManager;
    private QueryManagerX queryManager;
    private FoodDayQueryManager foodDayQueryManager;

    /**
     * Takes each query manager's shared instance once and keeps it for every later query.
     */
    private StoryService() {
        activityDayQueryManager = ActivityDayQueryManager.getInstance();
        sleepDayQueryManager = SleepDayQueryManager.getInstance();
        weightDayQueryManager = WeightDayQueryManager.getInstance();
        graphDayQueryManager = GraphDayQueryManager.getInstance();
        queryManager = QueryManagerX.getInstance();
        foodDayQueryManager = FoodDayQueryManager.getInstance();
    }

    /**
     * The check and creation run under the class lock, so concurrent first calls get one instance.
     */
    public static StoryService getInstance() {
        synchronized (StoryService.class) {
            if (sharedInstance == null) {
                sharedInstance = new StoryService();
            }
            return sharedInstance;
        }
    }

    /**
     * Moves the passed Calendar, which ends one day after the original end. Example: end on the
     * 10th with count 3 gives toDate the 10th, fromDate the 8th, and entries for the 8th, 9th and
     * 10th; count 0 leaves every list empty.
     */
    private DailyDataGroup buildGroupEndToDay(Calendar end, int count) {

        String toDate = DateUtil.dateFormat(end);
        // Stepping back count - 1 days makes the range hold count days including the end day.
        end.add(Calendar.DAY_OF_MONTH, 1 - count);
        String fromDate = DateUtil.dateFormat(end);

        // query
        List<ActivityDay> activityDays = activityDayQueryManager.findActivityDay(fromDate, toDate);
        List<SleepDay> sleepDays = sleepDayQueryManager.findSleepDay(fromDate, toDate);
        List<WeightDay> weightDays = weightDayQueryManager.findWeightDay(fromDate, toDate);
        List<GraphDay> graphDays = graphDayQueryManager.findGraphDay(fromDate, toDate);
        List<TimelineDay> timelineDays = queryManager.findTimelineDay(fromDate, toDate);
        List<FoodDay> foodDays = foodDayQueryManager.findFoodDay(fromDate, toDate);

        // convert to map
        Map<String, ActivityDay> activeMap = new HashMap<String, ActivityDay>();
        Map<String, SleepDay> sleepMap = new HashMap<String, SleepDay>();
        Map<String, WeightDay> weightMap = new HashMap<String, WeightDay>();
        Map<String, GraphDay> graphMap = new HashMap<String, GraphDay>();
        Map<String, TimelineDay> timelineMap = new HashMap<String, TimelineDay>();
        Map<String, FoodDay> foodMap = new HashMap<String, FoodDay>();

        // Rows are keyed by their getDate() string, so a row matches a day only if that string
        // equals DateUtil.dateFormat of the day; a later row with the same date replaces an
        // earlier one.
        for (ActivityDay ad : activityDays) {
            activeMap.put(ad.getDate(), ad);
        }

        for (SleepDay sd : sleepDays) {
            sleepMap.put(sd.getDate(), sd);
        }

        for (WeightDay wd : weightDays) {
            weightMap.put(wd.getDate(), wd);
        }

        for (GraphDay gd : graphDays) {
            graphMap.put(gd.getDate(), gd);
        }

        for (TimelineDay td : timelineDays) {
            timelineMap.put(td.getDate(), td);
        }
        
        for (FoodDay fd : foodDays) {
            foodMap.put(fd.getDate(), fd);
        }

        List<String> dates = new ArrayList<String>();
        List<ActivityDay> activityList = new ArrayList<ActivityDay>();
        List<SleepDay> sleepList = new ArrayList<SleepDay>();
        List<GraphDay> graphList = new ArrayList<GraphDay>();
        List<WeightDay> weightList = new ArrayList<WeightDay>();
        List<TimelineDay> timelineList = new ArrayList<TimelineDay>();
        List<FoodDay> foodList = new ArrayList<FoodDay>();

        // Walks forward from fromDate, so index i of dates and of every list refers to the same
        // day, oldest first.
        for (int i = 0; i < count; i++) {

            String date = DateUtil.dateFormat(end);

            dates.add(date);

            String day = date;
            ActivityDay a = activeMap.get(day);
            if (a == null) {
                // Days without a stored row get an empty instance, so every list ends with exactly
                // count entries.
                a = ActivityDay.createEmptyInstance();
            }
            activityList.add(a);

            WeightDay w = weightMap.get(day);
            if (w == null) {
                w = WeightDay.createEmptyInstance();
            }
            weightList.add(w);

            SleepDay s = sleepMap.get(day);
            if (s == null) {
                s = SleepDay.createEmptyInstance();
            }
            sleepList.add(s);

            GraphDay g = graphMap.get(day);
            if (g == null) {
                g = GraphDay.createEmptyInstance();
            }
            graphList.add(g);

            TimelineDay t = timelineMap.get(day);
            if (t == null) {
                t = TimelineDay.createEmptyInstance();
            }
            timelineList.add(t);
            
            FoodDay f = foodMap.get(day);
            if (f == null) {
                f = FoodDay.createEmptyInstance();
            }
            foodList.add(f);
            
            // Advances the caller's Calendar, which is why it finishes past the original end day.
            end.add(Calendar.DAY_OF_MONTH, 1);
        }

        DailyDataGroup group = new DailyDataGroup();
        group.setDates(dates);
        group.setActivityDays(activityList);
        group.setSleepDays(sleepList);
        group.setGraphDays(graphList);
        group.setWeightDays(weightList);
        group.setTimelineDays(timelineList);
        group.setFoodDays(foodList);

        return group;
    }

    public DailyDataGroup searchActivityDayFromToday(int count) {

        // The end day is the current date and time.
        Calendar end = Calendar.getInstance();

        return buildGroupEndToDay(end, count);
    }

    public DailyDataGroup searchActivityDayFromSomeday(String dateSource, int count) {

        Calendar end = Calendar.getInstance();
        // The end day is DateUtil.toDate of dateSource, so dateSource must be in the format that
        // method parses.
        end.setTime(DateUtil.toDate(dateSource));

        return buildGroupEndToDay(end, count);
    }

}
