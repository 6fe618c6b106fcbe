/*
 * Builds weekly and monthly activity and sleep summaries from locally stored daily records,
 * fetching missing date ranges from the server first, and announces each finished build with an
 * event on the app bus. A server response replaces the stored days in its range. A background task
 * then builds graph data and number-card strings into maps keyed by each period's start date. The
 * start-date lists that drive the pagers are filled back toward the profile's creation date, at
 * most six periods per prepare or expand call. One shared flag lets only one remote fetch run at a
 * time, and page requests pass through a stack capped at thirty, popped once every 200
 * milliseconds on the handler's thread.
 */
package com.obladex.prometheus.story.service;

import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.modelutils.LimitedStack;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.enums.SummaryViewType;
import com.obladex.prometheus.story.event.MonthlySummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.event.SummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.event.WeeklySummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.model.ui.DailyActivityUIData;
import com.obladex.prometheus.story.model.ui.DailySleepUIData;
import com.obladex.prometheus.story.model.ui.SummaryGraphData;
import com.obladex.prometheus.story.request.SummaryRequest;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.MathUtils;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Singleton: every caller shares the maps and lists below, and the getters hand out these live
 * collections, so later builds show through them.
 */
public class SummaryService {
    /**
     * Upper bound on start dates added by one prepare or expand call; when more periods remain
     * back to profile creation, the matching canLoadMore flag turns true.
     */
    public static final int MAX_SUMMARY_SHOW_COUNT = 6;
    /**
     * Number of periods, counting back from the calendar passed in, that buildWeeklySummary and
     * buildMonthlySummary build in one go; three months also matches the range loadFromToday
     * fetches.
     */
    public static final int MAX_SUMMARY_LOAD_COUNT = 3;
    private static final String TAG = "SummaryService";
    private static SummaryService sharedInstance;
    /**
     * Used as they stand for any seven-day span, whatever weekday the span starts on; other sizes
     * get numbered labels from buildDayLabels.
     */
    public static final String[] DAY_LABELS = new String[]{"S", "M", "T", "W", "T", "F", "S"};
    /**
     * Set while a remote batch fetch is in flight. Each remote path checks it first and drops its
     * call when it is already set; it is released by a listener's error branch or by the task
     * built from a response.
     */
    private AtomicBoolean loadingStatus = new AtomicBoolean(false);
    /**
     * True while sendRequestRunnable is scheduled or running; addNewRequest uses it so only one
     * chain of delayed runs exists.
     */
    private AtomicBoolean isRunning;
    /**
     * Set by the prepare and expand methods: true when more periods lie between the profile's
     * creation and the oldest start date they added.
     */
    private boolean canLoadMoreWeek = false;
    private boolean canLoadMoreMonth = false;
    /**
     * How many start dates the latest expand call inserted at the front of its list; zero before
     * any call.
     */
    private int expandMonthCounts = 0;
    private int expandWeekCounts = 0;
    private QueryManagerX queryManager;
    /**
     * Keyed by week start date string; each value holds the two number-card rows, activity then
     * sleep, built by buildSummaryData.
     */
    private HashMap<String, String[][]> weeklyNumberCardDataHashMap;
    private HashMap<String, String[][]> monthlyNumberCardDataHashMap;
    /**
     * Graph data per period, keyed by the same start date strings as the card maps;
     * sendRequestRunnable treats a present key as already built.
     */
    private HashMap<String, SummaryGraphData> weeklySummaryGraphDatasHashMap;
    private HashMap<String, SummaryGraphData> monthlySummaryGraphDatasHashMap;
    /**
     * Kept oldest first: new start dates are always inserted at index 0, so the current period
     * sits at the end.
     */
    private List<String> weeklySummaryStartDates;
    private List<String> monthlySummaryStartDates;

    /**
     * Shared by every remote path, so the most recently issued request overwrites it. Listeners
     * take their range from the response instead.
     */
    private String queryStartDay;
    private String queryEndDay;

    /**
     * Pairs the number-card strings with the graph data for one period, as returned by
     * buildSummaryGroupData.
     */
    public class SummaryGroup {
        public String[][] summary;
        public SummaryGraphData graphData;
    }

    /**
     * Handles the initial fetch from loadingFromRemote. On success the loading flag stays set
     * until BuildSummaryTask finishes, so a second initial fetch cannot start mid-build.
     */
    private RequestListener<SummaryRequest> dailySummaryRequestListener = new RequestListener<SummaryRequest>() {
        @Override
        public void onResponse(SummaryRequest summaryRequest) {
            Log.d(TAG, "Daily summary request onResponse");
            replaceLocalDailySummary(summaryRequest);
            buildInitialSummaries();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // On failure the flag is released and the same finished event is posted, so listeners
            // stop waiting and read whatever the maps already hold.
            loadingStatus.set(false);
            postInitialSumamryDataFinishedEvent();
        }
    };

    /**
     * Handles weekly page fetches; the week is rebuilt from the response's end day, because
     * DateUtil.getSpecificWeekStartAndEndDay resolves any day to its whole week.
     */
    private RequestListener<SummaryRequest> loadMoreForWeeklyViewListener = new RequestListener<SummaryRequest>() {
        @Override
        public void onResponse(SummaryRequest summaryRequest) {
            replaceLocalDailySummary(summaryRequest);
            BuildMoreWeeklyDataTask buildMoreWeeklyDataTask = new BuildMoreWeeklyDataTask(summaryRequest.pEndDay);
            // Marks the task as remote so that its onPostExecute releases the loading flag taken
            // for this fetch.
            buildMoreWeeklyDataTask.remote = true;
            buildMoreWeeklyDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Releases the flag and still posts the weekly event, so the waiting page gets a
            // signal even with no new data.
            loadingStatus.set(false);
            postWeeklySumamryDataFinishedEvent();
        }
    };

