/*
 * Builds and caches per-day models for a home screen pager: progress rings, summary number cards,
 * story card lists, activity graphs, sleep graphs and notable events, each kept in a map keyed by
 * date string. Data reaches the maps along one path. Days are fetched from the server in one batch
 * request and written through the query managers. A background AsyncTask then reads them back,
 * converts them, and posts an event on PrometheusBus when done. loadingStatus counts pending
 * responses and blocks overlapping remote loads, while loadStartDate and loadEndDate carry the
 * window from the request to its completion. Scrolling left queues date strings through
 * addNewRequest, which a Handler runnable drains every DELAY_TIME ms, loading three-day windows
 * from local storage or, when local days are missing or stale, from the server.
 */
package com.obladex.prometheus.story.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.obladex.prometheus.common.utils.TimeUtils;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.event.MoreDailyDataLoadFinishEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.modelutils.LimitedStack;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.TimezoneService;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.FoodDayQueryManager;
import com.obladex.prometheus.story.db.GraphDayQueryManager;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.enums.EventType;
import com.obladex.prometheus.story.enums.TimelineType;
import com.obladex.prometheus.story.event.DailyDataLoadFinishedEvent;
import com.obladex.prometheus.story.model.FoodDay;
import com.obladex.prometheus.story.model.FoodItem;
import com.obladex.prometheus.story.model.GraphItem;
import com.obladex.prometheus.story.model.ui.ActivityGraphData;
import com.obladex.prometheus.story.model.ui.ActivityUIData;
import com.obladex.prometheus.story.model.ui.DailyDataGroup;
import com.obladex.prometheus.story.model.ui.FoodUIData;
import com.obladex.prometheus.story.model.ui.NotableEventUIData;
import com.obladex.prometheus.story.model.ui.ProgressData;
import com.obladex.prometheus.story.model.ui.SleepUIData;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.request.ActivityDayRequest;
import com.obladex.prometheus.story.request.AllResourcesRequest;
import com.obladex.prometheus.story.request.FoodDayRequest;
import com.obladex.prometheus.story.request.GraphDayRequest;
import com.obladex.prometheus.story.request.SleepDayRequest;
import com.obladex.prometheus.story.request.TimelineDayRequest;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.MathUtils;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Provide data model to UI by loading data from local or server
 */
public class HomeDataLoader {

  private static final String TAG = "HomeDataLoader";

  /**
   * Created lazily by getDefault under the class lock and then shared by every caller, so all
   * maps, counters and lists below are process-wide state.
   */
  private static HomeDataLoader sDefaultInstance;

  // To handler the sending requests which are generated quickly
  private Handler threadHandler;
  // Record the requests generated
  private LimitedStack<String> requestStack;
  // Indicator for if the thread is running
  private AtomicBoolean isRunning;
  
  // How many days to load and show for each  request
  public static final int MAX_ITEM_LOADED = 3;

  // The max items the view pager can show
  public static final int MAX_ITEM_SHOW = 30;

  // Seconds between two data points in activity graph
  public static final int GRAPH_ITEM_RESOLUTION = 15 * 60;

  // Capacity of the request stack
  private static final int STACK_SIZE = 30;

  // How long the delay duration for triggering sending request
  private static final int DELAY_TIME = 200;

  // Current item position of view pager
  private static final int CURRENT_ITEM_POSITION = 1;

  /**
   * Singletons fetched once in the constructor; the query managers persist server responses and
   * answer the local lookups that decide between a local and a remote load.
   */
  private StoryService storyService;
  private ActivityDayQueryManager activityDayQueryManager;
  private SleepDayQueryManager sleepDayQueryManager;
  private GraphDayQueryManager graphDayQueryManager;
  private FoodDayQueryManager foodDayQueryManager;
  private QueryManagerX queryManager;

  // Empty summary data for the remaining card
  private String[][] remainingCardData;

  // Dates for view pager to switch, it will expand when scrolling to left
  private List<String> progressDates;
  // Days added to the view pager by the last expanding
  private int expandCounts;

  /**
   * Window of the latest remote load, both ends inclusive, set before the batch request is sent;
   * updateRequestStatus reads loadEndDate afterwards to choose which local task rebuilds the maps.
   */
  private String loadStartDate;
  private String loadEndDate;

  // Whether there are earlier days than the ones the view pager shows
  private boolean canLoadMore;

  // Data needed by View Pager
  private HashMap<String, ProgressData> progressDataHashMap;
  /**
   * Summary rows per date: row 0 holds distance, calories and steps, row 1 holds awake, light and
   * deep sleep, all as display strings.
   */
  private HashMap<String, String[][]> numberCardDataHashMap;
  /**
   * Story cards per date, sorted newest first; the edit reload methods change these lists in place
   * rather than replacing them.
   */
  private HashMap<String, List<StoryItem>> storyDataHashMap;
  private HashMap<String, ActivityGraphData> activityGraphDataHashMap;
  private HashMap<String, SleepUIData> sleepUIDataHashMap;
  private HashMap<String, NotableEventUIData> notableEventUIDataHashMap;

  // Number of pending server responses, non-zero while loading from server
  private AtomicInteger loadingStatus = new AtomicInteger(0);

  /**
   * The no-argument Handler binds to the Looper of the thread running this constructor, so the
   * first getDefault call must come from a thread with a Looper, and queued requests later run on
   * that thread.
   */
  private HomeDataLoader() {
    threadHandler = new Handler();
    requestStack = new LimitedStack<String>(STACK_SIZE);
    isRunning = new AtomicBoolean(false);
    canLoadMore = true;

    storyService = StoryService.getInstance();
    activityDayQueryManager = ActivityDayQueryManager.getInstance();
    sleepDayQueryManager = SleepDayQueryManager.getInstance();
    graphDayQueryManager = GraphDayQueryManager.getInstance();
    foodDayQueryManager = FoodDayQueryManager.getInstance();
    queryManager = QueryManagerX.getInstance();

    // Two rows of three dashes, the same layout buildSummaryData produces, for a card that has no
    // figures yet.
    remainingCardData = new String[2][3];
    remainingCardData[0] = new String[] {"-", "-", "-"};
    remainingCardData[1] = new String[] {"-", "-", "-"};

    progressDates = new ArrayList<String>();

    // Declared as HashMap but built as LinkedHashMap, so iteration follows the order dates were
    // first inserted; putting an existing date again keeps its place.
    progressDataHashMap = new LinkedHashMap<String, ProgressData>();
    numberCardDataHashMap = new LinkedHashMap<String, String[][]>();
    storyDataHashMap = new LinkedHashMap<String, List<StoryItem>>();
    activityGraphDataHashMap = new LinkedHashMap<String, ActivityGraphData>();
    sleepUIDataHashMap = new LinkedHashMap<String, SleepUIData>();
    notableEventUIDataHashMap = new LinkedHashMap<String, NotableEventUIData>();
  }

  /**
   * The class lock covers both the null check and the assignment, so concurrent first calls still
   * create only one instance.
   */
  public static HomeDataLoader getDefault() {
    synchronized (HomeDataLoader.class) {
      if (sDefaultInstance == null) {
        sDefaultInstance = new HomeDataLoader();
      }
      return sDefaultInstance;
    }
  }

  /**
   * Load the latest data from today
   */
  public boolean loadDataFromToday() {
    // calculate the load start date and load end date, which is later loaded by batch APIs
    Calendar calendar = Calendar.getInstance();
    // The window ends today and starts MAX_ITEM_LOADED - 1 days earlier; with MAX_ITEM_LOADED at 3
    // it covers today and the two days before, inclusive.
    String loadEndDate = DateUtil.dateFormat(calendar);
    calendar.add(Calendar.DAY_OF_MONTH, -MAX_ITEM_LOADED + 1);
    String loadStartDate = DateUtil.dateFormat(calendar);

    Log.d(TAG, "load data from today: start " + loadStartDate + " end " + loadEndDate);

    // Returns true even when loadFromRemote drops the call because a load is already pending;
    // completion is signalled only through DailyDataLoadFinishedEvent.
    this.loadFromRemote(loadStartDate, loadEndDate);
    return true;
  }

