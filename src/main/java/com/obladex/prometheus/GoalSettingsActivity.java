/*
 * This screen shows today's daily activity goal in display points and the nightly sleep goal in
 * minutes, and lets the user edit each through its own dialog fragment. The goal values loaded in
 * onCreate are kept as origin values, and the dialogs' callbacks change only the edited values and
 * the summary texts. On back press the activity compares edited with origin values and saves
 * whatever changed as a chain: daily goal upload, then the sleep goal update from its response,
 * then goBack. goBack sets the activity result and the refresh flags, then finishes.
 */
package com.obladex.prometheus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.loadingmodules.SynchronizedCacheHelper;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.SleepGoalSettingsRequest;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.SleepGoalService;
import com.obladex.prometheus.settings.AdjustGoalDialogFragment;
import com.obladex.prometheus.settings.AdjustSleepGoalDialogFragment;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.widgets.ShineSettingCheckbox;
import com.obladex.prometheus.widgets.ShineSettingToggleView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("DefaultLocale")
public class GoalSettingsActivity extends BaseFragmentActivity {

    /**
     * Intent extra key; when true, onCreate opens the sleep goal dialog as soon as the screen is
     * built.
     */
    public static final String SHOW_NIGHTLY_SETTING_EXTRA = "show_nightly_setting";

    private static final String TAG = "GoalSettingsActivity";
    
    /**
     * Both rows show the current edited value as summary text and open an adjust dialog when
     * toggled.
     */
    private ShineSettingCheckbox dailyGoalSettings;
    private ShineSettingCheckbox nightlyGoalSettings;

    /**
     * Origin values are fixed in onCreate; the edited values differ from them only after a dialog
     * callback, and that difference decides what gets uploaded.
     */
    private int originDailyGoalPoints;
    private int originNightlyGoalPointsInMinutes;
    private int editedDailyGoalPoints;
    private int editedNightlyGoalPointsInMinutes;
    /**
     * Filled lazily by getTodayGoal and reused afterwards; updateTodayGoalValue fetches its own
     * copy instead.
     */
    private Goal todayGoal;

    /**
     * The checked state is ignored; a toggle on the daily row opens the activity goal dialog and a
     * toggle on any other row opens the sleep goal dialog.
     */
    private ShineSettingToggleView.OnCheckedToggleViewChangeListener toggleViewChangeListener = new ShineSettingToggleView.OnCheckedToggleViewChangeListener() {
        @Override
        public void onCheckedChange(ShineSettingToggleView shineSettingToggleView,
                boolean isChecked) {
            if (shineSettingToggleView == dailyGoalSettings) {
                showAdjustActivityGoalDialog();
            } else {
                showAdjustSleepGoalDialog();
            }
        }
    };