    private RequestListener<SummaryRequest> loadMoreForMonthlyViewListener = new RequestListener<SummaryRequest>() {
        @Override
        public void onResponse(SummaryRequest summaryRequest) {
            replaceLocalDailySummary(summaryRequest);
            // The month is taken from the response's start day. Any day inside the month resolves
            // to that whole month.
            BuildMoreMonthlyDataTask buildMoreMonthlyDataTask = new BuildMoreMonthlyDataTask(summaryRequest.pStartDay);
            buildMoreMonthlyDataTask.remote = true;
            buildMoreMonthlyDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            loadingStatus.set(false);
            postMonthlySumamryDataFinishedEvent();
        }
    };

    /**
     * Capacity handed to LimitedStack for pending page requests.
     */
    private static final int STACK_SIZE = 30;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance.
     */
    private Handler threadHandler;
    /**
     * Delay in milliseconds before each pop of requestStack, spacing page loads apart.
     */
    private final static int DELAY_TIME = 200;
    private LimitedStack<SummaryDataRequest> requestStack = new LimitedStack<>(STACK_SIZE);

    /**
     * Lazily creates the single instance under the class lock; the first call must come from a
     * thread with a Looper, because the constructor creates a Handler.
     */
    public static SummaryService getInstance() {
        synchronized (SummaryService.class) {
            if (sharedInstance == null) {
                sharedInstance = new SummaryService();
            }
            return sharedInstance;
        }
    }

    private SummaryService() {
        threadHandler = new Handler();
        isRunning = new AtomicBoolean(false);
        queryManager = QueryManagerX.getInstance();
        weeklyNumberCardDataHashMap = new LinkedHashMap<String, String[][]>();
        monthlyNumberCardDataHashMap = new LinkedHashMap<String, String[][]>();
        weeklySummaryGraphDatasHashMap = new LinkedHashMap<String, SummaryGraphData>();
        monthlySummaryGraphDatasHashMap = new LinkedHashMap<String, SummaryGraphData>();
        weeklySummaryStartDates = new LinkedList<String>();
        monthlySummaryStartDates = new LinkedList<String>();
    }

    /**
     * Empties the four result maps but leaves the start-date lists, so the pagers keep their pages
     * while data is rebuilt.
     */
    public void clear() {
        weeklySummaryGraphDatasHashMap.clear();
        monthlySummaryGraphDatasHashMap.clear();
        weeklyNumberCardDataHashMap.clear();
        monthlyNumberCardDataHashMap.clear();
    }

    public void clearStartDates() {
        if (weeklySummaryStartDates != null) {
            weeklySummaryStartDates.clear();
        }
        if (monthlySummaryStartDates != null) {
            monthlySummaryStartDates.clear();
        }
    }