  /**
   * Return if data is loading or not
   */
  public boolean isLoading() {
    // Non-zero while the batch request awaits its response; updateRequestStatus brings it back to
    // zero on both success and error.
    if (loadingStatus.get() != 0) {
      return true;
    }

    return false;
  }

  /**
   * Build empty data for today and append today to the dates of view pager
   */
  public void buildCurrentEmptyDay() {
    // Builds from empty instances; when those carry blank dates, each builder takes its
    // placeholder branch: goals from Settings, dashes in the summary and an empty day grid for the
    // graph.
    String currentDate = DateUtil.dateFormat(Calendar.getInstance());
    Settings settings = Settings.currentSettings();
    ActivityDay day = ActivityDay.createEmptyInstance();
    SleepDay sleepDay = SleepDay.createEmptyInstance();
    TimelineDay timelineDay = TimelineDay.createEmptyInstance();
    FoodDay foodDay = FoodDay.createEmptyInstance();
    GraphDay graphDay = GraphDay.createEmptyInstance();
    // The date argument, not the instance's own date, becomes the key under which every map entry
    // for today is stored.
    ProgressData progressData = buildProgressData(day, sleepDay, currentDate, settings);
    progressDataHashMap.put(progressData.getDate(), progressData);
    Log.d(TAG, "put progress data into map " + progressData.getDate());
    String[][] summary = buildSummaryData(day, sleepDay);
    numberCardDataHashMap.put(progressData.getDate(), summary);
    ActivityGraphData activityGraphData = buildActivityGraphData(graphDay);
    activityGraphDataHashMap.put(progressData.getDate(), activityGraphData);
    SleepUIData sleepData = buildSleepGraphData(sleepDay);
    sleepUIDataHashMap.put(progressData.getDate(), sleepData);
    List<StoryItem> storyData =
        buildStoryData(day, sleepDay, timelineDay, foodDay, progressData);
    storyDataHashMap.put(progressData.getDate(), storyData);

    // Appended to whatever dates are already listed; prepareViewPager clears and rebuilds the list
    // when LoadFromLocalTask runs.
    progressDates.add(currentDate);
  }

  /**
   * Get last MAX_ITEM_LOADED days progress data, numberCards data, story data and graph data
   * 
   * @see com.obladex.prometheus.story.service.HomeDataLoader.LoadFromLocalTask
   */
  public void loadFromLocal() {
    Log.d(TAG, "load data from local");
    // Reads up to MAX_ITEM_LOADED days ending today; the group's lists are parallel, so one index
    // selects the activity, sleep, timeline, food and graph day of a single date.
    DailyDataGroup dailyDataGroup = storyService.searchActivityDayFromToday(MAX_ITEM_LOADED);
    Settings settings = Settings.currentSettings();

    int index = 0;
    // The loop length comes from the activity list alone, so every other list in the group must
    // hold at least as many entries.
    int count = dailyDataGroup.getActivityDays().size();
    Log.d(TAG, "Activity day size is " + count);
    while (index < count) {
      ActivityDay activityDay = dailyDataGroup.getActivityDays().get(index);
      Log.d(TAG, "Activity date " + activityDay.getDate());
      SleepDay sleepDay = dailyDataGroup.getSleepDays().get(index);
      TimelineDay timelineDay = dailyDataGroup.getTimelineDays().get(index);
      ProgressData progressData =
          buildProgressData(activityDay, sleepDay, dailyDataGroup.getDates().get(index), settings);
      FoodDay foodDay = dailyDataGroup.getFoodDays().get(index);

      // A date already in the maps is overwritten, so reloading the same window replaces older
      // models instead of adding duplicates.
      progressDataHashMap.put(progressData.getDate(), progressData);
      Log.d(TAG, "put progress data into map " + progressData.getDate());
      String[][] summary = buildSummaryData(activityDay, sleepDay);
      numberCardDataHashMap.put(progressData.getDate(), summary);
      GraphDay graphDay = dailyDataGroup.getGraphDays().get(index);
      ActivityGraphData activityGraphData = buildActivityGraphData(graphDay);
      activityGraphDataHashMap.put(progressData.getDate(), activityGraphData);
      SleepUIData sleepData = buildSleepGraphData(sleepDay);
      sleepUIDataHashMap.put(progressData.getDate(), sleepData);
      NotableEventUIData notableEventUIData = buildEventGraphData(timelineDay, activityDay);
      notableEventUIDataHashMap.put(progressData.getDate(), notableEventUIData);
      List<StoryItem> storyData =
          buildStoryData(activityDay, sleepDay, timelineDay, foodDay, progressData);
      storyDataHashMap.put(progressData.getDate(), storyData);

      index++;
    }
  }

  /**
   * Loads data from local in background, prepares the view pager dates, then posts a
   * {@link DailyDataLoadFinishedEvent}.
   */
  private class LoadFromLocalTask extends AsyncTask<Void, Void, Void> {
    /**
     * Runs on an AsyncTask pool thread; prepareViewPager follows loadFromLocal so the date list is
     * rebuilt only after today's window is in the maps.
     */
    @Override
    protected Void doInBackground(Void... params) {
      loadFromLocal();
      prepareViewPager();
      return null;
    }