    /**
     * Splits a minute count into hours and remaining minutes, e.g. 450 gives 7 and 30, shown with
     * the hours and mins strings; 60 uses the singular hour string and 480 the plural one. A null
     * context throws.
     */
    private static String getNightlyGoalString(Context context, int dailyGoal) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        int nightlyGoalHour = dailyGoal / 60;
        int nightlyGoalMin = dailyGoal - nightlyGoalHour * 60;
        String nightlyGoalString;
        if (nightlyGoalMin == 0) {
            if (nightlyGoalHour == 1) {
                nightlyGoalString = String.format("%d %s", nightlyGoalHour,
                        context.getString(R.string.hour));
            } else {
                nightlyGoalString = String.format("%d %s", nightlyGoalHour,
                        context.getString(R.string.hours));
            }
        } else {
            nightlyGoalString = String.format("%d %s %d %s", nightlyGoalHour,
                    context.getString(R.string.hours), nightlyGoalMin,
                    context.getString(R.string.mins));
        }
        return nightlyGoalString;
    }

    private Goal getTodayGoal() {
        if (todayGoal == null) {
            todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
        }
        return todayGoal;
    }

    /**
     * Refresh flags are set only on a saved exit; a daily goal change also marks the pedometer as
     * changed, while a nightly-only change just sets the refresh type.
     */
    private void goBack(boolean saved) {
        DialogUtils.dismissProgress(this);
        setResult(saved ? RESULT_OK : RESULT_CANCELED);
        if (saved) {
            if (isDailyGoalChanged()) {
                PedometerService.getInstance().setPedometerChanged(true);
                RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
            } else if (isNightlyGoalChanged()) {
                RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
            }
        }
        finish();
    }

    private boolean isDailyGoalChanged() {
        return editedDailyGoalPoints != originDailyGoalPoints;
    }

    private boolean isNightlyGoalChanged() {
        return editedNightlyGoalPointsInMinutes != originNightlyGoalPointsInMinutes;
    }

    /**
     * The progress dialog appears only when something changed and the network is up; offline with
     * changes, the edits are reverted and the screen stays open. With nothing changed, the screen
     * finishes with RESULT_OK.
     */
    private void pushChangedDataToServer() {
        if (isDailyGoalChanged() || isNightlyGoalChanged()) {
            if (PrometheusUtils.isNetworkAvailable()) {
                DialogUtils.alertProgress(this, R.string.loading_message);
            } else {
                showNetworkErrorDialog();
                return;
            }
        }
        
        // Only one upload starts here: the nightly update is chained from the daily upload's
        // response, so it runs on its own only when the daily goal is unchanged.
        if (isDailyGoalChanged()) {
            updateDailyGoal();
        } else if (isNightlyGoalChanged()) {
            updateNightlyGoal();
        } else {
            goBack(true);
        }
    }

    private void refreshGoalViewValues(int dailyGoalPoints, int nightlyGoalPointsInMinutes) {
        dailyGoalSettings.setSummaryText(String.format(
                getString(R.string.number_of_points), dailyGoalPoints));
        nightlyGoalSettings.setSummaryText(getNightlyGoalString(this, nightlyGoalPointsInMinutes));
    }

    private void restoreChangedValues() {
        editedDailyGoalPoints = originDailyGoalPoints;
        editedNightlyGoalPointsInMinutes = originNightlyGoalPointsInMinutes;
        refreshGoalViewValues(originDailyGoalPoints, originNightlyGoalPointsInMinutes);
    }
    
    /**
     * With pending changes, the edits are reset to the origin values and an alert is shown while
     * the activity stays open, so a later back press finds nothing changed.
     */
    private void showNetworkErrorDialog() {
        if (isDailyGoalChanged() || isNightlyGoalChanged()) {
            restoreChangedValues();
            DialogUtils.alertNetworkError(this);
        } else {
            goBack(false);
        }
    }

    /**
     * A 200 keeps the local goal and copies the server id and updatedAt onto it. A 210 means the
     * server holds its own goal: the local row is deleted by local id when one exists, then the
     * server values are copied in and the progress JSON is rebuilt. Any other code is only logged,
     * and the goal keeps its update flag.
     */
    private void syncGoalSuccess(GoalRequest request) {
        Goal originGoal = request.originalGoal;
        if (request.getStatusCode() == 200) {

            // update success
            originGoal.setNeedUpdate(false);
            originGoal.setServerId(request.goal.getServerId());
            originGoal.setUpdatedAt(request.goal.getUpdatedAt());
            QueryManager.getInstance().updateLocalGoal(originGoal);
            Log.i(TAG, "syncGoalSuccess:Status code is 200, replace local goal with server goal",
                    request.goal);
        } else if (request.getStatusCode() == 210) {

            // replace the local goal with the server goal
            if (!StringUtils.isBlank(originGoal.getLocalId())) {
                QueryManager.getInstance().deleteGoalByLocalId(originGoal.getLocalId());
            }
            originGoal.setNeedUpdate(false);
            originGoal.updateGoalValuesFromGoal(request.goal);
            originGoal.forceToRefreshProgressJson();
            QueryManager.getInstance().updateLocalGoal(originGoal);
            Log.i(TAG, "syncGoalSuccess:Status code is 210, replace local goal with server goal",
                    request.goal);
        } else {
            // update failed
            Log.w(TAG,
                    String.format("syncGoalSuccess:Status code is %s update/create goal failed",
                            request.getStatusCode()), originGoal);
        }
    }

    /**
     * The uploaded goal carries the edited value converted to real points, with update fields set
     * by updateTodayGoalValue.
     */
    private void updateDailyGoal() {
        APIClient.DataAPI.uploadGoal(updateTodayGoalValue(editedDailyGoalPoints, true),
                new RequestListener<GoalRequest>() {

                    @Override
                    public void onResponse(GoalRequest request) {
                        syncGoalSuccess(request);
                        updateNightlyGoal();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A response with status 500 gets the unexpected error alert; any other
                        // failure, including one with no response, gets the network error alert.
                        ShineRequestError shineError = (ShineRequestError) error;
                        if (shineError != null
                                && shineError.customNetworkResponse != null
                                && shineError.customNetworkResponse.statusCode == 500) {
                            DialogUtils.alertUnexpectedError(getContext());
                        } else {
                            DialogUtils.alertNetworkError(getContext());
                        }
                        // Puts today's goal back to the origin value without marking it for
                        // upload, so the local goal matches what the server still holds.
                        updateTodayGoalValue(originDailyGoalPoints, false);
                        goBack(false);
                    }

                });
    }

    /**
     * Sends the edited sleep minutes. A 200 response stores the returned settings, applies them to
     * today's sleep goal and clears the cache entry keyed by today's goal start time. Any other
     * status still ends in goBack(true); a request error alerts and cancels, while an already
     * uploaded daily goal stays saved.
     */
    private void updateNightlyGoal() {
        SleepGoalService.getDefault().updateTodaySleepGoalInMinute(
                editedNightlyGoalPointsInMinutes,
                new RequestListener<SleepGoalSettingsRequest>() {

                    @Override
                    public void onResponse(SleepGoalSettingsRequest request) {
                        boolean updated = request.getStatusCode() == 200;
                        if (updated) {
                            GoalSettings sleepSettings = request.sleepGoalSettings;
                            SleepGoalService.getDefault().saveSleepGoalSettingsFromServer(sleepSettings);
                            SleepGoalService.getDefault().updateTodaySleepGoal(sleepSettings);
                            Goal sleepGoal = getTodayGoal();
                            SynchronizedCacheHelper.sharedHelper().clearItemInLocalCache(sleepGoal.getStartTime());
                        }
                        goBack(true);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.alertNetworkError(getContext());
                        goBack(false);
                    }
                });
    }

    /**
     * Records the origin daily points as old_goal and the given value as new_goal, both as
     * strings.
     */
    protected void logChangeGoalUserEvent(int dailyGoal) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("old_goal", String.valueOf(originDailyGoalPoints));
        data.put("new_goal", String.valueOf(dailyGoal));
        UserEventManager.sharedInstance().logEvent("SaveEditGoal", data);
    }

    /**
     * The superclass is not called, so the activity closes only through goBack, after the save
     * chain or the no-change path.
     */
    @Override
    public void onBackPressed() {
        pushChangedDataToServer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goal_settings);
        dailyGoalSettings = (ShineSettingCheckbox) findViewById(R.id.daily_goal_setting_view);
        nightlyGoalSettings = (ShineSettingCheckbox) findViewById(R.id.nightly_goal_setting_view);

        dailyGoalSettings.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
        nightlyGoalSettings.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(R.drawable.ic_app);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle(R.string.goals);

        // The stored goal holds real points, which are converted to display points; origin and
        // edited start equal, so nothing counts as changed yet.
        int dailyPoint = AlgorithmUtil.convertRealPointToDisplayPoint(getTodayGoal().getGoalValue());
        editedDailyGoalPoints = dailyPoint;
        originDailyGoalPoints = editedDailyGoalPoints;

        // The sleep goal value is truncated to whole minutes.
        int nightlyGoal = (int) SleepGoalService.getDefault().getCurrentSleepGoal(true).getGoalValue();
        editedNightlyGoalPointsInMinutes = nightlyGoal;
        originNightlyGoalPointsInMinutes = editedNightlyGoalPointsInMinutes;
        refreshGoalViewValues(originDailyGoalPoints, originNightlyGoalPointsInMinutes);
        // Reads the extra straight from the intent extras, so the launching intent is expected to
        // carry an extras bundle.
        boolean showNightlySetting = getIntent().getExtras().getBoolean(SHOW_NIGHTLY_SETTING_EXTRA);
        if (showNightlySetting) {
            showAdjustSleepGoalDialog();
        }
    }

    /**
     * The tag lookup stops a second dialog from stacking while one is already showing; the
     * OpenMyGoal event is logged only when a new dialog is actually created.
     */
    public void showAdjustActivityGoalDialog() {
        AdjustGoalDialogFragment dialogFragment = (AdjustGoalDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("AdjustGoalDialog");
        if (dialogFragment == null) {
            AdjustGoalDialogFragment.newInstance(editedDailyGoalPoints).show(
                    getSupportFragmentManager(), "AdjustGoalDialog");
            UserEventManager.sharedInstance().logEvent("OpenMyGoal");
        }
    }

    /**
     * Uses the same tag check as the activity dialog and starts from the edited minutes, so a
     * reopened dialog shows the last unsaved choice.
     */
    public void showAdjustSleepGoalDialog() {
        AdjustSleepGoalDialogFragment dialogFragment = (AdjustSleepGoalDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("AdjustSleepGoalDialog");
        if (dialogFragment == null) {
            AdjustSleepGoalDialogFragment.newInstance(editedNightlyGoalPointsInMinutes).show(
                    getSupportFragmentManager(), "AdjustSleepGoalDialog");
        }
    }

    /**
     * Only the edited value and summary change; nothing is uploaded until back is pressed.
     */
    public void updateGoalUIAfterSettingGoal(int originalPointsValue, int points) {
        editedDailyGoalPoints = points;
        refreshGoalViewValues(points, editedNightlyGoalPointsInMinutes);
    }

    /**
     * Keeps the current daily points in the refreshed summaries and replaces only the sleep
     * minutes.
     */
    public void updateSleepGoalUIAfterSettingGoal(int originalPointValue, int points) {
        editedNightlyGoalPointsInMinutes = points;
        refreshGoalViewValues(editedDailyGoalPoints, points);
    }

    /**
     * Converts display points back to real points on a freshly fetched today goal. When
     * needUpdateToServer is set, goalValue and then updatedAt are recorded as the fields to
     * upload, kept in that insertion order.
     */
    protected Goal updateTodayGoalValue(int displayPointValue, boolean needUpdateToServer) {
        Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
        todayGoal.setGoalValue(AlgorithmUtil.convertDisplayPointToRealPoint(displayPointValue));
        if (needUpdateToServer) {
            LinkedHashMap<String, Object> updateFields = new LinkedHashMap<String, Object>();
            updateFields.put("goalValue", todayGoal.getGoalValue());
            updateFields.put("updatedAt", todayGoal.getUpdatedAt());
            todayGoal.setUpdateFields(updateFields);
        }
        return todayGoal;
    }
}
