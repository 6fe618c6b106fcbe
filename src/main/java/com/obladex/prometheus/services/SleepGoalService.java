/*
 * Keeps the daily sleep goal (a target in minutes) in step between shared preferences, the local
 * store of SleepGoalProgress records and the server. The current settings live as JSON in
 * preferences with a 480-minute fallback, while a day's progress record may carry its own settings
 * that take precedence. getSleepGoalSettingsOfTheDay decides per goal id whether to fetch that
 * day's progress from the server; a successful fetch is written to the store by a background
 * AsyncTask that marks the id loaded and posts SleepProgressSyncFinishedEvent with 0, and an error
 * marks it failed and posts the event with 1. The per-id load-state map inside the singleton stops
 * repeat fetches until clear() empties it.
 */
package com.obladex.prometheus.services;

import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.SleepProgressSyncFinishedEvent;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.SleepGoalProgress;
import com.obladex.prometheus.request.SleepGoalProgressRequest;
import com.obladex.prometheus.request.SleepGoalSettingsRequest;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SleepGoalService {
  private static final String   TAG                         = "SleepGoalService";
  /**
   * Load states kept per goal id: a missing entry means never requested, 1 means a request is in
   * flight, 3 loaded and 2 failed.
   */
  static final int              GOALPROGRESS_LOAD_STATUS_FAILED  = 2;
  static final int              GOALPROGRESS_LOAD_STATUS_LOADING = 1;
  static final int              GOALPROGRESS_LOAD_STATUS_SUCCESS = 3;
  private static final String   PREFS_SLEEP_GOAL_SETTINGS         = "SleepGoalSettings";
  private static SleepGoalService sDefaultInstance;
  private final QueryManager queryManager;
  /**
   * Entries are removed only by clear(), so once an id has any state, isNeedLoadFromRemote never
   * asks the server for it again.
   */
  private final Map<String, Integer> sleepProgressLoadStatusMap;
  
  private final SharedPreferencesUtils preferencesUtils;
  

  private SleepGoalService() {
    this.queryManager = QueryManager.getInstance();
    this.preferencesUtils = SharedPreferencesUtils.sharedInstance();
    this.sleepProgressLoadStatusMap = new HashMap<String, Integer>();
  }
  
  /**
   * Used whenever preferences hold no readable settings: 480 minutes, that is 8 hours.
   */
  private GoalSettings createDefaultGoal() {
    GoalSettings goalSettings = new GoalSettings();
    goalSettings.setGoalUnit("mins");
    goalSettings.setGoalValue(480.0F);
    return goalSettings;
  }

  /**
   * The class lock makes concurrent first calls share one instance and therefore one load-state
   * map.
   */
  public static SleepGoalService getDefault() {
    synchronized (SleepGoalService.class) {
      if (sDefaultInstance == null) {
        sDefaultInstance = new SleepGoalService();
      }
      return sDefaultInstance;
    }
  }

  /**
   * Returns the settings of the first stored progress record in the goal's range, or null when
   * there is no record or it has no settings.
   */
  private GoalSettings getSleepGoalFromGoalProgress(Goal goal) {
    List<SleepGoalProgress> todayGoalProgress = queryManager
        .getSleepProgressesInRange(goal.getStartTime(), goal.getEndTime());
    if (todayGoalProgress.size() > 0) {
      if (todayGoalProgress.get(0).getSettings() == null) {
        return null;
      } else {
        return todayGoalProgress.get(0).getSettings();
      }
    }
    return null;
  }

  /**
   * A fetch is needed only when the id has no state yet and no local record in the range has
   * settings; an id that failed is not retried until clear().
   */
  private boolean isNeedLoadFromRemote(Goal goal) {
    String goalId = goal.getLocalId();
    if (sleepProgressLoadStatusMap.get(goalId) == null
        && getSleepGoalFromGoalProgress(goal) == null) {
      return true;
    }
    return false;
  }

  /**
   * The state is set to loading before the request goes out, so calls made while it is in flight
   * return early here and in getSleepGoalSettingsOfTheDay.
   */
  private void loadFromRemote(Goal goal) {
    if (isLoading(goal)) {
      return;
    }
    String goalId = goal.getLocalId();
    sleepProgressLoadStatusMap.put(goalId, GOALPROGRESS_LOAD_STATUS_LOADING);
    APIClient.DataAPI.getSleepGoalProgressesByGoal(goal, loadSleepProgressesListener);
  }

  /**
   * Null input is ignored. Otherwise the settings become the new current goal in preferences and
   * are also written onto today's first progress record, if one exists.
   */
  private void saveSleepGoalSettingsToLocal(GoalSettings goalSettings) {
    if (goalSettings != null) {
      preferencesUtils.saveInfo(PREFS_SLEEP_GOAL_SETTINGS,
          PrometheusUtils.gson.toJson(goalSettings));
      List<SleepGoalProgress> todayGoalProgress = queryManager
          .getSleepProgressesInRange(PrometheusUtils.TODAY.startTime,
              PrometheusUtils.TODAY.endTime);
      if (todayGoalProgress.size() > 0) {
        SleepGoalProgress goalProgress = todayGoalProgress.get(0);
        goalProgress.setSettings(goalSettings);
        queryManager.saveSleepGoalProgress(goalProgress);
      }
    }
  }

  public void clear() {
    sleepProgressLoadStatusMap.clear();
  }

  /**
   * Blank or unparseable JSON leaves the result null, because parse exceptions are swallowed; with
   * needSetDefault true the method never returns null.
   */
  public GoalSettings getCurrentSleepGoal(boolean needSetDefault) {
    String goalSettingString = preferencesUtils.getInfo(
        PREFS_SLEEP_GOAL_SETTINGS, "");
    GoalSettings goalSettings = null;
    try {
      if (StringUtils.isNotBlank(goalSettingString)) {
        goalSettings = PrometheusUtils.gson.fromJson(goalSettingString,
            GoalSettings.class);
      }
    } catch (Exception e) {
    }
    if (goalSettings == null && needSetDefault) {
      goalSettings = createDefaultGoal();
    }
    return goalSettings;
  }

  /**
   * A day record's own settings win; with no record, or a record without settings, the current
   * goal (or the 480-minute default) is returned.
   */
  public GoalSettings getSleepGoalSettingsFromLocal(Goal goal) {
    List<SleepGoalProgress> todayGoalProgress = queryManager
        .getSleepProgressesInRange(goal.getStartTime(), goal.getEndTime());
    if (todayGoalProgress.size() > 0) {
      if (todayGoalProgress.get(0).getSettings() == null) {
        return getCurrentSleepGoal(true);
      } else {
        return todayGoalProgress.get(0).getSettings();
      }
    }
    return getCurrentSleepGoal(true);
  }

  /**
   * Example: online, no state and no local settings, so a fetch starts and null is returned; once
   * the task stores state 3, isLoading is false and isNeedLoadFromRemote is false, so the next
   * call reads locally. Offline, the id is marked loaded without any fetch.
   */
  public GoalSettings getSleepGoalSettingsOfTheDay(Goal goal) {
    if (isLoading(goal) || (isNeedLoadFromRemote(goal) && PrometheusUtils.isNetworkAvailable())) {
      loadFromRemote(goal);
      // Null means a server load is in progress; callers should wait for the
      // SleepProgressSyncFinishedEvent for this goal id and then ask again.
      return null;
    }
    sleepProgressLoadStatusMap.put(goal.getLocalId(), GOALPROGRESS_LOAD_STATUS_SUCCESS);
    return getSleepGoalSettingsFromLocal(goal);
  }

  /**
   * Both the loaded and the failed states count as finished; only a missing or loading state
   * returns false.
   */
  public boolean isFinishLoad(Goal goal) {
    String goalId = goal.getLocalId();
    Integer value = sleepProgressLoadStatusMap.get(goalId);
    if (value == null || value == GOALPROGRESS_LOAD_STATUS_LOADING) {
      return false;
    }
    return true;
  }

  public boolean isLoading(Goal goal) {
    String goalId = goal.getLocalId();
    Integer value = sleepProgressLoadStatusMap.get(goalId);
    if (value == null || value != GOALPROGRESS_LOAD_STATUS_LOADING) {
      return false;
    }
    return true;
  }

  public boolean isNoSleepData(Goal goal) {
    // 5 is the sleep timeline item type
    int count = queryManager.queryTimeLineItemsByType(goal.getStartTime(), goal.getEndTime(),
        5, false).size();
    // True when the goal's range holds no timeline items of that type.
    return count == 0;
  }

  /**
   * One listener serves every fetch, so the goal id comes from the error's customData on failure
   * and from request.goal on success.
   */
  private final RequestListener<SleepGoalProgressRequest> loadSleepProgressesListener =
      new RequestListener<SleepGoalProgressRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
          String errorStr = PrometheusUtils.parsingVolleyError(error);
          if (errorStr == null) {
            errorStr = "NULL";
          }
          Log.d(TAG, errorStr);
          
          // When this id is blank, the state stays at loading and no event is posted.
          String id = ((ShineRequestError)error).customData;
          if (StringUtils.isNotBlank(id)) {
            sleepProgressLoadStatusMap.put(id, GOALPROGRESS_LOAD_STATUS_FAILED);
            SleepProgressSyncFinishedEvent event = SleepProgressSyncFinishedEvent.createSleepProgressSyncEvent(id, 1);
            PrometheusBus.main.post(event);
          }
        }

        @Override
        public void onResponse(SleepGoalProgressRequest request) {
          List<SleepGoalProgress> goalProgresses = request.goalProgresses;
          SyncSleepProgressToLocalTask syncWorkOutTask = new SyncSleepProgressToLocalTask(
              request.goal, goalProgresses);
          // The store writes run on the shared thread pool instead of the thread that delivers the
          // response.
          syncWorkOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
      };

  /**
   * Does nothing when the network is down; a response is passed to
   * saveSleepGoalSettingsFromServer.
   */
  public void loadSleepGoalSettingsFromServer() {
    if (PrometheusUtils.isNetworkAvailable()) {
      APIClient.DataAPI.getSleepGoalSettings(sleepGoalSettingsLoadlistener);
    }
  }
  
  private RequestListener<SleepGoalSettingsRequest> sleepGoalSettingsLoadlistener = new RequestListener<SleepGoalSettingsRequest>() {

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(SleepGoalSettingsRequest request) {
      GoalSettings goalSettings = request.sleepGoalSettings;
      saveSleepGoalSettingsFromServer(goalSettings);
    }
  };

  /**
   * Runs off the main thread and hands the goal id to onPostExecute, which updates the load state
   * and posts the event on the main thread.
   */
  private class SyncSleepProgressToLocalTask extends AsyncTask<Void, Void, String>
  {
    private Goal goal;
    private List<SleepGoalProgress>	sleepGoalProgresses;

    public SyncSleepProgressToLocalTask(Goal goal, List<SleepGoalProgress> sleepGoalProgresses)
    {
      this.goal = goal;
      this.sleepGoalProgresses = sleepGoalProgresses;
    }

    @Override
    protected String doInBackground(Void... params)
    {
      if (sleepGoalProgresses.size() > 0) {
        // Deleting the day's range first makes the server's records replace the local ones instead
        // of adding to them.
        queryManager.deleteSleepGoalProgress(goal.getStartTime(), goal.getEndTime());
        for (SleepGoalProgress goalProgress : sleepGoalProgresses) {
          if (goalProgress.getSettings() == null) {
            // set default one
            GoalSettings goalSettings = getCurrentSleepGoal(true);
            goalProgress.setSettings(goalSettings);
          }
          queryManager.saveSleepGoalProgress(goalProgress);
        }
      } else {
        // The server had nothing for this day: reuse the first local record or create one with the
        // current settings, then save it and upload it; the upload's result is ignored.
        List<SleepGoalProgress> goalProgresses = queryManager
            .getSleepProgressesInRange(goal.getStartTime(), goal.getEndTime());
        SleepGoalProgress goalProgress;
        if (goalProgresses.size() == 0) {
          goalProgress = new SleepGoalProgress();
          GoalSettings goalSettings = getCurrentSleepGoal(true);
          goalProgress.setSettings(goalSettings);
        } else {
          goalProgress = goalProgresses.get(0);
        }
        // Stamps the record with the start of the goal's day whether it was found or newly
        // created.
        goalProgress.setTimestamp(goal.getStartTime());
        queryManager.saveSleepGoalProgress(goalProgress);
        // upload to server
        APIClient.DataAPI.uploadSleepGoalProgresses(goalProgress,
            new RequestListener<SleepGoalProgressRequest>() {

              @Override
              public void onErrorResponse(VolleyError error) {
              }

              @Override
              public void onResponse(SleepGoalProgressRequest response) {
              }
            });
      }
      return goal.getLocalId();
    }

    @Override
    protected void onPostExecute(String goalId) {
      // A blank id leaves the load state as it was and posts no event.
      if (StringUtils.isNotBlank(goalId)) {
        sleepProgressLoadStatusMap.put(goalId, GOALPROGRESS_LOAD_STATUS_SUCCESS);
        SleepProgressSyncFinishedEvent event = SleepProgressSyncFinishedEvent.createSleepProgressSyncEvent(goalId, 0);
        PrometheusBus.main.post(event);
      }
      super.onPostExecute(goalId);
    }
  }

  /**
   * A null from the server means no stored settings there, so the current or default goal is
   * uploaded with appliedFrom set to 1; in both cases the settings then go to preferences and
   * today's record.
   */
  public void saveSleepGoalSettingsFromServer(GoalSettings goalSettings) {
    if (goalSettings == null) {
      goalSettings = getCurrentSleepGoal(true);
      goalSettings.setAppliedFrom(1L);
      APIClient.DataAPI.uploadSleepGoalSettings(goalSettings,
          new RequestListener<SleepGoalSettingsRequest>() {
            
            @Override
            public void onResponse(SleepGoalSettingsRequest request) {
            }
            
            @Override
            public void onErrorResponse(VolleyError error) {
            }
          });
    }
    saveSleepGoalSettingsToLocal(goalSettings);
  }
  
  /**
   * Changes only today's stored record; preferences and the server are left as they are, and
   * nothing happens when today has no record.
   */
  public void updateTodaySleepGoal(GoalSettings goalSettings) {
    Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
    List<SleepGoalProgress> goalProgresses = queryManager
        .getSleepProgressesInRange(todayGoal.getStartTime(), todayGoal.getEndTime());
    if (goalProgresses.size() > 0) {
      goalProgresses.get(0).setSettings(goalSettings);
      queryManager.saveSleepGoalProgress(goalProgresses.get(0));
    }
  }
  
  /**
   * Starts from the current settings, so the unit stays what it was; the new value applies from
   * today's start and is only uploaded, with the caller's listener getting the result.
   */
  public void updateTodaySleepGoalInMinute(int goalInMinute,
      RequestListener<SleepGoalSettingsRequest> listener) {
    GoalSettings goalSettings = getCurrentSleepGoal(true);
    goalSettings.setGoalValue(goalInMinute);
    goalSettings.setAppliedFrom(PrometheusUtils.TODAY.startTime);

    APIClient.DataAPI.uploadSleepGoalSettings(goalSettings, listener);
  }
}
