/*
 * Shows the home screen's history as a list in one of six views (activity or sleep, each by day,
 * week or month), chosen from two action-bar spinners. Daily lists are built from a goal list that
 * arrives through handlePullToRefreshSucceeded or initializeGoals; the sleep list is only rebuilt
 * after a remote sleep load on the shared AggregateService reports back. Weekly and monthly lists
 * come from aggregate searches whose results reach the onReceiveResult overloads. Built lists are
 * cached in fields, so switching spinners reuses them until new data replaces them.
 * setFragmentState drives the progress dialog and the pull-to-refresh indicator, and scrolling to
 * the bottom of a daily list prepends earlier goals.
 */
package com.obladex.prometheus.fragment.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.GoalModelStateOptions;
import com.obladex.prometheus.enums.HomeHistoryViewOptions;
import com.obladex.prometheus.enums.HomeStateOptions;
import com.obladex.prometheus.loadingmodules.DataCacheModel;
import com.obladex.prometheus.loadingmodules.DataRequestHandler;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityDayInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityMonthInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityWeekInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepDayInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepMonthInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepWeekInfo;
import com.obladex.prometheus.services.AggregateService;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SearchGoalHelper;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.utils.importdata.HistoryDataImporter;
import com.obladex.prometheus.widgets.AbstractCardView;
import com.obladex.prometheus.widgets.adapters.HomeHistoryArrayAdapter;
import com.obladex.prometheus.wrapper.DialogFragmentWrapper;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements the AggregateService result-handler interfaces so the shared service can hand weekly,
 * monthly and daily-sleep results back to this fragment, and the card delegate so graph dialogs
 * can report card clicks.
 */
