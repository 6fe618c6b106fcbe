/*
 * Lets the user edit an activity goal and a sleep goal on two cards, and saves any changes when
 * the screen is left with back. onCreate reads the last stored settings and the cached global
 * stats, fills the cards, then starts a global stats load whose finish event refills the cards.
 * While editing, the activity goal is kept in display points, and it is converted back to real
 * points only when saving. Leaving compares the edited goals with the originals. Unchanged goals
 * just finish; changed goals are saved locally and sent to the server, and the screen closes only
 * after the server reports success.
 */
package com.obladex.prometheus.story;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.loadingmodules.SettingGoalDataloader;
import com.obladex.prometheus.models.GlobalStats;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.story.event.GlobalStatsLoadFinishEvent;
import com.obladex.prometheus.story.event.SettingGoalChangeEvent;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.GlobalStatsManager;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.ActivityGoalSettingCard;
import com.obladex.prometheus.widgets.SleepGoalSettingCard;
import com.squareup.otto.Subscribe;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingGoalActivity extends BaseActionBarActivity {
    public final static String TAG = "SettingGoalActivity";
    private ActivityGoalSettingCard activityCard;
    private SleepGoalSettingCard sleepCard;

    private Toolbar mToolbar;

    private GlobalStats globalStats;

    private Settings currentSettings;
    /**
     * Goals as first loaded. The activity goal is in display points, so it can be compared
     * directly with the card's value.
     */
    private int originActivityGoal;
    private int originSleepGoalPointsInMinutes;

    /**
     * Values read from the cards when leaving, in the same units as the originals.
     */
    private int editedActivityGoal;
    private int editedSleepGoalPointsInMinutes;

    private SettingsService settingsService;

    /**
     * Only meta code 1000 counts as success. It requests a simple refresh, posts
     * SettingGoalChangeEvent for subscribers and closes the screen. Errors are logged, the progress
     * dialog is dismissed and an error dialog is shown.
     */
    private RequestListener<SettingsRequest> updateSettingListener = new RequestListener<SettingsRequest>() {
        @Override
        public void onResponse(SettingsRequest request) {
            if (request.metaMessage.getCode() == 1000) {
                RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
                ToastUtils.showToast(getContext(), getResources().getString(R.string.update_goal_success));
                DialogUtils.dismissProgress((SettingGoalActivity) getContext());
                PrometheusBus.main.post(new SettingGoalChangeEvent());
                finish();
            } else {
                handleUpdateFailure();
            }
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            Log.w(TAG, e.toString());
            handleUpdateFailure();
        }
    };

    /**
     * Used by both failure paths. The screen stays open, so the next back press tries again.
     */
    private void handleUpdateFailure() {
        DialogUtils.dismissProgress(this);
        showNetworkErrorDialog();
    }

    /**
     * Reads the goals after updateSettings has written the edited values into currentSettings, so
     * the activity goal sent is in real points.
     */
    private Map<String, Object> getChangedSettingsMapValues() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("activity_goal", currentSettings.getActivityGoal());
        values.put("sleep_goal", currentSettings.getSleepGoal());
        return values;
    }

    /**
     * Order matters: the views are bound before the cards are filled, and the service is set
     * before loadInfoFromLocal uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_goal);
        setUpViews();
        setActionBar();
        initialService();
        loadInfoFromLocal();
        startLoadData();
        initailCards();
        UserEventManager.sharedInstance().logEvent("m_evlaria_goals");
    }

    /**
     * Runs at creation with the cached stats and again after each stats load. Recommended and
     * average activity values are converted to display points; sleep values are passed unchanged.
     */
    private void initailCards() {
        activityCard.initialGoal(originActivityGoal);
        activityCard.initialRangeBar(
                AlgorithmUtil.convertRealPointToDisplayPoint(globalStats.getRecommendedActivityGoal()),
                AlgorithmUtil.convertRealPointToDisplayPoint(globalStats.getAvgAchievedPoints()));
        activityCard.initialTitle(getSettingActivityColor(), getResources().getString(R.string.activity_goal));

        sleepCard.initialGoal(originSleepGoalPointsInMinutes);
        sleepCard.initialRangeBar(globalStats.getRecommendedSleepGoal(), globalStats.getAvgSleepDuration());
        sleepCard.initialTitle(getSettingSleepColor(), getResources().getString(R.string.sleep_goal));
    }

    private int getSettingActivityColor() {
        return getResources().getColor(R.color.setting_activity_point);
    }

    private int getSettingSleepColor() {
        return getResources().getColor(R.color.setting_sleep_hour);
    }

    private void loadInfoFromLocal() {
        currentSettings = settingsService.getLastSettings();
        // The edited and original goals start out equal, so leaving without touching the cards
        // counts as unchanged.
        editedActivityGoal = originActivityGoal = AlgorithmUtil.convertRealPointToDisplayPoint(currentSettings.getActivityGoal());
        editedSleepGoalPointsInMinutes = originSleepGoalPointsInMinutes = currentSettings.getSleepGoal();
        globalStats = GlobalStatsManager.readGlobalStatsFromPreferences();
    }

    private void initialService() {
        settingsService = SettingsService.getInstance();
        PrometheusBus.main.register(this);
    }

    private void startLoadData() {
        // This progress dialog is dismissed in handleLoadingGlobalStats when the load finishes.
        DialogUtils.alertProgress(this, R.string.loading_message);
        SettingGoalDataloader.sharedInstance().loadGlobalStatsData();
    }

    /**
     * Called through the event bus registered in initialService.
     */
    @Subscribe
    public void handleLoadingGlobalStats(GlobalStatsLoadFinishEvent event) {
        refreshCards();
        DialogUtils.dismissProgress(this);
    }

    private void refreshCards() {
        // Reads the stats again from preferences, because the event carries none.
        globalStats = GlobalStatsManager.readGlobalStatsFromPreferences();
        initailCards();
    }

    private void setActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_settings);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.setting_goal);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
        mToolbar.setBackgroundResource(R.color.white);
        mToolbar.setNavigationIcon(R.drawable.actionbar_back_icon_settings);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back icon goes through the same save path as the system back
                // button.
                onBackPressed();
            }
        });
    }

    private void setUpViews() {
        activityCard = (ActivityGoalSettingCard) findViewById(R.id.goalSettingCard_activity);
        sleepCard = (SleepGoalSettingCard) findViewById(R.id.goalSettingCard_sleep);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus before the activity is torn down, which pairs with the register
        // call in initialService.
        PrometheusBus.main.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; finish runs only when
        // nothing changed or after the server confirms the update.
        pushChangedDataToServer();
    }

    private void pushChangedDataToServer() {
        editedActivityGoal = activityCard.getCurrentActivityGoal();
        editedSleepGoalPointsInMinutes = sleepCard.getCurrentSleepGoal();
        if (isSettingChanged()) {
            // With no network, an error dialog is shown and the screen stays open.
            if (!PrometheusUtils.isNetworkAvailable()) {
                showNetworkErrorDialog();
            } else {
                updateSettings();
            }
        } else {
            finish();
        }
    }

    private boolean isSettingChanged() {
        // For example, originals of 10 display points and 480 minutes with edits of 12 and 480
        // count as changed, so an update is sent.
        if (editedActivityGoal == originActivityGoal && editedSleepGoalPointsInMinutes == originSleepGoalPointsInMinutes) {
            return false;
        }
        return true;
    }

    private void updateSettings() {
        // The edited display value is converted back to real points before it is stored.
        currentSettings.setActivityGoal(AlgorithmUtil.convertDisplayPointToRealPoint(editedActivityGoal));
        currentSettings.setSleepGoal(editedSleepGoalPointsInMinutes);
        Map<String, Object> values = getChangedSettingsMapValues();
        // The settings are saved locally before the request, so the local copy holds the new goals
        // even when the server call fails.
        settingsService.saveOrUpdate(currentSettings);
        DialogUtils.alertProgress(this, R.string.loading_message);
        settingsService.putChangedValueToServer(updateSettingListener, values);
    }

    private void showNetworkErrorDialog() {
        DialogUtils.alertNetworkError(this);
    }
}