    /**
     * onPostExecute runs on the main thread after both background steps, so subscribers of the
     * event read fully built maps.
     */
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      Log.d(TAG, "post daily data load finished event");
      DailyDataLoadFinishedEvent event = new DailyDataLoadFinishedEvent();
      PrometheusBus.main.post(event);
    }
  }

  /**
   * Load more user data from local or server when view pager scrolls to left
   * 
   * @param from
   *          the latest date to load, inclusive
   */
  public void loadMoreLeftDays(String from) {
    // from becomes the inclusive end and the start is MAX_ITEM_LOADED - 1 days earlier, so for day
    // D the window is D-2 through D.
    Log.d(TAG, "loadMoreLeftDays from " + from);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateUtil.toDate(from));
    String endDate = DateUtil.dateFormat(calendar);
    calendar.add(Calendar.DAY_OF_MONTH, -MAX_ITEM_LOADED + 1);
    String startDate = DateUtil.dateFormat(calendar);
    // The server is asked only when local storage lacks a day of the window or holds a day flagged
    // as not updated; otherwise the window is rebuilt from local on a pool thread with no network
    // call.
    if (!shouldLoadFromLocal(startDate, endDate)) {
      // loadFromRemote returns at once if another load is pending, so in that case this window is
      // not fetched by this call.
      loadFromRemote(startDate, endDate);
    } else {
      new LoadMoreLeftLocalDayTask(endDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Check is local data available or not
   */
  private boolean hasLocalData(String startDate, String endDate) {
    boolean hasLocalData = false;
    // The count must equal MAX_ITEM_LOADED exactly, so a window with two stored days out of three
    // counts as missing and goes to the server.
    int count = activityDayQueryManager.daysCount(startDate, endDate);
    if (count == HomeDataLoader.MAX_ITEM_LOADED) {
      hasLocalData = true;
    }
    Log.d(TAG, "has local data " + hasLocalData + " " + startDate + " " + endDate);

    return hasLocalData;
  }

  /**
   * 
   * Check whether data can be loaded from local instead of server
   * 
   * @param startDate
   *          the boundary is inclusive
   * @param endDate
   *          the boundary is inclusive
   */
  private boolean shouldLoadFromLocal(String startDate, String endDate) {
    // Load from local only if all days are stored locally and none of them waits for updating
    if (hasLocalData(startDate, endDate) && isDataUpdated(startDate, endDate)) {
      return true;
    }

    return false;
  }

  private boolean isDataUpdated(String startDate, String endDate) {
    // Any day in the window flagged as not updated makes the whole window reload from the server;
    // an empty result means every stored day is current.
    List<ActivityDay> localData =
        activityDayQueryManager.findNotUpdateActivityDay(startDate, endDate);
    if (CollectionUtils.isEmpty(localData)) {
      Log.d(TAG, "is data updated true");
      return true;
    }
    Log.d(TAG, "is data updated false");
    return false;
  }

  /**
   * Reload data only after normal activity entries are edited
   * 
   * @param activityDay
   *          It may be null, then nothing is reloaded
   */
  public void reloadDataAfterEditActivitySession(ActivityDay activityDay, TimelineDay timelineDay) {
    if (activityDay == null) {
      return;
    }

    Log.d(TAG, "reloadDataAfterEditActivitySession");

    Log.d(TAG, "Activity date " + activityDay.getDate());
    // Edits the ProgressData already cached for that date in place, so the date must have been
    // loaded into the maps beforehand; the activity goal is left unchanged.
    ProgressData progressData = progressDataHashMap.get(activityDay.getDate());
    progressData.setActivityPoints(AlgorithmUtil.convertRealPointToDisplayPoint(activityDay
        .getPoints()));

    String[][] summary = numberCardDataHashMap.get(activityDay.getDate());
    // Unlike buildSummaryData, zeros are formatted as numbers here rather than dashes; distance
    // uses one decimal in US locale and calories are rounded to zero places with
    // RoundingMode.DOWN.
    String[] activitySummary =
        new String[] {String.format(Locale.US, "%.1f", activityDay.getDistance()),
            MathUtils.roundStr(activityDay.getCalories(), 0, RoundingMode.DOWN),
            String.valueOf(activityDay.getSteps())};
    Log.d(TAG, "distance summary " + activitySummary[0] + "calories summary " + activitySummary[1]
        + "activity summary " + activitySummary[2]);
    // Replaces row 0 inside the array held by the map, so anyone holding that array sees the new
    // activity figures.
    summary[0] = activitySummary;

    List<StoryItem> storyData = storyDataHashMap.get(activityDay.getDate());
    // Activity and notable event cards are rebuilt from the passed days; sleep, food and remaining
    // cards stay as they were.
    refreshStoryDataByActivityDay(activityDay, timelineDay, storyData);
  }

  public void reloadDataAfterEditSleepSession(SleepDay sleepDay) {
    Log.d(TAG, "reloadDataAfterEditSleepSession");
    if (sleepDay == null) {
      return;
    }
    Log.d(TAG, "Activity date " + sleepDay.getDate());
    // Only the sleep seconds of the cached ProgressData change; its sleep goal keeps the earlier
    // value.
    ProgressData progressData = progressDataHashMap.get(sleepDay.getDate());
    progressData.setSleepSeconds(sleepDay.getSleepDuration());

    String[][] summary = numberCardDataHashMap.get(sleepDay.getDate());
    // Each duration is divided by 60 with integer division before formatting, so 125 becomes 2;
    // zero durations are formatted rather than shown as dashes.
    String[] sleepSummary =
        new String[] {PrometheusUtils.getSleepTime(sleepDay.getAwakeDuration() / 60),
            PrometheusUtils.getSleepTime(sleepDay.getLightSleepDuration() / 60),
            PrometheusUtils.getSleepTime(sleepDay.getDeepSleepDuration() / 60)};
    summary[1] = sleepSummary;
    Log.d(TAG, "awake " + sleepSummary[0] + " light " + sleepSummary[1] + " deep "
        + sleepSummary[2]);

    // The sleep graph entry is replaced by a new object, while the progress and summary entries
    // above are edited in place.
    SleepUIData sleepUIData = buildSleepGraphData(sleepDay);
    sleepUIDataHashMap.put(sleepDay.getDate(), sleepUIData);

    List<StoryItem> storyData = storyDataHashMap.get(sleepDay.getDate());
    refreshStoryDataBySleepDay(sleepDay, storyData);
  }

  /**
   * Load all resources of the given days from server, the responses are handled by
   * batchGetAllResourcesListener
   */
  private void loadFromRemote(String loadStartDate, String loadEndDate) {
    Log.d(TAG, "load from remote");
    // A second call while a response is pending is dropped, not queued, and the stored window
    // stays that of the first call.
    if (isLoading()) {
      return;
    }

    this.loadStartDate = loadStartDate;
    this.loadEndDate = loadEndDate;

    // Set to 1 because one batch request is sent; each of the listener's two callbacks calls
    // updateRequestStatus once, bringing the count back to zero.
    loadingStatus.set(1);
    // All resource types for the window come back in one response, handled by
    // batchGetAllResourcesListener.
    APIClientX.StoryAPI.batchGetAllResource(loadStartDate, loadEndDate, batchGetAllResourcesListener);
  }

  private RequestListener<AllResourcesRequest> batchGetAllResourcesListener =
      new RequestListener<AllResourcesRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          Log.d(TAG, "onErrorResponse " + ((ShineRequestError)error).customData);
          error.getMessage();
          // An error still finishes the load, so the local task runs and shows whatever is stored
          // for the window.
          updateRequestStatus();
        }

        @Override
        public void onResponse(AllResourcesRequest response) {
          Log.d(TAG, "onResponse " + response.customData);

          // Every resource type is saved through its own query manager before the counter drops,
          // so the local task started by updateRequestStatus reads the fresh rows.
          activityDayQueryManager.batchSaveActivityDayToLocal(response.activityDays);
          graphDayQueryManager.batchSaveGraphDayToLocal(response.graphDays);
          sleepDayQueryManager.batchSaveSleepDayToLocal(response.sleepDays);
          foodDayQueryManager.batchSaveFoodDayToLocal(response.foodDays);
          // Timeline days are saved one by one through QueryManagerX rather than by a batch call.
          for (TimelineDay timelineDay : response.timelineDays) {
            queryManager.saveTimelineDayToLocal(timelineDay);
          }

          updateRequestStatus();
        }

      };
  /**
   * Each per-type listener saves one resource type and then calls updateRequestStatus once on
   * success or error, the same counting contract as the batch listener.
   */
  private RequestListener<ActivityDayRequest> batchGetActivityListener =
      new RequestListener<ActivityDayRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          updateRequestStatus();
        }

        @Override
        public void onResponse(ActivityDayRequest response) {
          activityDayQueryManager.batchSaveActivityDayToLocal(response.activityDays);
          updateRequestStatus();
        }
      };

  private RequestListener<SleepDayRequest> batchGetSleepListener =
      new RequestListener<SleepDayRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          updateRequestStatus();
        }

        @Override
        public void onResponse(SleepDayRequest response) {
          sleepDayQueryManager.batchSaveSleepDayToLocal(response.sleepDays);
          updateRequestStatus();
        }
      };

  private RequestListener<GraphDayRequest> batchGetGraphListener =
      new RequestListener<GraphDayRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          updateRequestStatus();
        }

        @Override
        public void onResponse(GraphDayRequest response) {
          graphDayQueryManager.batchSaveGraphDayToLocal(response.graphDays);
          updateRequestStatus();
        }
      };

  private RequestListener<TimelineDayRequest> batchGetTimelineListener =
      new RequestListener<TimelineDayRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          updateRequestStatus();
        }

        @Override
        public void onResponse(TimelineDayRequest response) {
          filterAndSaveTimelineSessions(response);
          updateRequestStatus();
        }

        private void filterAndSaveTimelineSessions(TimelineDayRequest response) {
          for (TimelineDay timelineDay : response.timelineDay) {
            queryManager.saveTimelineDayToLocal(timelineDay);
          }
        }

      };
  private RequestListener<FoodDayRequest> batchGetFoodListener =
      new RequestListener<FoodDayRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          updateRequestStatus();
        }

        @Override
        public void onResponse(FoodDayRequest response) {
          foodDayQueryManager.batchSaveFoodDayToLocal(response.foodDays);
          updateRequestStatus();
        }

        private void filterAndSaveTimelineSessions(TimelineDayRequest response) {
          for (TimelineDay timelineDay : response.timelineDay) {
            queryManager.saveTimelineDayToLocal(timelineDay);
          }
        }

      };

  /**
   * Check the callback responses counts equal to request counts or not
   * 
   * When all the responses are received, then start to load data from local.
   */
  private void updateRequestStatus() {
    Log.d(TAG, "updateRequestStatus");
    // decrementAndGet reaches zero only for the last outstanding response; earlier responses only
    // lower the count.
    if (loadingStatus.decrementAndGet() == 0) {
      // A window not ending today came from a left scroll and is added from local, while one
      // ending today reloads today's window and rebuilds the pager dates. Today's date is read
      // when the response arrives, so a window requested just before midnight and ending that day
      // is handled as a left load.
      if (!DateUtil.dateFormat(Calendar.getInstance()).equals(loadEndDate)) {
        // for loading left days
        new LoadMoreLeftLocalDayTask(loadEndDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        // for refreshing today or the first loading 
        new LoadFromLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }
  }

  /**
   * The view pager only show {@link #MAX_ITEM_SHOW} days
   * 
   * Days more than the range will be loaded in memory by user scroll.
   * 
   */
  private void prepareViewPager() {
    Log.d(TAG, "prepareViewPager");
    // The list is cleared and refilled rather than replaced, so callers holding the reference from
    // getProgessDates see the new dates.
    if (progressDates != null) {
      progressDates.clear();
    }

    Calendar calendar = Calendar.getInstance();
    // Counts days from profile creation through today, inclusive; at most MAX_ITEM_SHOW are listed
    // and canLoadMore records whether older ones remain. For example 41 days gives 30 dates and
    // true, while 12 gives 12 dates and false.
    int dayCounts = getDayCounts(PrometheusUtils.TODAY.startTime);
    if (dayCounts <= MAX_ITEM_SHOW) {
      canLoadMore = false;
    } else {
      dayCounts = MAX_ITEM_SHOW;
      canLoadMore = true;
    }

    int index = 0;
    // Walks back from today inserting each date at index 0, so the list ends oldest first with
    // today last, which refreshCurrentGoalFromSettings relies on.
    while (index < dayCounts) {
      String dateStr = DateUtil.dateFormat(calendar);
      progressDates.add(0, dateStr);
      Log.d(TAG, "add date " + dateStr);
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      index++;
    }
  }

  /**
   * Returns the live list itself, so later clears and expansions show through to the caller.
   */
  public List<String> getProgessDates() {
    return progressDates;
  }

  public boolean isCanLoadMore() {
    return canLoadMore;
  }

  public void refreshCurrentGoalFromSettings() {
    Log.d(TAG, "refresh from changed Settings");
    // Takes the last pager date as the current day, so progressDates must already be filled and
    // hold a cached ProgressData for that date, which is then edited in place.
    String currentDate = progressDates.get(progressDates.size() - 1);
    ProgressData progressData = progressDataHashMap.get(currentDate);
    Settings lastSettings = QueryManagerX.getInstance().getLastSettings();
    Log.d(TAG, "current settings goal: activity " + lastSettings.getActivityGoal() + " sleep "
        + lastSettings.getSleepGoal());
    // A stored activity day gets the new goal and is saved; when none exists, an empty day for
    // that date is created with the goal and saved, so the goal persists for later loads.
    ActivityDay currentActDay = activityDayQueryManager.findActivityDayByDay(currentDate);
    if (currentActDay != null) {
      currentActDay.setGoal(lastSettings.getActivityGoal());
      // ProgressData gets the goal in display points via AlgorithmUtil, while the stored day keeps
      // the raw goal.
      progressData.setActivityGoal(AlgorithmUtil
          .convertRealPointToDisplayPoint(lastSettings.getActivityGoal()));
      activityDayQueryManager.save(currentActDay);
    } else {
      // build brand new one
      currentActDay = ActivityDay.createEmptyInstance();
      currentActDay.setGoal(lastSettings.getActivityGoal());
      currentActDay.setDate(currentDate);
      progressData.setActivityGoal(AlgorithmUtil
          .convertRealPointToDisplayPoint(lastSettings.getActivityGoal()));
      activityDayQueryManager.save(currentActDay);
    }

    // The sleep goal changes only when a sleep day already exists; otherwise neither storage nor
    // ProgressData receives the new sleep goal.
    SleepDay currentSleepDay = sleepDayQueryManager.findSleepDayByDay(currentDate, false);
    if (currentSleepDay != null) {
      currentSleepDay.setGoal(lastSettings.getSleepGoal());
      progressData.setSleepGoal(lastSettings.getSleepGoal());
      sleepDayQueryManager.save(currentSleepDay);
    }

    // Puts back the same object under the same key, which leaves the LinkedHashMap order
    // unchanged.
    progressDataHashMap.put(currentDate, progressData);
  }

  public String[][] getRemainingCardData() {
    return remainingCardData;
  }

  /**
   * Number of dates the last expandViewPager call prepended; reset to zero at the start of each
   * call.
   */
  public int getExpandCounts() {
    return expandCounts;
  }

  /**
   * Each of these getters hands out the live map, so callers see entries added later by background
   * loads.
   */
  public HashMap<String, ProgressData> getProgressDataHashMap() {
    return progressDataHashMap;
  }

  public HashMap<String, SleepUIData> getSleepUIDataHashMap() {
    return sleepUIDataHashMap;
  }

  public HashMap<String, NotableEventUIData> getNotableEventUIDataHashMap() {
    return notableEventUIDataHashMap;
  }

  public HashMap<String, ActivityGraphData> getActivityGraphDataHashMap() {
    return activityGraphDataHashMap;
  }

  public HashMap<String, String[][]> getNumberCardDataHashMap() {
    return numberCardDataHashMap;
  }

  public HashMap<String, List<StoryItem>> getStoryDataHashMap() {
    return storyDataHashMap;
  }

  public void clearStartDates() {
    if (progressDates != null) {
      progressDates.clear();
    }
  }

  /**
   * Empties five of the six date maps; progressDates is not touched, so pager dates survive a
   * refresh.
   */
  public void clearLocal() {
    progressDataHashMap.clear();
    numberCardDataHashMap.clear();
    storyDataHashMap.clear();
    activityGraphDataHashMap.clear();
    sleepUIDataHashMap.clear();
  }

  public void refreshFromLocal() {
    Log.d(TAG, "refresh from local");
    // loadFromLocal runs on the caller's thread, not through an AsyncTask, and no load-finished
    // event is posted afterwards.
    clearLocal();
    loadFromLocal();
  }

  /**
   * Expand the view pager to past by at most MAX_ITEM_SHOW days
   */
  public void expandViewPager() {
    Calendar calendar = Calendar.getInstance();
    // Starts from the day before the oldest listed date, so progressDates must not be empty.
    calendar.setTime(DateUtil.toDate(progressDates.get(0)));
    calendar.add(Calendar.DAY_OF_MONTH, -1);

    // getSpecificDayRange receives seconds here, the calendar's milliseconds divided by 1000.
    DayRange range = DateUtil.getSpecificDayRange(calendar.getTimeInMillis() / 1000);
    int dayCount = 0;
    expandCounts = 0;
    // Days from profile creation through that earlier day, inclusive, capped at MAX_ITEM_SHOW; for
    // example 12 remaining days give expandCounts 12 and canLoadMore false, while 50 give 30 and
    // true.
    dayCount = getDayCounts(range.startTime);
    if (dayCount <= MAX_ITEM_SHOW) {
      expandCounts = dayCount;
      canLoadMore = false;
    } else {
      expandCounts = MAX_ITEM_SHOW;
      canLoadMore = true;
    }

    int index = 0;
    // Prepends while walking backwards, so the list stays oldest first.
    while (index < expandCounts) {
      String dateStr = DateUtil.dateFormat(calendar);
      progressDates.add(0, dateStr);
      Log.d(TAG, "add date " + dateStr);
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      index++;
    }
  }

  /**
   * Count the days from the day the profile was created to the given time, both inclusive
   */
  public int getDayCounts(long timeInMillis) {
    Log.d(TAG, "getDayCounts " + timeInMillis);
    // The creation time is reduced to the start of its day, so any hour of that day counts as the
    // first day.
    long createTimestamp = ProfileService.getInstance().getCurrentProfile().getCreatedAt();
    Log.d(TAG, "createTimestamp " + createTimestamp);
    DayRange range = DateUtil.getSpecificDayRange(createTimestamp);

    int dayCount = 0;
    // One is added to the interval so both ends count: an interval of 0 yields 1 and an interval
    // of 1 yields 2.
    dayCount = DateUtil.intervalDays(range.startTime, timeInMillis);
    Log.d(TAG, "get day counts " + (dayCount + 1));
    return dayCount + 1;
  }

  public void addNewRequest(String reqParam) {
    // The push uses the lock sendRequestRunnable holds while it checks the stack size and clears
    // isRunning, so a new request cannot fall between that check and the reset.
    synchronized (requestStack) {
      Log.d("LoadingModules", "Add new request " + reqParam);
      requestStack.push(reqParam);
    }
    // compareAndSet lets only one caller start the runnable; later calls just push their date and
    // leave it to the running loop.
    if (isRunning.compareAndSet(false, true)) {
      Log.d("LoadingModules", "Start sending request");
      startSendingRequest();
    } else {
      Log.d("LoadingModules", "The handler is running, don't need to start again");
    }
  }

  private void loadMoreLeftFromLocal(String from) {
    Log.d(TAG, "loadMoreLeftFromLocal " + from);
    // Reads up to MAX_ITEM_LOADED days ending at from and fills every date map for them;
    // progressDates is left to expandViewPager.
    DailyDataGroup dailyDataGroup = storyService.searchActivityDayFromSomeday(from, MAX_ITEM_LOADED);

    int index = 0;
    int count = dailyDataGroup.getActivityDays().size();
    Settings settings = Settings.currentSettings();
    while (index < count) {

      ActivityDay activityDay = dailyDataGroup.getActivityDays().get(index);
      SleepDay sleepDay = dailyDataGroup.getSleepDays().get(index);
      TimelineDay timelineDay = dailyDataGroup.getTimelineDays().get(index);
      FoodDay foodDay = dailyDataGroup.getFoodDays().get(index);

      ProgressData progressData =
          buildProgressData(activityDay, sleepDay, dailyDataGroup.getDates().get(index), settings);
      progressDataHashMap.put(progressData.getDate(), progressData);
      Log.d(TAG, "add progress " + progressData.getDate());

      String[][] summary = buildSummaryData(activityDay, sleepDay);
      numberCardDataHashMap.put(progressData.getDate(), summary);

      GraphDay graphDay = dailyDataGroup.getGraphDays().get(index);
      ActivityGraphData activityGraphData = buildActivityGraphData(graphDay);
      activityGraphDataHashMap.put(progressData.getDate(), activityGraphData);

      List<StoryItem> storyData =
          buildStoryData(activityDay, sleepDay, timelineDay, foodDay, progressData);
      storyDataHashMap.put(progressData.getDate(), storyData);

      SleepUIData sleepUIData = buildSleepGraphData(sleepDay);
      sleepUIDataHashMap.put(progressData.getDate(), sleepUIData);

      NotableEventUIData notableEventUIData = buildEventGraphData(timelineDay, activityDay);
      notableEventUIDataHashMap.put(progressData.getDate(), notableEventUIData);

      index++;
    }
  }

  /**
   * Build progress data
   */
  private ProgressData buildProgressData(ActivityDay activityDay, SleepDay sleepDay, String date,
      Settings settings) {
    ProgressData progressData = new ProgressData();

    // A blank activity date marks a day with no stored record: the goal comes from Settings, no
    // points are set, and hasActivityData lets the UI tell an empty day from a zero-point day.
    if (StringUtils.isNotBlank(activityDay.getDate())) {

      progressData.setActivityGoal(AlgorithmUtil.convertRealPointToDisplayPoint(activityDay
          .getGoal()));
      progressData.setActivityPoints(AlgorithmUtil.convertRealPointToDisplayPoint(activityDay
          .getPoints()));

      progressData.setHasActivityData(true);
    } else {
      Log.d(TAG, "activity day has not date " + date);
      progressData.setActivityGoal(AlgorithmUtil
          .convertRealPointToDisplayPoint(settings.getActivityGoal()));
      progressData.setHasActivityData(false);
    }

    if (StringUtils.isNotBlank(sleepDay.getDate())) {
      // Sleep goals are copied as stored, without the display-point conversion applied to activity
      // goals.
      progressData.setSleepGoal(sleepDay.getGoal());
      progressData.setSleepSeconds(sleepDay.getSleepDuration());

      progressData.setHasSleepData(true);
    } else {
      progressData.setSleepGoal(settings.getSleepGoal());
      progressData.setHasSleepData(false);
    }

    // The date argument is used rather than the day's own date, so days without records still get
    // a key.
    progressData.setDate(date);

    return progressData;
  }

  /**
   * Build sleep graph data
   */
  private SleepUIData buildSleepGraphData(SleepDay sleepDay) {
    SleepUIData sleepGraphData = new SleepUIData();
    // A blank date or no sessions yields an empty SleepUIData, so the map always receives a value
    // for the date.
    if (StringUtils.isNotBlank(sleepDay.getDate())) {
      List<SleepSession> sleepSessions = sleepDay.getSessions();

      if (CollectionUtils.isNotEmpty(sleepSessions)) {
        sleepGraphData = addSleepUIDatas(sleepSessions, sleepDay.getTimezoneOffset());
      }
    }
    return sleepGraphData;
  }

  /**
   * Build summary data
   */
  private String[][] buildSummaryData(ActivityDay activityDay, SleepDay sleepDay) {
    String[] activitySummary;
    // A blank date, or any zero value, shows as a dash; distance 3.46 formats as 3.5 in US locale,
    // and calories are rounded to zero places with RoundingMode.DOWN.
    if (StringUtils.isNotBlank(activityDay.getDate())) {
      activitySummary = new String[3];
      activitySummary[0] =
          activityDay.getDistance() == 0 ? "-" : String.format(Locale.US, "%.1f",
              activityDay.getDistance());
      activitySummary[1] =
          activityDay.getCalories() == 0 ? "-" : MathUtils.roundStr(activityDay.getCalories(), 0,
              RoundingMode.DOWN);
      activitySummary[2] =
          activityDay.getSteps() == 0 ? "-" : String.valueOf(activityDay.getSteps());
    } else {
      activitySummary = new String[] {"-", "-", "-"};
    }

    String[] sleepSummary;
    if (StringUtils.isNotBlank(sleepDay.getDate())) {
      sleepSummary = new String[3];
      // Durations are divided by 60 with integer division before formatting, so 59 becomes 0 and
      // is formatted, since the zero check uses the undivided value.
      int awakeDuration = sleepDay.getAwakeDuration();
      int lightDuration = sleepDay.getLightSleepDuration();
      int deepDuration = sleepDay.getDeepSleepDuration();
      sleepSummary[0] =
          awakeDuration == 0 ? "-" : PrometheusUtils.getSleepTime(awakeDuration / 60);
      sleepSummary[1] =
          lightDuration == 0 ? "-" : PrometheusUtils.getSleepTime(lightDuration / 60);
      sleepSummary[2] = deepDuration == 0 ? "-" : PrometheusUtils.getSleepTime(deepDuration / 60);
    } else {
      sleepSummary = new String[] {"-", "-", "-"};
    }

    // The rows assigned below replace the arrays allocated by new String[2][3].
    String[][] summary = new String[2][3];
    summary[0] = activitySummary;
    summary[1] = sleepSummary;

    return summary;
  }

  /**
   * Build story data
   */
  private List<StoryItem> buildStoryData(ActivityDay activityDay, SleepDay sleepDay,
      TimelineDay timelineDay, FoodDay foodDay, ProgressData progressData) {
    List<StoryItem> storyItems = new ArrayList<StoryItem>();
    // Cards are gathered from each source whose day has a date and non-empty sessions or items, in
    // the order activity, sleep, timeline, food, then the remaining card.
    if (StringUtils.isNotBlank(activityDay.getDate())) {
      List<ActivitySession> activitySessions = activityDay.getSessions();
      if (CollectionUtils.isNotEmpty(activitySessions)) {
        storyItems.addAll(addActivitySessionCards(activitySessions, activityDay.getTimezoneOffset()));
      }
    }

    if (StringUtils.isNotBlank(sleepDay.getDate())) {
      List<SleepSession> sleepSessions = sleepDay.getSessions();
      if (CollectionUtils.isNotEmpty(sleepSessions)) {
        storyItems.addAll(addSleepSessionCards(sleepSessions, sleepDay.getTimezoneOffset()));
      }
    }

    if (StringUtils.isNotBlank(timelineDay.getDate())) {
      List<TimelineSession> timelineSessions = timelineDay.getSessions();
      if (CollectionUtils.isNotEmpty(timelineSessions)) {
        storyItems.addAll(addNotableEventCards(timelineSessions, timelineDay.getTimezoneOffset()));
      }
    }

    if (StringUtils.isNotBlank(foodDay.getDate())) {
      List<FoodItem> foodItems = foodDay.getItems();
      if (CollectionUtils.isNotEmpty(foodItems)) {
        storyItems.addAll(addFoodCards(foodItems, foodDay.getTimezoneOffset()));
      }
    }

    // The remaining card carries the ProgressData object itself, so later in-place edits to that
    // object show on the card.
    if (StringUtils.isNotEmpty(progressData.getDate())) {
      List<StoryItem> tmp = new ArrayList<StoryItem>();
      addRemainingCard(progressData, tmp);
      storyItems.addAll(tmp);
    }

    // Collections.sort is stable, so cards with equal timestamps keep the gathering order above.
    Collections.sort(storyItems, storyDescComparator);
    return storyItems;
  }

  /**
   * Replace activity and notable event story cards with the ones built from the given days
   */
  private void refreshStoryDataByActivityDay(ActivityDay activityDay, TimelineDay timelineDay,
      List<StoryItem> storyItems) {
    Log.d(TAG, "refreshStoryDataByActivityDay");
    if (CollectionUtils.isNotEmpty(storyItems)) {
      // remove all Activity type and Notable event type story items
      Log.d(TAG, "story item size " + storyItems.size());
      // Iterator.remove deletes while walking, avoiding the ConcurrentModificationException that
      // removing inside a for-each loop raises.
      Iterator<StoryItem> it = storyItems.iterator();
      while (it.hasNext()) {
        StoryItem storyItem = it.next();
        // The list is edited in place, so the map entry keeps the same list.
        if (storyItem.getItemType() == StoryItem.STORY_ITEM_TYPE_ACTIVITY
            || storyItem.getItemType() == StoryItem.STORY_ITEM_TYPE_NOTABLE_EVENT) {
          Log.d(TAG, "remove activity type item");
          it.remove();
        }
      }
    }

    // New cards are built only when the passed day has a date and sessions, so passing an empty
    // day just drops the old cards.
    if (StringUtils.isNotBlank(activityDay.getDate())) {
      List<ActivitySession> activitySessions = activityDay.getSessions();
      if (CollectionUtils.isNotEmpty(activitySessions)) {
        List<StoryItem> newActivityStoryItems =
            addActivitySessionCards(activitySessions, activityDay.getTimezoneOffset());
        Log.d(TAG, "add new stories " + newActivityStoryItems.size());
        storyItems.addAll(newActivityStoryItems);
      }
    }

    if (StringUtils.isNotBlank(timelineDay.getDate())) {
      List<TimelineSession> timelineSessions = timelineDay.getSessions();
      if (CollectionUtils.isNotEmpty(timelineSessions)) {
        List<StoryItem> newTimelineStoryItems =
            addNotableEventCards(timelineSessions, timelineDay.getTimezoneOffset());
        Log.d(TAG, "add notable event cards  " + newTimelineStoryItems.size());
        storyItems.addAll(newTimelineStoryItems);
      }
    }
    // The whole list is sorted again because new cards were appended after the kept ones.
    Collections.sort(storyItems, storyDescComparator);
  }

  /**
   * Replace sleep story cards with the ones built from the given sleep day
   */
  private void refreshStoryDataBySleepDay(SleepDay sleepDay, List<StoryItem> storyItems) {
    Log.d(TAG, "refreshStoryDataByASleepDay");
    // Only sleep cards are dropped; activity, notable event, food and remaining cards keep their
    // entries until the sort below.
    if (CollectionUtils.isNotEmpty(storyItems)) {
      Log.d(TAG, "story item size " + storyItems.size());
      Iterator<StoryItem> it = storyItems.iterator();
      while (it.hasNext()) {
        StoryItem storyItem = it.next();
        // remove sleep type story items
        if (storyItem.getItemType() == StoryItem.STORY_ITEM_TYPE_SLEEP) {
          it.remove();
        }
      }
    }

    if (StringUtils.isNotBlank(sleepDay.getDate())) {
      List<SleepSession> sleepSessions = sleepDay.getSessions();
      if (CollectionUtils.isNotEmpty(sleepSessions)) {
        List<StoryItem> newSleepStoryItems =
            addSleepSessionCards(sleepSessions, sleepDay.getTimezoneOffset());
        Log.d(TAG, "add new stories " + newSleepStoryItems.size());
        storyItems.addAll(newSleepStoryItems);
      }
    }
    Collections.sort(storyItems, storyDescComparator);
  }

  /**
   * Add story cards with type of activity session
   */
  private List<StoryItem> addActivitySessionCards(List<ActivitySession> activitySessions,
      int timezoneOffset) {
    List<StoryItem> activityStories = new ArrayList<StoryItem>();

    for (ActivitySession activitySession : activitySessions) {
      // Gap sessions and deleted sessions get no card.
      if (!activitySession.isGapSession() && !activitySession.isDeleted()) {
        StoryItem storyItem = convertActivitySessionToActivityStory(activitySession, timezoneOffset);
        activityStories.add(storyItem);
      }
    }
    return activityStories;
  }

  /**
   * Add story items with type of sleep session
   */
  private List<StoryItem> addSleepSessionCards(List<SleepSession> items, int timezoneOffset) {
    List<StoryItem> sleepStories = new ArrayList<StoryItem>();
    for (SleepSession sleepSession : items) {
      // Deleted sleep sessions get no card.
      if (!sleepSession.isDeleted()) {
        StoryItem storyItem = convertSleepSessionToSleepStory(sleepSession, timezoneOffset);
        sleepStories.add(storyItem);
      }
    }
    return sleepStories;
  }
  
  /*
   * Add notable event to summary card 
   */
  private NotableEventUIData addEventUIDatas(List<TimelineSession> timelineSessions, int timezoneOffset) {
    // Each matching HIT_GOAL notable event replaces the previous result, so the last one in list
    // order wins; with no match an empty NotableEventUIData is returned.
    NotableEventUIData eventUIData = new NotableEventUIData();
      for (TimelineSession timelineSession : timelineSessions) {
        // event session of notable event type
        if (timelineSession.getType() == TimelineType.NOTABLE_EVENT
            && timelineSession.getEventType() == EventType.HIT_GOAL) {
          eventUIData = setNotableEventUIData(timelineSession, timezoneOffset);
        }
      }
    return eventUIData;
  }

  /**
   * Add timeline session to story card
   */
  private List<StoryItem> addNotableEventCards(List<TimelineSession> timelineSessions,
      int timezoneOffset) {
    List<StoryItem> storyItems = new ArrayList<StoryItem>();
    // Only HIT_GOAL notable events and timezone changes become cards, the latter built by
    // TimezoneService; all other timeline sessions are skipped.
    for (TimelineSession timelineSession : timelineSessions) {
      // event session of notable event type
      if (timelineSession.getType() == TimelineType.NOTABLE_EVENT
          && timelineSession.getEventType() == EventType.HIT_GOAL) {
        StoryItem storyItem = convertNotableEventToStory(timelineSession, timezoneOffset);
        storyItems.add(storyItem);
      } else if (timelineSession.getType() == TimelineType.TIMEZONE_CHANGE) {
        // timezone change session
        StoryItem storyItem = TimezoneService.getInstance().convertTimezoneToStory(timelineSession);
        storyItems.add(storyItem);
      }
    }
    return storyItems;
  }

  /**
   * Service method for converting activity session to activity story
   */
  private StoryItem convertActivitySessionToActivityStory(ActivitySession activitySession,
      int timezoneOffset) {
    // The sort key is the session start time, so the card's place in the story follows when the
    // session began.
    StoryItem storyItem = new StoryItem();
    storyItem.setItemType(StoryItem.STORY_ITEM_TYPE_ACTIVITY);
    storyItem.setTimeStamp(activitySession.getStartTime());
    ActivityUIData activityUIData = new ActivityUIData(activitySession, timezoneOffset);
    storyItem.setData(activityUIData);
    return storyItem;
  }

  /**
   * Service method for converting timelineSession to notable event story
   */
  private StoryItem convertNotableEventToStory(TimelineSession timelineSession, int timezoneOffset) {
    StoryItem storyItem = new StoryItem();
    storyItem.setTimeStamp(timelineSession.getTimestamp());
    // Only notable event sessions get an item type and data; for any other type the card carries
    // just its timestamp.
    if (timelineSession.getType() == TimelineType.NOTABLE_EVENT) {
      storyItem.setItemType(StoryItem.STORY_ITEM_TYPE_NOTABLE_EVENT);
      NotableEventUIData eventUIData = new NotableEventUIData();
      eventUIData.setEventType(timelineSession.getEventType());
      eventUIData.setType(TimelineType.NOTABLE_EVENT);
      eventUIData.setTimezoneOffset(timezoneOffset);
      // The shown time uses the offset of the session's own timeline day, or today's offset when
      // the session has none, while the passed offset is stored separately on the data.
      int curTimezoneOffset = timelineSession.getTimelineDay() == null ? 
          PrometheusUtils.TODAY.timezoneOffset : timelineSession.getTimelineDay().getTimezoneOffset();
      eventUIData.setTime(TimeUtils.convertNormalTime(timelineSession.getTimestamp(), curTimezoneOffset));
      storyItem.setData(eventUIData);
    }
    return storyItem;
  }

  /**
   * Service method for converting sleep session to sleep story
   */
  private StoryItem convertSleepSessionToSleepStory(SleepSession sleepSession, int timezoneOffset) {
    StoryItem storyItem = new StoryItem();
    storyItem.setItemType(StoryItem.STORY_ITEM_TYPE_SLEEP);
    storyItem.setTimeStamp(sleepSession.getTimestamp());
    SleepUIData sleepUIData = setSleepUDataValues(sleepSession, timezoneOffset);
    storyItem.setData(sleepUIData);
    return storyItem;
  }

  /**
   * Add story items for the food items
   */
  private List<StoryItem> addFoodCards(List<FoodItem> foodItems, int timezoneOffset) {
    List<StoryItem> storyItems = new ArrayList<StoryItem>();
    for (FoodItem foodItem : foodItems) {
      // Null entries in the food list are skipped.
      if (foodItem != null) {
        StoryItem storyItem = convertFoodItemToFoodStory(foodItem, timezoneOffset);
        storyItems.add(storyItem);
      }
    }
    return storyItems;
  }

  /**
   * Convert food item to story
   */
  private StoryItem convertFoodItemToFoodStory(FoodItem foodItem, int timezoneOffset) {
    StoryItem storyItem = new StoryItem();
    storyItem.setItemType(StoryItem.STORY_ITEM_TYPE_FOOD);
    storyItem.setTimeStamp(foodItem.getTimestamp());
    FoodUIData foodUIDDta = new FoodUIData(foodItem, timezoneOffset);
    storyItem.setData(foodUIDDta);
    return storyItem;
  }

  /**
   * Add a card holding the progress data of the day
   */
  private void addRemainingCard(ProgressData progressData, List<StoryItem> storyItems) {
    // No timestamp is set on this card, so its place after sorting depends on the timestamp a new
    // StoryItem starts with.
    StoryItem storyItem = new StoryItem();
    storyItem.setData(progressData);
    storyItem.setItemType(StoryItem.STORY_ITEM_REMAING_CARD); // progress
    storyItems.add(storyItem);
  }

  /**
   * Generate sleep UI data for generating sleep graph
   */
  private SleepUIData setSleepUDataValues(SleepSession session, int timezoneOffset) {
    return new SleepUIData(session, timezoneOffset);
  }
  
  private NotableEventUIData setNotableEventUIData(TimelineSession session, int timezoneOffset) {
    return new NotableEventUIData(session, timezoneOffset);
  }
  
  private SleepUIData addSleepUIDatas(List<SleepSession> sessions, int timezoneOffset) {
    // Each session overwrites the result, so the graph shows only the last session in list order;
    // an empty list returns an empty SleepUIData.
    SleepUIData sleepUIData = new SleepUIData();
      for (SleepSession sleepSession : sessions) {
              sleepUIData = setSleepUDataValues(sleepSession, timezoneOffset);
      }
    return sleepUIData;
  }

  /**
   * Convert activity data of a day to active graph indexed by timestamps
   * 
   * Use locallized startTime and endTime of one day, to generate each timestamp ticks in graph
   */
  private ActivityGraphData buildActivityGraphData(GraphDay graphDay) {
    ActivityGraphData activityGraphData = null;
    Log.d(TAG, "buildActivityGraphData");
    // A blank date or no items gives an empty grid with one slot per GRAPH_ITEM_RESOLUTION of 900
    // seconds across the day, and fixed quarter-day legends.
    if (!StringUtils.isNotBlank(graphDay.getDate())
        || graphDay.getItems().size() <= 0) {
      activityGraphData = new ActivityGraphData();
      // one point per GRAPH_ITEM_RESOLUTION seconds of a whole day
      activityGraphData.setNumberOfElements(DateUtil.SECONDS_OF_A_DAY / GRAPH_ITEM_RESOLUTION);
      activityGraphData.setLegends(Arrays.asList("12am", "6am", "12pm", "6pm", "12am"));
      activityGraphData.setUnscaledPoints(new ArrayList<Float>());
    } else {
      activityGraphData = new ActivityGraphData();
      List<Float> graphItems = new ArrayList<Float>();
      
      // The day range is computed in the timezone built from the day's own offset, not the
      // device's.
      TimeZone timezone = DateUtil.getTimeZoneByOffset(graphDay.getTimezoneOffset());
      DayRange range = DateUtil.getSpecificDayRange(DateUtil.toDate(
          graphDay.getDate(), timezone).getTime() / 1000, timezone);
      int startTimestamp = (int) range.startTime;
      int endTimestamp = (int)range.endTime;
      // The grid starts at the earlier of the day start and the first item, so items before the
      // day start are not cut off.
      int s = Math.min(
          startTimestamp, graphDay.getItems().get(0).getTimestamp());
      // index marks the end of the next slot; with s = 1000 and a first item at 3700, slots ending
      // at 1900, 2800 and 3700 get zeros and index stops at 4600.
      int index = s + GRAPH_ITEM_RESOLUTION;
      // Slots from the graph start up to the first item hold zero.
      while (index <= graphDay.getItems().get(0).getTimestamp()) {
        graphItems.add(0F);
        index = index + GRAPH_ITEM_RESOLUTION;
      }

      // Each item fills every slot ending at or before its timestamp plus one resolution, so a gap
      // before an item takes that item's value times 1000. Continuing the example, an item at 3700
      // with value 0.5 adds one point of 500 and moves index to 5500; an item inside a slot
      // already passed adds nothing.
      for (GraphItem item : graphDay.getItems()) {
        while (index <= item.getTimestamp() + GRAPH_ITEM_RESOLUTION) {
          graphItems.add(1000F * (float) item.getValue());
          index = index + GRAPH_ITEM_RESOLUTION;
          // Items past the day end push endTimestamp out, so the element count and legends cover
          // them.
          if (item.getTimestamp() > endTimestamp) {
            endTimestamp = item.getTimestamp();
          }
        }
      }
      activityGraphData.setUnscaledPoints(graphItems);
      // The element count comes from s to endTimestamp, not from the points added, so the graph
      // width spans the whole range even when the points stop early.
      activityGraphData.setNumberOfElements(calculateElementNumbers(s, endTimestamp));
      // Timezone changes recorded for the day switch the legends from fixed labels to local times
      // computed for each tick.
      activityGraphData.setLegends(getLegends(s, endTimestamp, TimezoneService.getInstance().findTimezoneChanges(graphDay.getDate())));
    }

    return activityGraphData;
  }
  
  private NotableEventUIData buildEventGraphData(TimelineDay timelineDay, ActivityDay activityDay) {
    NotableEventUIData notableEventGraphData = new NotableEventUIData();
    // Gated on the activity day's date, not the timeline day's, so timeline events are ignored on
    // days without an activity record.
    if (StringUtils.isNotBlank(activityDay.getDate())) {
      List<TimelineSession> timelineSessions = timelineDay.getSessions();
      if (CollectionUtils.isNotEmpty(timelineSessions)) {
        notableEventGraphData = addEventUIDatas(timelineSessions, timelineDay.getTimezoneOffset());
      }
    }
    return notableEventGraphData;
  }

  /**
   * Calculate how many points in graph
   * 
   * Step is GRAPH_ITEM_RESOLUTION
   */
  private int calculateElementNumbers(int startTimestamp, int endTimestamp) {
    // Ceiling division by the resolution: a span of 86399 or 86400 seconds gives 96 points, and
    // 86401 gives 97.
    return (endTimestamp - startTimestamp + GRAPH_ITEM_RESOLUTION - 1) / GRAPH_ITEM_RESOLUTION;
  }

  /**
   * Calculate x axis value in active graph, mainly by calculating by resolution on timestamp
   */
  private List<String> getLegends(int startTimestamp, int endTimestamp, List<TimelineSession> timezoneItems) {
    List<String> returnStrings = new ArrayList<String>();
    // Without timezone changes the five labels are fixed; otherwise five tick timestamps are
    // turned into local times using the offset in force at each.
    if (CollectionUtils.isEmpty(timezoneItems)) {
      returnStrings = Arrays.asList("12am", "6am", "12pm", "6pm", "12am");
    } else {
      List<Integer> oldStamps = getListTimestampFromDay(startTimestamp, endTimestamp); 
      List<long[]> newStamps = getListTimezoneChangedTimestampFromDay(startTimestamp, timezoneItems);
      returnStrings = mergeListTimestampsWithListTimezones(oldStamps, newStamps);
    }
    
    return returnStrings;
  }
  
  private List<Integer> getListTimestampFromDay(int startTimestamp, int endTimestamp) {
    List<Integer> listTimestamp = new ArrayList<Integer>();
    long startLong = startTimestamp;
    long endLong = endTimestamp;
    // Five ticks at the start, quarter, half, three-quarter and end of the span, midpoints rounded
    // half up; for start 0 and end 86399 the middle is 43200, the quarters 21600 and 64800, and
    // the last tick 86400, one past the end.
    final int dayEndTimestamp = endTimestamp + 1;
    final long middleStamp = (startLong + endLong + 1) / 2;
    int stampLeft00 = startTimestamp;
    int stampLeft06 = (int)((startLong + middleStamp + 1) / 2);
    int stampRight12 = (int)middleStamp;
    int stampRight18 = (int)((endLong + middleStamp + 1) / 2);
    listTimestamp.add(stampLeft00);
    listTimestamp.add(stampLeft06);
    listTimestamp.add(stampRight12);
    listTimestamp.add(stampRight18);
    listTimestamp.add(dayEndTimestamp);
    return listTimestamp;
  }
  
  private List<long[]> getListTimezoneChangedTimestampFromDay(int dayStartTimestamp,
      List<TimelineSession> timezoneItems) {
    List<long[]> listTimestamp = new ArrayList<long[]>();
    TimelineSession firstItem = timezoneItems.get(0);
    // The first entry pairs the day start with the offset before the first change, then each
    // change adds its time and the offset after it; timezoneItems must not be empty and must be in
    // ascending time for getTimezoneOffsetAtTimestamp to stop correctly.
    long[] timestampData = new long[] { dayStartTimestamp, firstItem.getBeforeTimezoneOffset() };
    long[] changedTimezoneData = new long[] { firstItem.getTimestamp(), firstItem.getAfterTimezoneOffset() };
    listTimestamp.add(timestampData);
    listTimestamp.add(changedTimezoneData);
    for (int i = 1; i < timezoneItems.size(); i++) {
      TimelineSession item = timezoneItems.get(i);
      changedTimezoneData = new long[] {item.getTimestamp(), item.getAfterTimezoneOffset()}; 
      listTimestamp.add(changedTimezoneData);
    }
    
    return listTimestamp;
  }
  
  private List<String> mergeListTimestampsWithListTimezones(List<Integer> listOldStamps, List<long[]> listNewStamps) {
    List<String> returnList = new ArrayList<String>();
    // Starting at Float.MAX_VALUE makes the first label always carry the zone name; later labels
    // carry it only when the offset differs from the previous label's.
    double prevTimezoneOffset = Float.MAX_VALUE;
    for (int i = 0; i < listOldStamps.size(); i++) {
      long stamp = listOldStamps.get(i);
      double timezone = getTimezoneOffsetAtTimestamp(stamp, listNewStamps);
      String stringTime;
      if (prevTimezoneOffset != timezone) {
        stringTime = getTimeStringFromTimestampAndTimezone(stamp, timezone, true);
      }
      else {
        stringTime = getTimeStringFromTimestampAndTimezone(stamp, timezone, false);
      }
      prevTimezoneOffset = timezone;
      returnList.add(stringTime);
    }
    return returnList;
  }
  
  private String getTimeStringFromTimestampAndTimezone(long timestamp, double timezoneOffset, boolean timezoneStringOn) {
    String timezone = DateUtil.getTimezoneStringFromTimezoneOffset(timezoneOffset);
    String resolvedTime = DateUtil.convertTimestampToHourAndMinuteFormat(timestamp, (long)timezoneOffset);
    // With timezoneStringOn the zone name goes on a second line under the time, joined by a
    // newline.
    if (timezoneStringOn) {
      resolvedTime = String.format("%s\n%s", resolvedTime, timezone);
    }
    return resolvedTime;
  }
  
  private double getTimezoneOffsetAtTimestamp(long timestamp, List<long[]> listTimezones) {
    // Starts with the first entry's offset and steps forward while the timestamp is at or after an
    // entry's time, stopping at the first later one; with entries (1000, a) and (5000, b), 3000
    // gives a and 6000 gives b.
    double offset = listTimezones.get(0)[1];
    for (int i = 1; i < listTimezones.size(); i++) {
      if (timestamp >= listTimezones.get(i)[0]) {
        offset = listTimezones.get(i)[1];
      }
      else {
        break;
      }
    }
    return offset;
  }

  private void startSendingRequest() {
    isRunning.set(true);
    // The DELAY_TIME of 200 ms lets requests that arrive in quick succession pile up, and each run
    // then takes at most one of them.
    threadHandler.postDelayed(sendRequestRunnable, DELAY_TIME);
  }

  private Runnable sendRequestRunnable = new Runnable() {

    @Override
    public void run() {
      synchronized (requestStack) {
        // While a load is pending no request is taken, so requests stay in the stack and are
        // retried every DELAY_TIME ms.
        if (!isLoading()) {
          String startDate = requestStack.pop();
          // Dates already held in progressDataHashMap are skipped, so scrolling back over loaded
          // days starts no load; a null pop means nothing was queued.
          if (startDate != null && !progressDataHashMap.containsKey(startDate)) {
            loadMoreLeftDays(startDate);
          }
        }

        // If request stack is not empty, then put current task into message queue to resend
        // requests
        if (requestStack.size() > 0) {
          // Posts itself again while requests remain, and clears isRunning only under the lock
          // once the stack is empty, so addNewRequest can restart the loop.
          threadHandler.postDelayed(sendRequestRunnable, DELAY_TIME);
        } else {
          isRunning.set(false);
        }
      }
    }
  };

  /**
   * Loads the window ending at from on a pool thread through loadMoreLeftFromLocal, then posts
   * MoreDailyDataLoadFinishEvent on the main thread; unlike LoadFromLocalTask it leaves
   * progressDates unchanged.
   */
  private class LoadMoreLeftLocalDayTask extends AsyncTask<Void, Void, Void> {
    String from;

    LoadMoreLeftLocalDayTask(String from) {
      this.from = from;
    }

    @Override
    protected Void doInBackground(Void... params) {
      loadMoreLeftFromLocal(from);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      MoreDailyDataLoadFinishEvent event = new MoreDailyDataLoadFinishEvent();
      PrometheusBus.main.post(event);
    }
  }

  /**
   * Compare two story items for sorting, compare with time stamp in desc order
   */
  private final Comparator<StoryItem> storyDescComparator = new Comparator<StoryItem>() {
    // Orders by timestamp descending so the newest card comes first; equal timestamps compare as
    // 0.
    @Override
    public int compare(StoryItem lhs, StoryItem rhs) {
      if (lhs.getTimeStamp() > rhs.getTimeStamp()) {
        return -1;
      } else if (lhs.getTimeStamp() == rhs.getTimeStamp()) {
        return 0;
      } else {
        return 1;
      }
    }
  };
}