public class HomeHistoryFragment extends HomeFragment implements OnRefreshListener,
        AggregateService.SearchWeeklyResultHandler, AggregateService.SearchMonthlyResultHandler,
        AggregateService.SearchDailySleepResultHandler,
        AbstractCardView.AbstractCardDelegate {
    private static final String DAILY_GRAPH_DIALOG_TAG = "daily_graph_dialog";
    private static final String NIGHTLY_GRAPH_DIALOG_TAG = "nightly_graph_dialog";
    /**
     * Serves two purposes: the number of days before today that a daily pull-to-refresh covers,
     * and the most goals one scroll-triggered search for earlier goals asks for.
     */
    private static final short SEARCH_MORE_LIMIT = 30;

    private AggregateService loadWeekMonthDataService;
    private DialogFragmentWrapper dialogFragment;
    private HomeHistoryArrayAdapter adapter;

    /**
     * Always derived from the two spinner indices in updateViewStateFromLastSpinnerIndices; it
     * decides which cached lists are shown and which loader runs.
     */
    private int currentViewType = HomeHistoryViewOptions.DAILY_ACTIVITY;

    private int lastActivitySleepSpinnerIndex = 0;
    private int lastDayWeekMonthSpinnerIndex = 0;

    /**
     * Guards against starting another search for earlier goals while one is running, since
     * onScroll fires many times per scroll. Only showDailyView sets it back to false.
     */
    private boolean isLoadingMore = false;
    /**
     * Set from outside through setLastTimestampCannotSearchLeftGoals. onScroll only loads more
     * while the earliest known goal starts strictly after this value, so the initial 0 blocks
     * loading when there are no goals.
     */
    private long lastTimestampCannotSearchLeftGoals = 0;
    /**
     * Becomes true when a search for earlier goals returns nothing, which stops scroll loading.
     * onRefreshStarted clears it again.
     */
    private boolean haveFailedToLoadGoals = false;

    private ListView listView;
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * A null list means that view's data has not been built yet. The consider... methods check
     * these for null before deciding whether to show cached data or load new data.
     */
    List<HomeHistoryItemActivityDayInfo> activityDayInfos = null;
    List<HomeHistoryItemSleepDayInfo> sleepDayInfos = null;
    List<HomeHistoryItemActivityWeekInfo> activityWeekInfos = null;
    List<HomeHistoryItemSleepWeekInfo> sleepWeekInfos = null;
    List<HomeHistoryItemActivityMonthInfo> activityMonthInfos = null;
    List<HomeHistoryItemSleepMonthInfo> sleepMonthInfos = null;
    /**
     * Treated as ordered oldest first: index 0 gives the earliest start time and the last entry
     * gives the latest end time, and earlier goals are inserted at index 0.
     */
    List<Goal> availableGoals = null;

    public static HomeFragment newInstance() {
        return new HomeHistoryFragment();
    }

    public HomeHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (HomeScreenActivity) getActivity();

        // The default AggregateService instance is shared, so this fragment registers itself for
        // all three result types here and onDestroyView calls clearListeners on the same instance.
        loadWeekMonthDataService = AggregateService.getDefault();
        loadWeekMonthDataService.setSearchMonthlyResultHandler(this);
        loadWeekMonthDataService.setSearchWeeklyResultHandler(this);
        loadWeekMonthDataService.setSearchDailySleepResultHandler(this);

        // Inflate the layout of this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_history, null, false);

        // Setup the listview
        setupListView(rootView);

        // Setup the pull-to-refresh
        pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_history_layout);
        // Every child of the layout can start a pull, and pulls are reported to onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(pullToRefreshLayout);

        // Load and show the current view
        Log.i("HomeHistory", "Load in default");

        // The spinner indices must be read before loading so currentViewType matches what the
        // action bar shows. Without this step the first load would always use DAILY_ACTIVITY.
        getLastSpinnerIndex();
        loadListViewForCurrentViewType();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadWeekMonthDataService.clearListeners();
    }

    // set up the listview
    private void setupListView(View view) {
        listView = (ListView) view.findViewById(R.id.home_history_listview);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnScrollListener(onScrollListener);
    }

    // Section 1: The Basic Page Logic

    @Override
    public void setFragmentState(short state) {
        // Moving between LOADING and PULL_TO_REFRESHING, or repeating either one, is ignored while
        // one of them is active. For example, LOADING set by initDailyData during a pull keeps the
        // state PULL_TO_REFRESHING, so no progress dialog appears over the pull indicator.
        if ((this.homeState == HomeStateOptions.LOADING ||
                this.homeState == HomeStateOptions.PULL_TO_REFRESHING) &&
                (state == HomeStateOptions.LOADING ||
                        state == HomeStateOptions.PULL_TO_REFRESHING)) {
            // Do not consider this case. Prevent status changed when already in progress.
            return;
        }

        this.homeState = state;

        // then, decide if we want to show something different
        if (this.homeState == HomeStateOptions.LOADING) {
            // The progress dialog is only shown when DialogUtils allows it for this context.
            if (DialogUtils.shouldShowAlert(context)) {
                DialogUtils.alertProgress(context, R.string.loading_message);
            }
            return;
        } else if (this.homeState == HomeStateOptions.PULL_TO_REFRESHING) {
            // A pull shows its own indicator, so any progress dialog is dismissed instead of
            // shown.
            DialogUtils.dismissProgress(context);
            return;
        } else {
            // Any other state, such as DONE, ends both the progress dialog and the pull-to-refresh
            // indicator.
            DialogUtils.dismissProgress(context);
            stopRefreshingCurrentFragment();
            return;
        }

    }

    @Override
    public void refreshCurrentView() {

    }

    @Override
    public void stopRefreshingCurrentFragment() {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshComplete();
        }
    }

    /**
     * Completes the pull indicator and then moves to DONE, which also dismisses any progress
     * dialog.
     */
    public void stopPullToRefresh() {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshComplete();
        }
        setFragmentState(HomeStateOptions.DONE);
    }

    // Section 2: Pull To Refresh related
    public void triggerReloadData(final long dateToReload) {
        // Queues a reload for the given start time with the shared DataRequestHandler;
        // refreshFragmentGoalStartTime delegates here.
        DataRequestHandler.sharedHandler().addNewRequest(dateToReload);
    }



    /**
     * Reruns the aggregate search for the current non-daily view with the flag set to true, while
     * first loads pass false. Any view that is not weekly is treated as monthly, so callers only
     * invoke this outside the daily views.
     */
    private void pullToRefreshWeekOrMonthlyView() {
        if (isShowingWeeklyView()) {
            loadWeekMonthDataService.searchWeeklyAggregate("", true);
        } else { // monthly
            loadWeekMonthDataService.searchMonthlyAggregate("", true);
        }
    }

    // Section 3: Spinner Related
    @Override
    public void onSelectSpinnerItem(int index, String title, int spinnerId) {
        // The spinner id decides which of the two indices changes. An unknown id changes nothing.
        if (spinnerId == R.id.action_choose_activity_sleep_spinner) {
            setCurrentViewTypeFromActivitySleepSpinner(index);
        } else if (spinnerId == R.id.action_choose_day_week_month_spinner) {
            setCurrentViewTypeFromDayWeekMonthSpinner(index);
        }
    }

    private void getLastSpinnerIndex() {
        lastActivitySleepSpinnerIndex = context.getCustomActionBar().getActivitySleepSpinnerIndex();
        lastDayWeekMonthSpinnerIndex = context.getCustomActionBar().getDayWeekMonthSpinnerIndex();
        updateViewStateFromLastSpinnerIndices();
    }

    private void setCurrentViewTypeFromActivitySleepSpinner(int activitySleepSpinnerIndex) {
        // Choosing the index that is already selected returns early, so it neither recomputes the
        // view type nor rebuilds the adapter.
        if (activitySleepSpinnerIndex == lastActivitySleepSpinnerIndex) {
            // selected the same index, do nothing
            return;
        }

        lastActivitySleepSpinnerIndex = activitySleepSpinnerIndex;
        updateViewStateFromLastSpinnerIndices();
        loadListViewForCurrentViewType();
    }

    private void setCurrentViewTypeFromDayWeekMonthSpinner(int dayWeekMonthSpinnerIndex) {
        if (dayWeekMonthSpinnerIndex == lastDayWeekMonthSpinnerIndex) {
            // selected the same index, do nothing
            return;
        }
        lastDayWeekMonthSpinnerIndex = dayWeekMonthSpinnerIndex;
        updateViewStateFromLastSpinnerIndices();
        loadListViewForCurrentViewType();
    }

    /**
     * Both daily types load through the goal-based path and both weekly types through the weekly
     * search. Every other value, including both monthly types, falls to the monthly loader.
     */
    private void loadListViewForCurrentViewType() {
        switch (currentViewType) {
            case HomeHistoryViewOptions.DAILY_ACTIVITY:
            case HomeHistoryViewOptions.DAILY_SLEEP:
                considerPullDailyData();
                break;
            case HomeHistoryViewOptions.WEEKLY_ACTIVITY:
            case HomeHistoryViewOptions.WEEKLY_SLEEP:
                considerLoadLocalWeeklyData();
                break;
            default:
                considerLoadLocalMonthlyData();
                break;
        }
    }

    // view type = 3 * (activity/sleep index) + (day/week/month index)
    private void updateViewStateFromLastSpinnerIndices() {
        // For example, spinner indices 1 and 2 give 3 * 1 + 2 = 5. The day/week/month index must
        // stay below 3 or results from the two spinners overlap.
        currentViewType = 3 * lastActivitySleepSpinnerIndex + lastDayWeekMonthSpinnerIndex;
    }

    // Section 4: Pull Data
    // 4.1 Daily
    private void considerPullDailyData() {
        // Cached data is used only when the goals and both daily lists exist. Otherwise a
        // local-type refresh is requested through RefreshManager instead of drawing anything.
        if (availableGoals != null && activityDayInfos != null && sleepDayInfos != null) {
            // just show the information we have
            showDailyView();
            return;
        } else {
            // trigger the pull to refresh here
            RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_LOCAL);
            RefreshManager.refresh(context);
        }
    }

    /**
     * The activity list is built directly from the goals, but the sleep list is rebuilt only after
     * a remote sleep load has finished. That load covers the span from the first goal's start to
     * the last goal's end, so goals starting at 1000 and ending at 4000 give a request from 1000
     * to 4000. With null or empty goals there is nothing to load, so the sleep list is built and
     * shown at once and the state goes straight to DONE.
     */
    private void initDailyData() {
        activityDayInfos = HistoryDataImporter.importDailyActivityDataFromGoals(availableGoals);
        if (availableGoals != null && availableGoals.size() > 0) {
            setFragmentState(HomeStateOptions.LOADING);
            Goal newGoal = new Goal();
            newGoal.setStartTime(availableGoals.get(0).getStartTime());
            newGoal.setEndTime(availableGoals.get(availableGoals.size() - 1).getEndTime());
            loadWeekMonthDataService.loadDailySleepFromRemote(newGoal);
        } else {
            sleepDayInfos = HistoryDataImporter.importDailySleepDataFromGoals(availableGoals);
            showDailyView();
            setFragmentState(HomeStateOptions.DONE);
        }
    }

    @Override
    public void onReceiveResult(final AggregateService.DailySleepEventResult result) {
        // The result object is not read; the sleep list is rebuilt from availableGoals. The list
        // is redrawn only while a daily view is still selected, so a spinner change made during
        // the load is not overwritten.
        sleepDayInfos = HistoryDataImporter.importDailySleepDataFromGoals(availableGoals);
        if (isShowingDailyView()) {
            showDailyView();
        }
        setFragmentState(HomeStateOptions.DONE);
    }

    private void showDailyView() {
        // Clearing the flag here lets onScroll search for earlier goals again once the prepended
        // goals are on screen.
        setLoadingMore(false);

        // The first visible position is read before the adapter is replaced and restored
        // afterwards, so rebuilding the list does not jump back to the top.
        int first = listView.getFirstVisiblePosition();
        if (currentViewType == HomeHistoryViewOptions.DAILY_ACTIVITY) {
            adapter = new HomeHistoryArrayAdapter<HomeHistoryItemActivityDayInfo>(
                    context,
                    activityDayInfos,
                    currentViewType
            );
            listView.setAdapter(adapter);
            listView.setSelection(first);
        } else if (currentViewType == HomeHistoryViewOptions.DAILY_SLEEP) {
            adapter = new HomeHistoryArrayAdapter<HomeHistoryItemSleepDayInfo>(
                    context,
                    sleepDayInfos,
                    currentViewType
            );
            listView.setAdapter(adapter);
            listView.setSelection(first);
        }
    }

    // 4.2 Weekly
    private void considerLoadLocalWeeklyData() {
        // availableGoals must also exist, even though the weekly lists are built from aggregates.
        // Before any goals arrive, the weekly view therefore always searches again.
        if (availableGoals != null && activityWeekInfos != null && sleepWeekInfos != null) {
            // just show the information we have
            showWeeklyView();
            return;
        } else {
            // load the aggregates
            final String dummyString = "";
            // LOADING is set before the search so the progress dialog shows; onReceiveResult sets
            // DONE when the result arrives.
            setFragmentState(HomeStateOptions.LOADING);
            loadWeekMonthDataService.searchWeeklyAggregate(dummyString, false);
        }
    }

    private void initWeeklyData(final AggregateService.WeeklyEventResult result) {
        // Only a result code of 0 together with an empty list counts as a network error. In that
        // case the cached lists keep their previous value, which may be null. A result of 0 with
        // data is still imported.
        if (result.getResult() == 0 && result.getWeeklyAggregates().size() == 0) {
            // there is a problem with the network
            DialogUtils.alertNetworkError(getActivity());
            return;
        }

        // One aggregate list feeds both the activity and the sleep importers, so both weekly
        // caches are filled from a single search.
        List weeklyAggregates = result.getWeeklyAggregates();
        activityWeekInfos = HistoryDataImporter.importWeeklyActivityDataFromAggregates(weeklyAggregates);
        sleepWeekInfos = HistoryDataImporter.importWeeklySleepDataAggregates(weeklyAggregates);
    }

    /**
     * Unlike showDailyView, the scroll position is not kept and the loading-more flag is left
     * alone.
     */
    private void showWeeklyView() {
        if (currentViewType == HomeHistoryViewOptions.WEEKLY_ACTIVITY) {
            adapter = new HomeHistoryArrayAdapter<HomeHistoryItemActivityWeekInfo>(
                    context,
                    activityWeekInfos,
                    currentViewType
            );
            listView.setAdapter(adapter);
        } else if (currentViewType == HomeHistoryViewOptions.WEEKLY_SLEEP) {
            adapter = new HomeHistoryArrayAdapter<HomeHistoryItemSleepWeekInfo>(
                    context,
                    sleepWeekInfos,
                    currentViewType
            );
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onReceiveResult(final AggregateService.WeeklyEventResult result) {
        initWeeklyData(result);

        // DONE is set even after a network error, so the progress dialog and pull indicator still
        // close.
        if (isShowingWeeklyView()) {
            showWeeklyView();
        }
        setFragmentState(HomeStateOptions.DONE);
    }

    // 4.3 Monthly
    private void considerLoadLocalMonthlyData() {
        // Unlike the daily and weekly checks, this one does not require availableGoals.
        if (activityMonthInfos != null && sleepMonthInfos != null) {
            // just show the information we have
            showMonthlyView();
            return;
        } else {
            // load the aggregates
            final String dummyString = "";
            setFragmentState(HomeStateOptions.LOADING);
            loadWeekMonthDataService.searchMonthlyAggregate(dummyString, false);
        }
    }

    private void initMonthlyData(final AggregateService.MonthlyEventResult result) {
        if (result.getResult() == 0 && result.getMonthlyAggregates().size() == 0) {
            // there is a problem with the network
            DialogUtils.alertNetworkError(getActivity());
            return;
        }

        List monthlyAggregates = result.getMonthlyAggregates();
        activityMonthInfos = HistoryDataImporter.importMonthlyActivityDataFromAggregates(monthlyAggregates);
        sleepMonthInfos = HistoryDataImporter.importMonthlySleepDataFromAggregates(monthlyAggregates);
    }

    private void showMonthlyView() {
        if (currentViewType == HomeHistoryViewOptions.MONTHLY_ACTIVITY) {
            adapter = new HomeHistoryArrayAdapter<HomeHistoryItemActivityMonthInfo>(
                    context,
                    activityMonthInfos,
                    currentViewType
            );
            listView.setAdapter(adapter);
        } else if (currentViewType == HomeHistoryViewOptions.MONTHLY_SLEEP) {
            adapter = new HomeHistoryArrayAdapter<HomeHistoryItemSleepMonthInfo>(
                    context,
                    sleepMonthInfos,
                    currentViewType
            );
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onReceiveResult(AggregateService.MonthlyEventResult result) {
        initMonthlyData(result);
        // setFragmentState(DONE) below dismisses the progress dialog as well.
        DialogUtils.dismissProgress(context);
        if (isShowingMonthlyView()) {
            showMonthlyView();
        }
        setFragmentState(HomeStateOptions.DONE);
    }

    // Section 5: Listeners
    // 5.1 Pull to refresh listener
    @Override
    public void onRefreshStarted(View view) {
        // Enter the pulling state first, so LOADING requests made while the pull is running are
        // ignored by setFragmentState.
        setFragmentState(HomeStateOptions.PULL_TO_REFRESHING);

        // A new pull may bring in different goals, so scroll loading of earlier goals is allowed
        // again.
        haveFailedToLoadGoals = false;

        if (isShowingDailyView()) {
            // The daily refresh covers the span SearchGoalHelper gives for SEARCH_MORE_LIMIT (30)
            // days before today's start through to today's end.
            context.pullToRefresh(PrometheusUtils.TODAY.startTime - SearchGoalHelper.getSecondsFromNumberOfDays(SEARCH_MORE_LIMIT), PrometheusUtils.TODAY.endTime);
        } else { // weekly or monthly
            pullToRefreshWeekOrMonthlyView();
        }

        // The network check comes after the refresh has started and only shows a toast; it does
        // not cancel the refresh.
        if(!PrometheusUtils.isNetworkAvailable()) {
            // there is no network, tell the user
            ToastUtils.showToast(getActivity(), R.string.alert_title_network_required);
        }
    }

    @Override
    public void handlePullToRefreshSucceeded(List<Goal> goals, Goal newGoal) {
        // Replaces the whole goal list, so earlier goals that were prepended by scrolling are
        // dropped. Weekly and monthly views rerun their aggregate search instead.
        availableGoals = goals;
        if (isShowingDailyView()) {
            initDailyData();
        } else {
            pullToRefreshWeekOrMonthlyView();
        }
    }

    // 5.2 OnClick for the daily views
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Rows without a ViewHolder tag, or whose holder refuses touches, are ignored.
            HomeHistoryArrayAdapter.ViewHolder holder = (HomeHistoryArrayAdapter.ViewHolder) view.getTag();
            if (holder == null || !holder.shouldReceiveTouchEvent()) {
                return;

            }
            
            // Only the daily views open a dialog, and the row position is used as the index into
            // the matching day list. Taps in weekly or monthly views do nothing.
            if (currentViewType == HomeHistoryViewOptions.DAILY_ACTIVITY) {
                showDailyGraphDialog(position);
            } else if (currentViewType == HomeHistoryViewOptions.DAILY_SLEEP) {
                showNightlyGraphDialog(position);
            }
        }
    };


    // 5.3 OnScrollListener for load extra data
    // the following variables and methods are related to the OnScrollListener
    // to load more data for the daily screen
    private void setLoadingMore(boolean loadingMore) {
        isLoadingMore = loadingMore;
    }

    private boolean isLoadingMore() {
        return isLoadingMore;
    }

    private boolean isShowingDailyView() {
        if (currentViewType == HomeHistoryViewOptions.DAILY_ACTIVITY ||
                currentViewType == HomeHistoryViewOptions.DAILY_SLEEP) {
            return true;
        }
        return false;
    }

    private boolean isShowingWeeklyView() {
        if (currentViewType == HomeHistoryViewOptions.WEEKLY_ACTIVITY ||
                currentViewType == HomeHistoryViewOptions.WEEKLY_SLEEP) {
            return true;
        }
        return false;
    }

    private boolean isShowingMonthlyView() {
        if (currentViewType == HomeHistoryViewOptions.MONTHLY_ACTIVITY ||
                currentViewType == HomeHistoryViewOptions.MONTHLY_SLEEP) {
            return true;
        }
        return false;
    }

    private OnScrollListener onScrollListener = new OnScrollListener() {


        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        // Loads more only when the last row is visible (for example 10 + 5 == 15), no load is
        // running, a daily view is showing and the earliest goal starts after the cut-off
        // timestamp. With no goals the earliest start stays 0, which never exceeds the initial
        // cut-off of 0.
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // only load more while earlier goals may still exist
            if (!haveFailedToLoadGoals) {
                long earliestGoalStartTime = 0;
                if (availableGoals != null && availableGoals.size() > 0) {
                    earliestGoalStartTime = availableGoals.get(0).getStartTime();
                }

                if (firstVisibleItem + visibleItemCount == totalItemCount &&
                        !isLoadingMore() &&
                        isShowingDailyView() &&
                        earliestGoalStartTime > lastTimestampCannotSearchLeftGoals) {
                    setLoadingMore(true);
                    startLoadingMoreData();
                }
            }
        }
    };

    /**
     * Searches for up to SEARCH_MORE_LIMIT goals ending one unit before the earliest known start,
     * so the earliest goal is not found again. Only a model in state DONE is handled here, through
     * handleSearchLeftGoalsSucceeded; for any other state this method returns without further
     * action and isLoadingMore stays true.
     */
    protected void startLoadingMoreData() {
        if (availableGoals == null || availableGoals.size() < 1) {
            // nothing to load before
            return;
        }

        // load the goals before the earliest one
        long earliestGoalStartTime = availableGoals.get(0).getStartTime();
        long endTime = earliestGoalStartTime - 1;

        // try to search for the goals first
        SearchGoalHelper.SearchGoalModel model = SearchGoalHelper.defaultHelper().searchLeftGoals(endTime, SEARCH_MORE_LIMIT);
        if (model.modelState == GoalModelStateOptions.DONE) {
            handleSearchLeftGoalsSucceeded(model.goals);
            return;
        }
    }

    // 5.4 Card delegate
    @Override
    public void onCardClick(AbstractCardView card, int position) {
        // A card click closes the graph dialog if it is still showing.
        if (dialogFragment != null && dialogFragment.isShowing()) {
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onStateChanged(AbstractCardView card, boolean isSelected,
                               int position) {
    }


    // Section 6: Other HomeFragment callbacks
    @Override
    public void initializeGoals(List<Goal> goals) {

        // Goals that arrive while the fragment is not attached are dropped, and availableGoals
        // keeps its previous value.
        if (!isAdded()) {
            return;
        }
        availableGoals = goals;
        initDailyData();
    }

    @Override
    public void onClickOnActionBarItem(int index) {

    }

    @Override
    public void onClickOnPositiveButton(int requestCode) {

    }

    @Override
    public void onClickOnNegativeButton(int requestCode) {

    }

    @Override
    public void attempLoadGoals(List<Goal> goals) {
        // Builds the adapter straight from the goals without filling the daily caches and without
        // a remote sleep load. Every view type other than DAILY_ACTIVITY gets the daily sleep
        // list.
        setFragmentState(HomeStateOptions.DONE);
        availableGoals = goals;
        if (currentViewType == HomeHistoryViewOptions.DAILY_ACTIVITY) {
            adapter = new HomeHistoryArrayAdapter<>(
                    context,
                    HistoryDataImporter.importDailyActivityDataFromGoals(availableGoals),
                    currentViewType);
            listView.setAdapter(adapter);
        } else {
            adapter = new HomeHistoryArrayAdapter<>(
                    context,
                    HistoryDataImporter.importDailySleepDataFromGoals(availableGoals),
                    currentViewType);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void setLastTimestampCannotSearchLeftGoals(long timestamp) {
        // Read by onScroll as the cut-off that the earliest goal's start time must exceed before
        // more goals are loaded.
        lastTimestampCannotSearchLeftGoals = timestamp;
    }

    @Override
    public void handleSearchLeftGoalsSucceeded(List<Goal> goals) {
        // An empty or null result means no earlier goals exist, so scroll loading stops until the
        // next pull. isLoadingMore is not reset in this case.
        if (goals == null || goals.size() <= 0) {
            // no earlier goals were found
            haveFailedToLoadGoals = true;
            return;
        }
        // Inserts in place into the same list object that was handed in, so availableGoals must be
        // non-null and modifiable. The daily lists are rebuilt, and the sleep load covers the
        // wider span, only while a daily view is showing.
        availableGoals.addAll(0, goals);
        if (isShowingDailyView()) {
            initDailyData();
        }
    }

    @Override
    public void refreshFragmentWithDataCache(DataCacheModel cache) {
        // Only an open DailyGraphDialogFragment reacts to cache updates; nightly dialogs and
        // closed dialogs return here.
        if (dialogFragment == null || !(dialogFragment instanceof DailyGraphDialogFragment)) {
            return;
        }

        if (!dialogFragment.isShowing() || cache == null) {
            return;
        }

        Goal updateGoal = cache.getGoal();
        // The cached row with the same start time gets the new graph data whichever goal the
        // dialog shows; the loop stops at the first match.
        for(HomeHistoryItemActivityDayInfo item : activityDayInfos) {
            if (updateGoal != null && item.getStartTimeInfo() == updateGoal.getStartTime()) {
                item.setGraphData(cache.getActivityGraphData());
                break;
            }
        }

        // The dialog itself is redrawn only when it shows the goal that was updated.
        if (updateGoal == null || updateGoal.getStartTime() != ((DailyGraphDialogFragment) dialogFragment).getGoal().getStartTime()) {
            // we don't want to update the UI
            return;
        }

        ((DailyGraphDialogFragment) dialogFragment).refreshActivityCard(cache.getGoal(), cache.getActivityGraphData(), true);
    }

    @Override
    public void refreshFragmentGoalStartTime(long startTime) {
        // Turns a goal start time into a reload request for that time.
        triggerReloadData(startTime);
    }

    protected void showNightlyGraphDialog(int index) {
        // Looks up an attached dialog by tag first, so a second tap opens no second dialog and
        // dialogFragment points at the existing one. The row position indexes sleepDayInfos.
        dialogFragment = (NightlyGraphDialogFragment) context.getSupportFragmentManager().findFragmentByTag(NIGHTLY_GRAPH_DIALOG_TAG);
        if (dialogFragment == null) {
            dialogFragment = NightlyGraphDialogFragment.newInstance(sleepDayInfos.get(index), this);
            dialogFragment.show(context.getSupportFragmentManager(), NIGHTLY_GRAPH_DIALOG_TAG);
        }
    }

    protected void showDailyGraphDialog(int index) {
        // Same tag lookup as the nightly dialog, but the new dialog is built from the activity row
        // at the tapped position.
        dialogFragment = (DailyGraphDialogFragment) context.getSupportFragmentManager().findFragmentByTag(DAILY_GRAPH_DIALOG_TAG);
        if (dialogFragment == null) {
            dialogFragment = DailyGraphDialogFragment.newInstance(activityDayInfos.get(index), this, 0);
            dialogFragment.show(context.getSupportFragmentManager(), DAILY_GRAPH_DIALOG_TAG);
        }
    }
}
