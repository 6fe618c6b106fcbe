/*
 * Downloads one day's graph items, timeline items and sleep goal progresses from the server and
 * writes them into local storage. requestDetailDataFromRequestModel records a zero counter for the
 * key in loadingStatusArray and starts three APIClient calls. Each success runs an AsyncTask on
 * the thread pool that writes the data locally, and its onPostExecute then bumps the counter. Each
 * failure bumps it directly, using the key carried in the error. On the third report the entry is
 * removed, a loaded flag and a completion time are saved in two preference groups, the cache entry
 * is reloaded and a finish event is posted.
 */
package com.obladex.prometheus.loadingmodules;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.SleepGoalProgress;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.modelutils.Longs;
import com.obladex.prometheus.request.GraphItemRequest;
import com.obladex.prometheus.request.SleepGoalProgressRequest;
import com.obladex.prometheus.request.TimeLineItemRequest;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.SleepCalculationManager;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NetworkRequestHandler
{
  /**
   * True when assertions are disabled for this class. requestDetailDataFromRequestModel skips its
   * key check in that case.
   */
  private static final boolean assertionsOff;
  /**
   * Slack added past the latest server session timestamp when deleting local active and inactive
   * sessions. For example, a latest session at 3600 clears locals up to 3720.
   */
  private static int ACTIVITY_SESSION_ERROR_RANGE = 120;
  /**
   * Equals 300. isTooLongToLoad compares it against the difference between
   * DateUtil.getCurrentTimeInSeconds and the stored completion time.
   */
  private static final long MAX_DURATION_ATTAMPT_REFRESH_SESSION = 5L * 60L;
  private static final String PREF_CATEGORY = "NetworkRequestHandler";
  private static final String PREF_CATEGORY_BACKGROUND = "NetworkRequestHandler_Background";
  private static final String PREF_SLEEP_GOAL = "SleepGoalSettings";
  private static NetworkRequestHandler sharedHandler = null;
  /**
   * Matches the three downloads that requestDetailDataFromRequestModel starts per key.
   */
  private static final int TOTAL_DATA_TYPE = 3;
  /**
   * Maps a key to the number of downloads that have reported back. A present entry means a load
   * for that key is in flight. All access is synchronized on this array.
   */
  private LongSparseArray<Integer> loadingStatusArray;
  private final RequestListener<GraphItemRequest> graphItemSearchListener;
  private final RequestListener<TimeLineItemRequest> timeLineItemSearchListener;
  private final RequestListener<SleepGoalProgressRequest> loadSleepProgressesListener;

  static
  {
    boolean bool = false;
    if (!NetworkRequestHandler.class.desiredAssertionStatus())
      bool = true;
    assertionsOff = bool;
  }

  private NetworkRequestHandler()
  {
    this.loadingStatusArray = new LongSparseArray<Integer>();
    graphItemSearchListener = new RequestListener<GraphItemRequest>()
    {
      public void onErrorResponse(VolleyError error)
      {
        NetworkRequestHandler.this.updateStatusMapWithVolleyError(error);
        Log.d("LoadingModules", "Download graph item error");
      }

      public void onResponse(GraphItemRequest request)
      {
        Log.d("LoadingModules", "Download graph item success");
        // The goal and items travel in the request object, so the background task needs no other
        // state from this listener.
        new SyncGraphItemToLocalTask(request.goal, request.graphItems).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
      }
    };
    timeLineItemSearchListener = new RequestListener<TimeLineItemRequest>()
    {
      public void onErrorResponse(VolleyError error)
      {
        NetworkRequestHandler.this.updateStatusMapWithVolleyError(error);
        Log.d("LoadingModules", "Download timeline item error");
      }

      public void onResponse(TimeLineItemRequest request)
      {
        Log.d("LoadingModules", "Download timeline item success");
        new UpdateServerItemsToLocalTask(request.timeLineItems, request.goal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
      }
    };
    loadSleepProgressesListener = new RequestListener<SleepGoalProgressRequest>()
    {
      public void onErrorResponse(VolleyError error)
      {
        Log.d("LoadingModules", "Download sleep progress error");
        NetworkRequestHandler.this.updateStatusMapWithVolleyError(error);
      }

      public void onResponse(SleepGoalProgressRequest request)
      {
        Log.d("LoadingModules", "Download sleep progress success");
        List goalProgresses = request.goalProgresses;
        new SyncSleepProgressToLocalTask(request.goal, goalProgresses).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
      }
    };
  }

  /**
   * Reloads the cached entry for the key before the finish event is posted.
   */
  private void postFinishLoadingNotification(long key)
  {
    SynchronizedCacheHelper.sharedHelper().reloadEntry(key);
    NotificationHelper.postNotificationSyncServerDataFinished(key);
  }

  /**
   * Lazily creates the single instance under the class lock, so concurrent first calls share one
   * handler.
   */
  public static NetworkRequestHandler sharedHandler()
  {
    synchronized (NetworkRequestHandler.class)
    {
      if (sharedHandler == null)
        sharedHandler = new NetworkRequestHandler();
      return sharedHandler;
    }
  }

  private void updateStatusMap(long key)
  {
    synchronized (this.loadingStatusArray)
    {
      Integer status = this.loadingStatusArray.get(key);
      // A null status means no load is in flight for this key, so late or repeated callbacks are
      // ignored here.
      if (status != null)
      {
        int count = 1 + status.intValue();
        Log.d("LoadingModules", "Update map status " + key + " " + count);
        // Loading is finished once all three downloads (graph, timeline, sleep) have reported back
        if (count == 3)
        {
          // The entry is removed before the flag is persisted, so a new request for the key can
          // start again. isLoadedByNetwork and isTooLongToLoad read the two saved values.
          this.loadingStatusArray.remove(key);
          SharedPreferencesUtils.sharedInstance().saveBoolean("NetworkRequestHandler", String.valueOf(key), true);
          SharedPreferencesUtils.sharedInstance().saveLong("NetworkRequestHandler_Background", String.valueOf(key), DateUtil.getCurrentTimeInSeconds());
          Log.d("LoadingModules", "Post finish download network data " + key);
          // Reads the local timeline for the 86400-second window starting at the key, only to log
          // how many items it holds.
          List timelineItems = TimeLineItemService.getInstance().getLocalTimelineItems(key, key + 86400L);
          Log.d("LoadingModules", "Number of timeline items = " + timelineItems.size());
          postFinishLoadingNotification(key);
        }
        else
          this.loadingStatusArray.put(key, Integer.valueOf(count));
      }
    }
  }

  private void updateStatusMapWithVolleyError(VolleyError error)
  {
    // The cast assumes every error reaching these listeners is a ShineRequestError. Its customData
    // holds the key as a decimal string, and a non-numeric value makes parseLong throw
    // NumberFormatException. When customData is blank, nothing is counted.
    String customData = ((ShineRequestError)error).customData;
    if (StringUtils.isNotBlank(customData))
      updateStatusMap(Long.parseLong(customData));
  }

  public void clearAllHistory()
  {
    // Wipes both the loaded flags and the completion times for every key.
    SharedPreferencesUtils.sharedInstance().reset("NetworkRequestHandler");
    SharedPreferencesUtils.sharedInstance().reset("NetworkRequestHandler_Background");
  }

  public void clearSessionLoadingHistory()
  {
    // Clears only the completion times. The loaded flags stay, so isTooLongToLoad returns false
    // for every key until a key finishes loading again.
    SharedPreferencesUtils.sharedInstance().reset("NetworkRequestHandler_Background");
  }

  public void clearStatusHistory(long key)
  {
    // Resets a single key, so isLoadedByNetwork returns false for it. The zero time also makes
    // isTooLongToLoad return false.
    SharedPreferencesUtils.sharedInstance().saveBoolean("NetworkRequestHandler", String.valueOf(key), false);
    SharedPreferencesUtils.sharedInstance().saveLong("NetworkRequestHandler_Background", String.valueOf(key), 0L);
  }

  public void createNewOrUpdateExistingTimelineItemByServerItems(Goal goal, List<TimeLineItem> items)
  {
    // Locks on the handler itself, not on loadingStatusArray, so concurrent timeline syncs for
    // different goals run one at a time.
    synchronized (this)
    {
      // An empty list returns here, before the unconditional deletes of external items further
      // down.
      if ((items == null) || (items.size() == 0))
        return;
      ArrayList<TimeLineItem> timeTravelItems = new ArrayList<TimeLineItem>();
      ArrayList<TimeLineItem> sleepItems = new ArrayList<TimeLineItem>();
      ArrayList<TimeLineItem> sessionItems = new ArrayList<TimeLineItem>();
      ArrayList<TimeLineItem> externalItems = new ArrayList<TimeLineItem>();
      for (int i = 0; i < items.size(); i++)
      {
        TimeLineItem item = items.get(i);
        // Every item is converted before the type check, including items then skipped as
        // unsupported.
        item.convertDataField();
        int itemType = item.getItemType();
        if (!TimeLineItem.isItemTypeSupported(itemType))
          continue;
        // Items are sorted into buckets. Time travel, session and external items must start at or
        // after the goal start. Sleep sessions are kept only if SleepCalculationManager places
        // them on this goal's day. Food sessions count as external only when their source is
        // myfitnesspal.
        if ((itemType == TimelineItemTypeOptions.TIME_TRAVEL) && (item.getTimestamp() >= goal.getStartTime()))
          timeTravelItems.add(item);
        else if (itemType == TimelineItemTypeOptions.SLEEP_SESSION)
        {
          if (SleepCalculationManager.isCurrentDaySleepSession(item, goal.getStartTime(), goal.getEndTime()))
            sleepItems.add(item);
        }
        else if (((itemType == TimelineItemTypeOptions.SESSION_ACTIVE) || (itemType == TimelineItemTypeOptions.SESSION_INACTIVE)) && (item.getTimestamp() >= goal.getStartTime()))
          sessionItems.add(item);
        else if ((itemType == TimelineItemTypeOptions.RUN_KEEPER) || (itemType == TimelineItemTypeOptions.MAP_MY_FITNESS) || ((itemType == TimelineItemTypeOptions.SESSION_FOOD) && ("myfitnesspal".equals(item.getSource()))))
        {
          long timestamp = item.getTimestamp();
          long startTime = goal.getStartTime();
          if (timestamp >= startTime)
            externalItems.add(item);
        }
      }
      int timeTravelCount = timeTravelItems.size();
      int sleepCount = sleepItems.size();
      int sessionCount = sessionItems.size();
      int externalCount = externalItems.size();
      if (timeTravelCount > 0)
      {
        // Takes the larger of the first and last timestamps, which is the latest one when the list
        // is sorted in either direction. Local time-travel items from the goal start up to it are
        // then replaced.
        long maxTimestamp = Math.max(timeTravelItems.get(0).getTimestamp(), timeTravelItems.get(timeTravelCount - 1).getTimestamp());
        if (maxTimestamp >= goal.getStartTime())
          QueryManager.getInstance().deleteTimelineItemFromStartTimeToEndTimeWithItemType(goal.getStartTime(), maxTimestamp, TimelineItemTypeOptions.TIME_TRAVEL);
        for (int i = 0; i < timeTravelCount; i++)
          saveServerTimelineItem(timeTravelItems.get(i));
      }
      if (sleepCount > 0)
        for (int i = 0; i < sleepCount; i++)
        {
          // Each server sleep session replaces the local one with exactly the same timestamp.
          QueryManager.getInstance().deleteTimelineByTimestamp(sleepItems.get(i).getTimestamp(), TimelineItemTypeOptions.SLEEP_SESSION);
          saveServerTimelineItem(sleepItems.get(i));
        }
      // All local RunKeeper, MapMyFitness and food items in the goal range are removed whenever
      // the server list is non-empty, even if no external items were received. Only the server
      // copies remain afterwards.
      QueryManager.getInstance().deleteTimelineItemFromStartTimeToEndTimeWithItemType(goal.getStartTime(), goal.getEndTime(), TimelineItemTypeOptions.RUN_KEEPER);
      QueryManager.getInstance().deleteTimelineItemFromStartTimeToEndTimeWithItemType(goal.getStartTime(), goal.getEndTime(), TimelineItemTypeOptions.MAP_MY_FITNESS);
      QueryManager.getInstance().deleteTimelineItemFromStartTimeToEndTimeWithItemType(goal.getStartTime(), goal.getEndTime(), TimelineItemTypeOptions.SESSION_FOOD);
      if (sessionCount > 0)
      {
        long maxTimestamp = Math.max(sessionItems.get(0).getTimestamp(), sessionItems.get(sessionCount - 1).getTimestamp());
        if (maxTimestamp >= goal.getStartTime())
        {
          // Deletes from the goal start to the latest session plus ACTIVITY_SESSION_ERROR_RANGE.
          // With a start of 0 and a latest session at 1000, both active and inactive local
          // sessions up to 1120 are cleared.
          QueryManager.getInstance().deleteTimelineItemFromStartTimeToEndTimeWithItemType(goal.getStartTime(), maxTimestamp + ACTIVITY_SESSION_ERROR_RANGE, TimelineItemTypeOptions.SESSION_ACTIVE);
          QueryManager.getInstance().deleteTimelineItemFromStartTimeToEndTimeWithItemType(goal.getStartTime(), maxTimestamp + ACTIVITY_SESSION_ERROR_RANGE, TimelineItemTypeOptions.SESSION_INACTIVE);
        }
        for (int i = 0; i < sessionCount; i++)
          saveServerTimelineItem(sessionItems.get(i));
      }
      if (externalCount > 0)
        for (int i = 0; i < externalCount; i++)
          saveServerTimelineItem(externalItems.get(i));
    }
  }

  public GoalSettings getCurrentSleepGoal(boolean useDefault)
  {
    GoalSettings settings = null;
    // The sleep goal is stored as JSON under its own preference key. A blank value yields null, or
    // the default settings when useDefault is set, and malformed JSON makes Gson throw.
    String info = SharedPreferencesUtils.sharedInstance().getInfo("SleepGoalSettings", "");
    if (StringUtils.isNotBlank(info))
      settings = PrometheusUtils.gson.fromJson(info, GoalSettings.class);
    if ((settings == null) && (useDefault))
      settings = GoalSettings.defaultGoalSettings();
    return settings;
  }

  public boolean isLoadedByNetwork(long key)
  {
    return SharedPreferencesUtils.sharedInstance().getBoolean("NetworkRequestHandler", String.valueOf(key), false);
  }

  public boolean isTooLongToLoad(long key)
  {
    long loadedTime = SharedPreferencesUtils.sharedInstance().getLong("NetworkRequestHandler_Background", String.valueOf(key), 0L);
    // A stored time of zero means never finished or cleared, so the result is false. For example,
    // finishing at 1000 and checking at 1301 gives 301 > 300, which is true.
    return (loadedTime != 0L) && (DateUtil.getCurrentTimeInSeconds() - loadedTime > MAX_DURATION_ATTAMPT_REFRESH_SESSION);
  }

  public void requestDetailDataFromRequestModel(DataRequestModel model)
  {
    // Only enforced when assertions are enabled. The key must be non-zero and non-null.
    if ((!assertionsOff) && (!Longs.isNotZeroOrNull(model.key)))
      throw new AssertionError();
    synchronized (this.loadingStatusArray)
    {
      Log.d("LoadingModules", "Request network data");
      // The null check deduplicates requests: a key already in flight starts no second set of
      // downloads.
      if (this.loadingStatusArray.get(model.key) == null)
      {
        // Progress is keyed by model.key, but the tasks report the display goal's start time. The
        // counter only advances when the two are equal.
        this.loadingStatusArray.put(model.key, Integer.valueOf(0));
        Goal displayGoal = GoalCalculationManager.getDefault().getDisplayGoal(model.key, true, true);
        APIClient.DataAPI.loadGraphItemsByGoal(displayGoal, graphItemSearchListener);
        APIClient.DataAPI.downloadTimelineItems(displayGoal, timeLineItemSearchListener);
        APIClient.DataAPI.getSleepGoalProgressesByGoal(displayGoal, loadSleepProgressesListener);
      }
    }
  }

  public void saveServerTimelineItem(TimeLineItem item)
  {
    // Items that are null or unsupported, or that have no server id, are silently dropped.
    if ((item == null) || (!TimeLineItem.isItemTypeSupported(item.getItemType())) || (TextUtils.isEmpty(item.getServerId())))
      return;
    TimeLineItemService.getInstance().saveItem(item);
  }

  private class SyncGraphItemToLocalTask extends AsyncTask<Void, Void, String>
  {
    private Goal goal;
    private List<GraphItem> graphItems;

    public SyncGraphItemToLocalTask(Goal goal, List<GraphItem> graphItems)
    {
      this.goal = goal;
      this.graphItems = graphItems;
    }

    private void syncGraphItemToLocal(Goal goal, List<GraphItem> items)
    {
      // An empty list writes nothing, but onPostExecute still counts this download as finished.
      if ((items == null) || (items.size() <= 0))
        return;
      // Replace up to the first item that carries a real value
      long endTime = goal.getStartTime();
      for (GraphItem item : items)
      {
        // The scan stops at the first item with a real average. With averages -1, -1, 5 at 0, 900,
        // 1800, endTime becomes 1800 and that range is replaced with the server items.
        if (item.getAverageValue() != -1.0D)
        {
          endTime = item.getTimestamp();
          break;
        }
      }
      ActivityService.getInstance().replaceLocalGraphItemFromStartTimeAndEndTime(goal.getStartTime(), endTime, items);
      Log.d("LoadingModules", "Save success " + items.size() + "graph items loaded from network");
    }

    protected String doInBackground(Void[] params)
    {
      String localId = this.goal.getLocalId();
      syncGraphItemToLocal(this.goal, this.graphItems);
      Log.d("LoadingModules", "Finish syncing graph item");
      return localId;
    }

    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
      // onPostExecute runs on the main thread once doInBackground is done. The counter therefore
      // advances only after the local write.
      NetworkRequestHandler.this.updateStatusMap(this.goal.getStartTime());
    }
  }

  private class SyncSleepProgressToLocalTask extends AsyncTask<Void, Void, String>
  {
    private Goal goal;
    private List<SleepGoalProgress> sleepGoalProgresses;

    public SyncSleepProgressToLocalTask(Goal goal, List<SleepGoalProgress> sleepGoalProgresses)
    {
      this.goal = goal;
      this.sleepGoalProgresses = sleepGoalProgresses;
    }

    protected String doInBackground(Void[] params)
    {
      // A non-empty server list replaces every local progress in the goal range. Any progress
      // without settings gets the current sleep goal, falling back to the default.
      if (this.sleepGoalProgresses.size() > 0)
      {
        QueryManager.getInstance().deleteSleepGoalProgress(this.goal.getStartTime(), this.goal.getEndTime());
        for (SleepGoalProgress progress : this.sleepGoalProgresses)
        {
          if (progress.getSettings() == null)
            progress.setSettings(NetworkRequestHandler.this.getCurrentSleepGoal(true));
          QueryManager.getInstance().saveSleepGoalProgress(progress);
        }
      }
      else
      {
        // With nothing from the server, the first local progress in range is reused, or a new one
        // is created with the current sleep goal. Its timestamp is set to the goal start, and it
        // is saved and uploaded without a listener.
        List progressesInRange = QueryManager.getInstance().getSleepProgressesInRange(this.goal.getStartTime(), this.goal.getEndTime());
        SleepGoalProgress progress;
        if (progressesInRange.size() == 0)
        {
          progress = new SleepGoalProgress();
          progress.setSettings(NetworkRequestHandler.this.getCurrentSleepGoal(true));
        }
        else
          progress = (SleepGoalProgress)progressesInRange.get(0);
        progress.setTimestamp(this.goal.getStartTime());
        QueryManager.getInstance().saveSleepGoalProgress(progress);
        APIClient.DataAPI.uploadSleepGoalProgresses(progress, null);
        Log.d("LoadingModules", "Save sleep progress");
      }
      return this.goal.getLocalId();
    }

    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
      NetworkRequestHandler.this.updateStatusMap(this.goal.getStartTime());
    }
  }

  private class UpdateServerItemsToLocalTask extends AsyncTask<Void, Void, Void>
  {
    private Goal goal;
    private List<TimeLineItem> timeLineItems;

    public UpdateServerItemsToLocalTask(List<TimeLineItem> timeLineItems, Goal goal)
    {
      this.timeLineItems = timeLineItems;
      this.goal = goal;
    }

    protected Void doInBackground(Void[] params)
    {
      NetworkRequestHandler.this.createNewOrUpdateExistingTimelineItemByServerItems(this.goal, this.timeLineItems);
      return null;
    }

    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      // A null goal has no start time to use as the key, so this download is not counted.
      if (this.goal != null)
        NetworkRequestHandler.this.updateStatusMap(this.goal.getStartTime());
    }
  }
}