    /**
     * Rebuilds the weekly start list from this week backwards, capped at six. Example: if
     * getWeekCounts reports 9 weeks since the profile was created, min becomes 6, canLoadMoreWeek
     * turns true, and the list holds the current week plus the five before it, oldest at index 0.
     */
    public void prepareWeeklyViewPager() {
        Log.d(TAG, "prepare weekly view pager");
        if (weeklySummaryStartDates != null) {
            weeklySummaryStartDates.clear();
        }
        Calendar calendar = Calendar.getInstance();
        String[] startEnd = DateUtil.getSpecificWeekStartAndEndDay(calendar);
        // Current week start in seconds; getWeekCounts measures from the creation week up to this
        // point.
        final long weekToSwitchAt = DateUtil.getSpecificWeekStartAndEndDayInSeconds(calendar)[0];
        final int weekCounts = getWeekCounts(weekToSwitchAt);
        int min = 0;
        if (weekCounts <= MAX_SUMMARY_SHOW_COUNT) {
            min = weekCounts;
            canLoadMoreWeek = false;
        } else {
            min = MAX_SUMMARY_SHOW_COUNT;
            canLoadMoreWeek = true;
        }

        String weeklyViewPagerStart = startEnd[0];
        // The current week goes in first; each earlier week is then inserted ahead of it.
        weeklySummaryStartDates.add(0, weeklyViewPagerStart);
        calendar.setTime(DateUtil.toDate(weeklyViewPagerStart));
        Log.d(TAG, "add weekly start " + weeklyViewPagerStart);

        // Starts at 1 because the current week is already in the list; with min equal to 1, no
        // earlier week is added.
        for (int i = 1; i < min; i++) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            String start = DateUtil.dateFormat(calendar);
            Log.d(TAG, "add weekly start " + start);
            weeklySummaryStartDates.add(0, DateUtil.dateFormat(calendar));
        }
    }

    /**
     * Same as prepareWeeklyViewPager, stepping by month and counting with getMonthCounts, which
     * takes the month start in milliseconds.
     */
    public void prepareMonthlyViewPager() {
        if (monthlySummaryStartDates != null) {
            monthlySummaryStartDates.clear();
        }
        Calendar calendar = Calendar.getInstance();
        String[] startEnd = DateUtil.getSpecificMonthStartAndEndDay(calendar);
        long monthToSwitchAt = DateUtil.getSpecificMonthStartDayInMillis(calendar);
        final int monthCounts = getMonthCounts(monthToSwitchAt);
        int min = 0;
        if (monthCounts <= MAX_SUMMARY_SHOW_COUNT) {
            min = monthCounts;
            canLoadMoreMonth = false;
        } else {
            min = MAX_SUMMARY_SHOW_COUNT;
            canLoadMoreMonth = true;
        }

        /**
         * add new month
         */
        String monthlyViewPagerStart = startEnd[0];
        monthlySummaryStartDates.add(0, monthlyViewPagerStart);
        calendar.setTime(DateUtil.toDate(monthlyViewPagerStart));
        Log.d(TAG, "add monthly start " + monthlyViewPagerStart);

        for (int i = 1; i < min; i++) {
            calendar.add(Calendar.MONTH, -1);
            String intervalMonth = DateUtil.dateFormat(calendar);
            Log.d(TAG, "add monthly start " + intervalMonth);
            monthlySummaryStartDates.add(0, DateUtil.dateFormat(calendar));
        }
    }

    /**
     * Prepends up to six earlier weeks ahead of the oldest one in the list. The list must not be
     * empty, since get(0) on an empty LinkedList throws. Example: with the oldest start two weeks
     * after the creation week, the calendar lands one week after it, counts is 2, so two starts
     * are added and canLoadMoreWeek turns false.
     */
    public void expandWeeklyViewPager() {
        Log.d(TAG, "expand weekly view pager");
        Calendar calendar = Calendar.getInstance();
        String weeklySummaryStartDate = weeklySummaryStartDates.get(0);
        calendar.setTime(DateUtil.toDate(weeklySummaryStartDate));
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        long[] startAndEnd = DateUtil.getSpecificWeekStartAndEndDayInSeconds(calendar);

        // Reset first so a count from an earlier call never carries over.
        expandWeekCounts = 0;
        int counts = getWeekCounts(startAndEnd[0]);
        if (counts <= MAX_SUMMARY_SHOW_COUNT) {
            canLoadMoreWeek = false;
            expandWeekCounts = counts;
        } else {
            expandWeekCounts = MAX_SUMMARY_SHOW_COUNT;
            canLoadMoreWeek = true;
        }
        Log.d(TAG, "expandWeekCounts " + expandWeekCounts);

        // The calendar already points one week before the oldest start, so the first inserted date
        // is new; it then steps back a week on each pass.
        for (int i = 0; i < expandWeekCounts; i++) {
            String start = DateUtil.dateFormat(calendar);
            weeklySummaryStartDates.add(0, start);
            Log.d(TAG, "add weekly start " + start);
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
    }

    /**
     * Monthly counterpart of expandWeeklyViewPager, also needing a non-empty list. Example: oldest
     * start in March and profile created in January gives February as the end, a count of 2, and
     * February and January are prepended.
     */
    public void expandMonthlyViewPager() {
        Calendar calendar = Calendar.getInstance();
        String monthlySummaryFirstStart = monthlySummaryStartDates.get(0);
        calendar.setTime(DateUtil.toDate(monthlySummaryFirstStart));
        calendar.add(Calendar.MONTH, -1);
        long endMilis = DateUtil.getSpecificMonthStartDayInMillis(calendar);

        expandMonthCounts = 0;
        int monthCounts = getMonthCounts(endMilis);
        if (monthCounts <= MAX_SUMMARY_SHOW_COUNT) {
            expandMonthCounts = monthCounts;
            canLoadMoreMonth = false;
        } else {
            expandMonthCounts = MAX_SUMMARY_SHOW_COUNT;
            canLoadMoreMonth = true;
        }
        Log.d(TAG, "expand month count is " + expandMonthCounts);

        for (int i = 0; i < expandMonthCounts; i++) {
            String start = DateUtil.dateFormat(calendar);

            monthlySummaryStartDates.add(0, start);
            Log.d(TAG, "add monthly start " + start);
            calendar.add(Calendar.MONTH, -1);
        }
    }

    /**
     * Fetches the current month and the two before it, from the first day of the month two back to
     * the last day of this month, the span the initial build then reads. Returns true even when
     * the fetch is dropped because another is in flight.
     */
    public boolean loadFromToday() {
        Log.d(TAG, "loadFromToday");
        Calendar calendar = Calendar.getInstance();
        String endDay = DateUtil.getSpecificMonthEndDay(calendar);
        calendar.add(Calendar.MONTH, -2);
        String startDay = DateUtil.getSpecificMonthStartDay(calendar);
        loadingFromRemote(startDay, endDay);
        return true;
    }

    /**
     * True when a local record exists for that single day; other days of the period are not
     * checked.
     */
    public boolean canLoadMore(String startDay) {
        List<DailySummary> summaries = queryManager.searchDailySummary(startDay, startDay);
        return CollectionUtils.isNotEmpty(summaries);
    }

    public boolean isDailySummaryUpdated(DailySummary dailySummary) {
        return dailySummary.isUpdate();
    }

    public boolean isCanLoadMoreWeek() {
        return canLoadMoreWeek;
    }

    public boolean isCanLoadMoreMonth() {
        return canLoadMoreMonth;
    }

    public int getExpandWeekCounts() {
        return expandWeekCounts;
    }

    public int getExpandMonthCounts() {
        return expandMonthCounts;
    }

    /**
     * Empties the result maps before the background build, so periods from an earlier build are
     * gone before the new ones are added.
     */
    private void buildInitialSummaries() {
        Log.d(TAG, "buildInitialSummaries");
        clear();
        BuildSummaryTask buildSummaryTask = new BuildSummaryTask();
        buildSummaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Seven-day spans get the fixed weekday letters, and the shared DAY_LABELS array itself is
     * returned, not a copy; any other size gets 1-based numbers, e.g. size 30 yields "1" through
     * "30".
     */
    private String[] buildDayLabels(int size) {
        String[] dayLabels = DAY_LABELS;
        if (size != 7) {
            dayLabels = new String[size];
            for (int i = 0; i < size; i++) {
                dayLabels[i] = String.valueOf(i + 1);
            }
        }
        return dayLabels;
    }

    /**
     * Walks buildDayCount days from startDay, looking each up by its formatted date. Days with a
     * record add to the distance, calorie and step totals and use the goals stored on that record;
     * missing days plot zero against the current settings goals. Sleep stage totals count only
     * days whose sleep duration is above zero.
     */
    private SummaryGroup buildSummaryGroupData(String startDay, Map<String, DailySummary> dailySummaries, int buildDayCount, Settings settings) {
        Log.d(TAG, "build summary group data " + startDay);
        SummaryGraphData graphData = new SummaryGraphData();
        graphData.setStartDay(startDay);
        double distance = 0;
        double calories = 0;
        int steps = 0;
        int stillSleepDuration = 0;
        int lowSleepDuration = 0;
        int awakeSleepDuration = 0;
        // Index 0 receives the activity goal in display points, index 1 the sleep goal divided by
        // 60.
        double[] goals = new double[2];
        float[] pointValues = new float[buildDayCount];
        float[] sleepValues = new float[buildDayCount];
        int pointGoal = settings.getActivityGoal();
        int sleepGoal = settings.getSleepGoal();
        int[] pointGoalValues = new int[buildDayCount];
        int[] sleepGoalValues = new int[buildDayCount];


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.toDate(startDay));

        List<DailyActivityUIData> dailyActivityUIDatas = new ArrayList<>();
        List<DailySleepUIData> dailySleepUIDatas = new ArrayList<>();
        Log.d(TAG, "buildDayCount " + buildDayCount);

        // Counts days with recorded sleep; the stage averages divide by this rather than by
        // buildDayCount, so nights without data do not pull them down.
        int validSleepCounts = 0;
        for (int i = 0; i < buildDayCount; i++) {
            DailySummary dailySummary = dailySummaries.get(DateUtil.dateFormat(calendar));
            DailyActivityUIData dailyActivityUIData = null;
            DailySleepUIData dailySleepUIData = null;
            if (dailySummary != null) {
                distance += dailySummary.getDistance();
                calories += dailySummary.getCalories();
                steps += dailySummary.getSteps();
                Log.d(TAG, "date " + dailySummary.getDate());
                if (dailySummary.getSleepDuration() > 0) {
                    validSleepCounts++;
                    Log.d(TAG, "deep duration " + dailySummary.getDeepSleepDuration());
                    Log.d(TAG, "awake duration " + dailySummary.getAwakeDuration());
                    Log.d(TAG, "light duration " + dailySummary.getLightSleepDuration());
                    stillSleepDuration += dailySummary.getDeepSleepDuration();
                    awakeSleepDuration += dailySummary.getAwakeDuration();
                    lowSleepDuration += dailySummary.getLightSleepDuration();
                }
                pointValues[i] = AlgorithmUtil.convertRealPointToDisplayPoint(dailySummary.getPoints());
                // Sleep values and their goals are divided by 60 before plotting, the same scale
                // goals[1] gets below.
                sleepValues[i] = dailySummary.getSleepDuration() / 60;
                pointGoalValues[i] = AlgorithmUtil.convertRealPointToDisplayPoint(dailySummary.getActivityGoal());
                sleepGoalValues[i] = dailySummary.getSleepGoal() / 60;
                String date = DateUtil.getStoryDateString(calendar);
                String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                dailyActivityUIData = buildActivityUIData(date, dayName,
                        (int) pointValues[i], pointGoalValues[i]);
                dailySleepUIData = buildSleepUIData(date, dayName,
                        (int) sleepValues[i], sleepGoalValues[i]);
            } else {
                pointValues[i] = 0;
                sleepValues[i] = 0;
                pointGoalValues[i] = AlgorithmUtil.convertRealPointToDisplayPoint(settings.getActivityGoal());
                sleepGoalValues[i] = settings.getSleepGoal() / 60;
                String date = DateUtil.getStoryDateString(calendar);
                String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                dailyActivityUIData = buildActivityUIData(date, dayName, 0, pointGoalValues[i]);
                dailySleepUIData = buildSleepUIData(date, dayName, 0, sleepGoalValues[i]);
            }
            dailyActivityUIDatas.add(dailyActivityUIData);
            dailySleepUIDatas.add(dailySleepUIData);
            // Advances one calendar day, so month and year boundaries are handled by Calendar.
            calendar.add(Calendar.DATE, 1);
        }
        Log.d(TAG, "goal: " + pointGoal + " " + sleepGoal);
        goals[0] = pointGoal;
        goals[1] = sleepGoal;
        // real point to diplay point
        goals[0] = AlgorithmUtil.convertRealPointToDisplayPoint((float) goals[0]);
        goals[1] = goals[1] / 60;
        graphData.setGoals(goals);
        List<float[]> graphValues = new ArrayList<>();
        graphValues.add(pointValues);
        graphValues.add(sleepValues);
        graphData.setGraphValues(graphValues);
        graphData.setDailyActivityValues(dailyActivityUIDatas);
        graphData.setDailySleepValues(dailySleepUIDatas);
        String[] labels = buildDayLabels(buildDayCount);
        graphData.setDayLabels(labels);

        /***************************************
         * build number card data.
         */
        Log.d(TAG, "sleep count " + validSleepCounts);
        // Example: light sleep totalling 900 over 3 nights with sleep gives 300, with integer
        // division truncating; with no such nights each average is 0 instead of dividing by zero.
        int lightSleepDuration = validSleepCounts == 0 ? 0 : lowSleepDuration / validSleepCounts;
        int stillSleep = validSleepCounts == 0 ? 0 : stillSleepDuration / validSleepCounts;
        int awakeDuration = validSleepCounts == 0 ? 0 : awakeSleepDuration / validSleepCounts;
        String[][] data = buildSummaryData(distance, calories, steps, awakeDuration,
                lightSleepDuration, stillSleep);
        SummaryGroup summaryGroup = new SummaryGroup();
        summaryGroup.graphData = graphData;
        summaryGroup.summary = data;
        return summaryGroup;
    }

    /**
     * Builds MAX_SUMMARY_LOAD_COUNT consecutive weeks, starting with the week containing the
     * calendar and stepping back one week each pass; the caller's calendar is moved. Existing
     * entries for the same start date are overwritten.
     */
    private void buildWeeklySummary(Calendar calendar) {
        Log.d(TAG, "buildWeeklySummary");
        Settings profile = Settings.currentSettings();

        for (int i = 0; i < MAX_SUMMARY_LOAD_COUNT; i++) {
            String[] startEnd = DateUtil.getSpecificWeekStartAndEndDay(calendar);
            Log.d(TAG, "build week from " + startEnd[0] + "to" + startEnd[1]);
            List<DailySummary> dailySummaries = queryManager.searchDailySummary(startEnd[0], startEnd[1]);
            // Finding nothing is only logged; the week is still built, with every day plotted as
            // zero.
            if (CollectionUtils.isEmpty(dailySummaries)) {
                Log.d(TAG, "no daily summaries in local");
            }
            // Keyed by each record's date string, which must match DateUtil.dateFormat for the
            // lookup in buildSummaryGroupData to find it; a later record with the same date
            // replaces an earlier one.
            Map<String, DailySummary> summaryHashMap = new HashMap<>();
            for (DailySummary dailySummary : dailySummaries) {
                Log.d(TAG, "put daily summary: " + dailySummary.getDate());
                summaryHashMap.put(dailySummary.getDate(), dailySummary);
            }
            SummaryGroup group = buildSummaryGroupData(startEnd[0], summaryHashMap, 7, profile);
            weeklySummaryGraphDatasHashMap.put(startEnd[0], group.graphData);
            Log.d(TAG, "put weekly summary graph data " + startEnd[0]);
            weeklyNumberCardDataHashMap.put(startEnd[0], group.summary);
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
    }

    /**
     * Single-week form of buildWeeklySummary: builds only the week containing the calendar and
     * leaves the calendar where it is.
     */
    private void buildOneWeeklySummary(Calendar calendar) {
        Log.d(TAG, "buildWeeklySummary");
        Settings profile = Settings.currentSettings();
        String[] startEnd = DateUtil.getSpecificWeekStartAndEndDay(calendar);
        Log.d(TAG, "build week from " + startEnd[0] + "to" + startEnd[1]);
        List<DailySummary> dailySummaries = queryManager.searchDailySummary(startEnd[0], startEnd[1]);
        if (CollectionUtils.isEmpty(dailySummaries)) {
            Log.d(TAG, "no daily summaries in local");
        }
        Map<String, DailySummary> summaryHashMap = new HashMap<>();
        for (DailySummary dailySummary : dailySummaries) {
            Log.d(TAG, "put daily summary: " + dailySummary.getDate());
            summaryHashMap.put(dailySummary.getDate(), dailySummary);
        }
        SummaryGroup group = buildSummaryGroupData(startEnd[0], summaryHashMap, 7, profile);
        weeklySummaryGraphDatasHashMap.put(startEnd[0], group.graphData);
        Log.d(TAG, "put weekly summary graph data " + startEnd[0]);
        weeklyNumberCardDataHashMap.put(startEnd[0], group.summary);
    }


    /**
     * Any day of the week is enough; the week containing endDay is built.
     */
    private void buildMoreWeeklyData(String endDay) {
        Log.d(TAG, "buildMoreWeeklyData end " + endDay);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.toDate(endDay));
        buildOneWeeklySummary(calendar);
    }

    /**
     * Any day of the month is enough; the whole month containing monthDay is built.
     */
    private void buildMoreMonthlyData(String monthDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.toDate(monthDay));
        buildOneMonthlySummary(calendar);
    }

    /**
     * Builds three months, stepping the calendar back one month per pass. Each month's day count
     * comes from the calendar's actual maximum, e.g. 29 for February in a leap year, so the arrays
     * match the month's length.
     */
    private void buildMonthlySummary(Calendar calendar) {
        Log.d(TAG, "build monthly summary");
        Settings profile = Settings.currentSettings();
        for (int i = 0; i < MAX_SUMMARY_LOAD_COUNT; i++) {
            String[] startEnd = DateUtil.getSpecificMonthStartAndEndDay(calendar);
            List<DailySummary> dailySummaries = queryManager.searchDailySummary(startEnd[0], startEnd[1]);
            Map<String, DailySummary> summaryHashMap = new HashMap<>();
            for (DailySummary dailySummary : dailySummaries) {
                summaryHashMap.put(dailySummary.getDate(), dailySummary);
            }
            // Read before the calendar steps back, so it belongs to the month just queried.
            int maxDays = calendar.getActualMaximum(Calendar.DATE);
            SummaryGroup group = buildSummaryGroupData(startEnd[0], summaryHashMap, maxDays, profile);
            monthlySummaryGraphDatasHashMap.put(startEnd[0], group.graphData);
            Log.d(TAG, "put monthly summary data " + startEnd[0]);
            monthlyNumberCardDataHashMap.put(startEnd[0], group.summary);
            calendar.add(Calendar.MONTH, -1);
        }
    }

    /**
     * Single-month form of buildMonthlySummary; builds the month containing the calendar and does
     * not move it.
     */
    private void buildOneMonthlySummary(Calendar calendar) {
        Log.d(TAG, "build monthly summary");
        Settings profile = Settings.currentSettings();
        String[] startEnd = DateUtil.getSpecificMonthStartAndEndDay(calendar);
        List<DailySummary> dailySummaries = queryManager.searchDailySummary(startEnd[0], startEnd[1]);
        Map<String, DailySummary> summaryHashMap = new HashMap<>();
        for (DailySummary dailySummary : dailySummaries) {
            summaryHashMap.put(dailySummary.getDate(), dailySummary);
        }
        int maxDays = calendar.getActualMaximum(Calendar.DATE);
        SummaryGroup group = buildSummaryGroupData(startEnd[0], summaryHashMap, maxDays, profile);
        monthlySummaryGraphDatasHashMap.put(startEnd[0], group.graphData);
        Log.d(TAG, "put monthly summary data " + startEnd[0]);
        monthlyNumberCardDataHashMap.put(startEnd[0], group.summary);
    }

    /**
     * Like the other getters below, returns the live collection, not a copy, so later builds show
     * through it.
     */
    public HashMap<String, String[][]> getWeeklyNumberCardDataHashMap() {
        return weeklyNumberCardDataHashMap;
    }

    public HashMap<String, String[][]> getMonthlyNumberCardDataHashMap() {
        return monthlyNumberCardDataHashMap;
    }

    public HashMap<String, SummaryGraphData> getMonthlySummaryGraphDatasHashMap() {
        return monthlySummaryGraphDatasHashMap;
    }

    public HashMap<String, SummaryGraphData> getWeeklySummaryGraphDatasHashMap() {
        return weeklySummaryGraphDatasHashMap;
    }

    public List<String> getMonthlySummaryStartDates() {
        return monthlySummaryStartDates;
    }

    public List<String> getWeeklySummaryStartDates() {
        return weeklySummaryStartDates;
    }

    private DailyActivityUIData buildActivityUIData(String date, String day, int point, int goal) {
        DailyActivityUIData dailyActivityUIData = new DailyActivityUIData();
        dailyActivityUIData.setDate(date);
        dailyActivityUIData.setDayName(day);
        dailyActivityUIData.setPoints(point);
        dailyActivityUIData.setActivityGoalValue(goal);
        return dailyActivityUIData;
    }

    private DailySleepUIData buildSleepUIData(String date, String day, int duration, int goal) {
        DailySleepUIData dailySleepUIData = new DailySleepUIData();
        dailySleepUIData.setDate(date);
        dailySleepUIData.setDayName(day);
        dailySleepUIData.setDuration(duration);
        dailySleepUIData.setSleepGoalValue(goal);
        return dailySleepUIData;
    }

    /**
     * Returns two rows: activity as distance with one decimal, calories rounded down to a whole
     * number, and steps; sleep as awake, light and deep durations, each divided by 60 before
     * PrometheusUtils.getSleepTime formats it. Example: distance 12.34 gives "12.3", calories
     * 1999.9 gives "1999".
     */
    private String[][] buildSummaryData(double distance, double calories, int steps, int awakeSleepDuration,
                                        int lightSleepDuration, int stillSleepDuration) {
        String[] activitySummary = new String[]{"-", "-", "-"};
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        activitySummary[0] = String.format(Locale.US, "%.1f", distance);
        activitySummary[1] = MathUtils.roundStr(calories, 0, RoundingMode.DOWN);
        activitySummary[2] = String.valueOf(steps);

        String[] sleepSummary = new String[]{"-", "-", "-"};
        sleepSummary[0] = PrometheusUtils.getSleepTime(awakeSleepDuration / 60);
        sleepSummary[1] = PrometheusUtils.getSleepTime(lightSleepDuration / 60);
        sleepSummary[2] = PrometheusUtils.getSleepTime(stillSleepDuration / 60);
        Log.d(TAG, "sleep summary: " + sleepSummary[0] + " " + sleepSummary[1] + " " + sleepSummary[2]);

        return new String[][]{activitySummary, sleepSummary};
    }

    /**
     * Initial build run after a successful fetch: three weeks, three months and both pager lists,
     * all off the main thread. onPostExecute runs on the main thread, releases the loading flag
     * only after all four steps, then posts the initial event.
     */
    private class BuildSummaryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            buildWeeklySummary(Calendar.getInstance());
            buildMonthlySummary(Calendar.getInstance());
            prepareWeeklyViewPager();
            prepareMonthlyViewPager();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingStatus.set(false);
            postInitialSumamryDataFinishedEvent();
        }
    }

    /**
     * Builds one week from local data. remote is set only by the weekly listener; local builds
     * leave loadingStatus alone, since they never took it and it may belong to a fetch still in
     * flight.
     */
    private class BuildMoreWeeklyDataTask extends AsyncTask {
        String end;
        boolean remote;

        BuildMoreWeeklyDataTask(String end) {
            this.end = end;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            buildMoreWeeklyData(end);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (remote) {
                loadingStatus.set(false);
            }
            postWeeklySumamryDataFinishedEvent();
        }
    }

    /**
     * Monthly counterpart of BuildMoreWeeklyDataTask; monthDay may be any day in the month to
     * build.
     */
    private class BuildMoreMonthlyDataTask extends AsyncTask {
        String monthDay;
        boolean remote;

        BuildMoreMonthlyDataTask(String monthDay) {
            this.monthDay = monthDay;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            buildMoreMonthlyData(monthDay);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (remote) {
                loadingStatus.set(false);
            }
            postMonthlySumamryDataFinishedEvent();
        }
    }

    /**
     * Starts the initial fetch unless another remote fetch holds the flag; a dropped call posts no
     * event.
     */
    private void loadingFromRemote(String startDay, String endDay) {
        Log.d(TAG, "load remote daily summary from remote " + startDay + " to " + endDay);
        if (!loadingStatus.get()) {
            loadingStatus.set(true);
            queryStartDay = startDay;
            APIClientX.StoryAPI.batchGetDailySummary(startDay, endDay, dailySummaryRequestListener);
        }
    }

    /**
     * Checks only startDay locally. If it has no record, the whole range is fetched and replaced;
     * otherwise the week holding endDay is built from local data with no fetch.
     */
    public void loadMoreWeeklyData(String startDay, String endDay) {
        Log.d(TAG, "loadMoreWeeklyData " + startDay + " " + endDay);
        if (CollectionUtils.isEmpty(queryManager.searchDailySummary(startDay, startDay))) {
            queryStartDay = startDay;
            queryEndDay = endDay;
            loadMoreWeeklyDataFromRemote(startDay, endDay);
        } else {
            // Local task: remote stays false, so the loading flag is untouched.
            BuildMoreWeeklyDataTask buildMoreMonthlyDataTask = new BuildMoreWeeklyDataTask(endDay);
            buildMoreMonthlyDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same choice as loadMoreWeeklyData; here the query range fields are set only inside
     * loadMoreMonthlyDataFromRemote, after its flag check.
     */
    public void loadMoreMonthlyData(String startDay, String endDay) {
        Log.d(TAG, "load more monthly data start " + startDay + " end " + endDay);
        if (CollectionUtils.isEmpty(queryManager.searchDailySummary(startDay, startDay))) {
            loadMoreMonthlyDataFromRemote(startDay, endDay);
        } else {
            BuildMoreMonthlyDataTask buildMoreMonthlyDataTask = new BuildMoreMonthlyDataTask(endDay);
            buildMoreMonthlyDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Dropped without any event when another remote fetch is in flight; otherwise records the
     * range and fetches with the monthly listener.
     */
    private void loadMoreMonthlyDataFromRemote(String startDay, String endDay) {
        Log.d(TAG, "load more monthly data from remote start " + startDay);
        if (!loadingStatus.get()) {
            loadingStatus.set(true);
            queryStartDay = startDay;
            queryEndDay = endDay;
            APIClientX.StoryAPI.batchGetDailySummary(startDay, endDay, loadMoreForMonthlyViewListener);
        }
    }


    /**
     * Weekly counterpart of loadMoreMonthlyDataFromRemote, answered by
     * loadMoreForWeeklyViewListener.
     */
    private void loadMoreWeeklyDataFromRemote(String startDay, String endDay) {
        if (!loadingStatus.get()) {
            loadingStatus.set(true);
            queryStartDay = startDay;
            queryEndDay = endDay;
            APIClientX.StoryAPI.batchGetDailySummary(startDay, endDay, loadMoreForWeeklyViewListener);
        }
    }

    /**
     * Deletes every stored day in the response's range before saving, so days the server no longer
     * returns disappear; an empty list leaves the range empty and those days plot as zero.
     */
    private void replaceLocalDailySummary(SummaryRequest request) {
        Log.d(TAG, "replace local daily summary " + request.pStartDay + " " + request.pEndDay);
        queryManager.deleteDailySummary(request.pStartDay, request.pEndDay);
        if (CollectionUtils.isNotEmpty(request.dailySummaryList)) {
            queryManager.batchSaveDailySummary(request.dailySummaryList);
        }
    }

    /**
     * Posted on PrometheusBus.main after the initial build or a failed initial fetch.
     */
    private void postInitialSumamryDataFinishedEvent() {
        SummaryDataInitialFinishedEvent event = new SummaryDataInitialFinishedEvent();
        PrometheusBus.main.post(event);
    }

    /**
     * Posted after each weekly build, from server or local data, and after a failed weekly fetch.
     */
    private void postWeeklySumamryDataFinishedEvent() {
        WeeklySummaryDataInitialFinishedEvent event = new WeeklySummaryDataInitialFinishedEvent();
        PrometheusBus.main.post(event);
    }

    /**
     * Posted after each monthly build, from server or local data, and after a failed monthly
     * fetch.
     */
    private void postMonthlySumamryDataFinishedEvent() {
        MonthlySummaryDataInitialFinishedEvent event = new MonthlySummaryDataInitialFinishedEvent();
        PrometheusBus.main.post(event);
    }

    /*************************************************************
     * *********************************************************
     * *********************************************************
     * * sequence request
     * *********************************************************
     * *********************************************************
     */
    private void startSendingRequest() {
        isRunning.set(true);
        // The first pop happens DELAY_TIME milliseconds later on the handler's thread.
        threadHandler.postDelayed(sendRequestRunnable, DELAY_TIME);
    }

    /**
     * Each run pops one request under the requestStack lock and loads its period only when the
     * graph map has no entry for that start date, so pages already built are not loaded again. It
     * reschedules itself while requests remain and clears isRunning under the same lock once the
     * stack is empty, so a request added meanwhile is either popped by the next run or starts a
     * new chain.
     */
    private Runnable sendRequestRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (requestStack) {
                SummaryDataRequest request = requestStack.pop();
                // A request without a date is popped and dropped.
                if (request.getDate() != null) {
                    if (request.getType() == SummaryViewType.WEEK
                            && !weeklySummaryGraphDatasHashMap.containsKey(request.getDate())) {
                        String startDay = request.getDate();
                        Log.d(TAG, "request " + startDay);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(DateUtil.toDate(startDay));
                        // Adds six days, so the requested range covers the seven days from the
                        // week start.
                        calendar.add(Calendar.DAY_OF_WEEK, 6);
                        String endDay = DateUtil.dateFormat(calendar);
                        loadMoreWeeklyData(startDay, endDay);
                    } else if (request.getType() == SummaryViewType.MONTH
                            && !monthlySummaryGraphDatasHashMap.containsKey(request.getDate())) {
                        String startDay = request.getDate();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(DateUtil.toDate(startDay));
                        // The month request runs from its start date to that month's last day.
                        String endDay = DateUtil.getSpecificMonthEndDay(calendar);
                        loadMoreMonthlyData(startDay, endDay);
                    }
                }
                if (requestStack.size() > 0) {
                    threadHandler.postDelayed(sendRequestRunnable, DELAY_TIME);
                } else {
                    isRunning.set(false);
                }
            }
        }
    };

    /**
     * Queues a page request and starts the pop chain only when none is running; compareAndSet
     * keeps two callers from both starting one.
     */
    public void addNewRequest(SummaryDataRequest request) {
        synchronized (requestStack) {
            requestStack.add(request);
            android.util.Log.d("LoadingModules", "Add new request " + request.getDate());
        }
        if (isRunning.compareAndSet(false, true)) {
            android.util.Log.d("LoadingModules", "Start sending request");
            startSendingRequest();
        } else {
            android.util.Log.d("LoadingModules", "The handler is running, don't need to start again");
        }
    }

    /**
     * Counts months from the creation month's start through the month holding end, inclusive;
     * createdAt is read as seconds, and end goes to LocalDateTime, which reads it as milliseconds.
     * Example: created in January with end at the start of April gives a 3-month period, so 4 is
     * returned.
     */
    private int getMonthCounts(long end) {
        Log.d(TAG, "get month counts");
        long createdAt = ProfileService.getInstance().getCurrentProfile().getCreatedAt();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(createdAt * 1000);
        long start = DateUtil.getSpecificMonthStartDayInMillis(date);
        LocalDateTime startDateTime = new LocalDateTime(start);
        LocalDateTime endDateTime = new LocalDateTime(end);
        Log.d(TAG, "start month " + start + " " + end);
        Period period = new Period(startDateTime, endDateTime, PeriodType.yearMonthDayTime());
        int res = period.getYears() * 12 + period.getMonths();
        Log.d(TAG, "month counts is " + (res + 1));
        return res + 1;
    }

    /**
     * Counts whole weeks from the creation week's start to end, both in seconds, plus one for the
     * creation week itself. Example: if DateUtil.intervalDays reports 20 days, 20 / 7 is 2 and 3
     * is returned.
     */
    private int getWeekCounts(long end) {
        long createdAt = ProfileService.getInstance().getCurrentProfile().getCreatedAt();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(createdAt * 1000);
        long[] startAndEnd = DateUtil.getSpecificWeekStartAndEndDayInSeconds(date);
        int counts = DateUtil.intervalDays(startAndEnd[0], end) / 7;
        Log.d(TAG, "get week counts " + (counts + 1));
        return counts + 1;
    }

    /**
     * Rebuilds the three weeks and three months synchronously on the calling thread from local
     * data only; it neither touches the pager lists nor posts any event.
     */
    public void refreshFromLocal() {
        clear();
        buildWeeklySummary(Calendar.getInstance());
        buildMonthlySummary(Calendar.getInstance());
    }
}
