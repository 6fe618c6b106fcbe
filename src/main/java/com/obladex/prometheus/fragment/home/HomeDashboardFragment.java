/*
 * Shows the user's daily goals as swipeable pages in a HomeViewPager, with one HomePageFragment
 * per Goal held by a HomePagerAdapter. Goal lists arrive through initializeGoals, the
 * pull-to-refresh handler and the duration, left and right search handlers. Each of these replaces
 * or edits the adapter's list and picks the page to show. Swiping to either end of the list starts
 * a search for older or newer goals; a finished search result is applied at once, and otherwise
 * the fragment enters the loading state. The pager exists only after onCreateView and the adapter
 * only after initializeGoals, so several methods first check them for null.
 */
package com.obladex.prometheus.fragment.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ChooseDateOptions;
import com.obladex.prometheus.enums.GoalModelStateOptions;
import com.obladex.prometheus.enums.HomeStateOptions;
import com.obladex.prometheus.loadingmodules.DataCacheModel;
import com.obladex.prometheus.loadingmodules.SynchronizedCacheHelper;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.GoalService;
import com.obladex.prometheus.services.GoalUtil;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QQIntegrationHelper;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SearchGoalHelper;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.HomeViewPager;
import com.obladex.prometheus.widgets.adapters.HomePagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeDashboardFragment extends HomeFragment {

    /**
     * True until the first onPageSelected after the listener is installed, which is skipped for
     * searching; while it is still true, onResume asks for a local refresh.
     */
    private boolean isFirstTimeSetupViewPager;
    /**
     * Point in time being searched for; after a duration search it picks which page to show, and a
     * value of 0 or less makes that handler show a toast instead.
     */
    private long lastSearchingTimestamp = 0;
    /**
     * Set to the search point when a left search returns nothing; page 0 searches further left
     * only from a point later than this, so the oldest end is not searched again.
     */
    private long lastTimestampCannotSearchLeftGoals = 0;
    private HomePagerAdapter pagerAdapter;
    private TextView syncedRemindTv;
    private HomeViewPager pager;

    public HomeDashboardFragment() {
        isFirstTimeSetupViewPager = true;
    }

    /**
     * Labels the action bar with page index as today, yesterday or a specific date, then logs the
     * change. With 5 pages and a today page last, index 4 is labelled today, 3 yesterday and 0 to
     * 2 by their date; if the last page is not today, every page uses its date string. An index
     * past the end is ignored.
     */
    private void invalidateActionBarDropdownList(int index) {
        int pageCount = pagerAdapter.getCount();
        if (index >= pageCount) {
            return;
        }
        String dateTimeString = pagerAdapter.getGoalDateString(index);

        boolean hasTodayGoal = pager.isLastFragmentIsTodayFragment();
        if (index == pageCount - 1 && hasTodayGoal) {
            // last page is today
            context.setDisplayedDateOnActionBar(ChooseDateOptions.TODAY, dateTimeString);
        } else if (index == pageCount - 2 && hasTodayGoal) {
            // page before today is yesterday
            context.setDisplayedDateOnActionBar(ChooseDateOptions.YESTERDAY, dateTimeString);
        } else {
            // any other day
            context.setDisplayedDateOnActionBar(ChooseDateOptions.SPECIFIC_DATE, dateTimeString);
        }

        logUserEvent(dateTimeString);
    }

    /**
     * Logs a ChangeDate user event with type 0 and the shown date string.
     */
    private void logUserEvent(CharSequence dateTimeString) {
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("type", "0");
        keyValues.put("dateTimeString", dateTimeString.toString());

        UserEventManager.sharedInstance().logEvent("ChangeDate", keyValues);
    }

    public static HomeFragment newInstance() {
        return new HomeDashboardFragment();
    }

    /**
     * Passes the cache to the page at position only when the adapter has a goal there.
     */
    private void refreshFragmentWithDataCacheAtPosition(DataCacheModel dataCache, int position) {
        if (pagerAdapter.getGoal(position) != null) {
            HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(position);
            pageFragment.refreshFragmentWithCacheData(dataCache);
        }
    }

    /**
     * True only when the page at position holds a goal starting exactly at startTime; an empty
     * position gives false.
     */
    private boolean shouldRefreshFragment(int position, long startTime) {
        Goal goal = pagerAdapter.getGoal(position);
        if (goal != null && goal.getStartTime() == startTime) {
            return true;
        }
        return false;
    }

    /**
     * Goals that arrive before the adapter exists build the pager; later ones are handled like a
     * duration search result.
     */
    @Override
    public void attempLoadGoals(List<Goal> goals) {
        if (pagerAdapter == null) {
            initializeGoals(goals);
        } else {
            handleSearchDurationGoalsSucceeded(goals);
        }
    }

    @Override
    public void clearFragmentCache() {
        if (pagerAdapter != null) {
            pagerAdapter.clearAllPageviewCache();
        }
    }

    @Override
    public void findAndShowDate(long timestamp) {
        // A result of -1 shows the no-activity debug toast, -2 starts a search, and any other
        // value is the page to show.
        int pos = pager.moveToSpecificDate(timestamp);
        if (pos == -1) {
            ToastUtils.debugToast(context, R.string.no_activity_for_this_day, Toast.LENGTH_LONG);
        } else if (pos == -2) {
            // search goal with the specific date
            long fromTime = timestamp - 648000L;
            long toTime = timestamp + 648000L;
            SearchGoalHelper.SearchGoalModel searchGoalModel = SearchGoalHelper.defaultHelper().searchGoalInDuration(fromTime, toTime);
            lastSearchingTimestamp = timestamp;
            // A finished search is applied at once; otherwise the loading state is shown until the
            // result arrives.
            if (searchGoalModel.modelState == GoalModelStateOptions.DONE) {
                handleSearchDurationGoalsSucceeded(searchGoalModel.goals);
            } else {
                setFragmentState(HomeStateOptions.LOADING);
            }
        } else {
            pager.setCurrentItem(pos);
        }
    }

    @Override
    public int getActivityProgress() {
        // Reads the progress of the page currently shown, or 0 before the pager is set up.
        if (pager == null || pagerAdapter == null) {
            return 0;
        }
        int index = pager.getCurrentItem();
        HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(index);
        return pageFragment.getActivityProgress();
    }

    @Override
    public Goal getGoalAtCurrentPosition() {
        if (pagerAdapter == null) {
            return null;
        }
        int index = pager.getCurrentItem();
        return pagerAdapter.getGoal(index);

    }
    @Override
    public String getSleepProgressString() {
        if (pager == null || pagerAdapter == null) {
            return null;
        }
        int index = pager.getCurrentItem();
        HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(index);
        return pageFragment.getSleepProgressString();

    }

    @Override
    public void handlePullToRefreshSucceeded(List<Goal> goals, Goal todayGoal) {
        // A null or empty result changes nothing, not even the synced label.
        if (goals != null && goals.size() != 0) {
            if (pagerAdapter == null) {
                initializeGoals(goals);
            } else if (goals.size() <= 1 && todayGoal != null && pagerAdapter.getCount() != 1) {
                List<Goal> adapterGoals = pagerAdapter.getGoals();
                int index = pager.getCurrentItem();
                HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(index);
                adapterGoals.set(index, todayGoal);
                // Refreshing stops, and the cached data and network history for that start time
                // are cleared, before the page reloads with the new goal.
                stopRefreshingCurrentFragment();
                SynchronizedCacheHelper.sharedHelper().clearItemInLocalCacheAndNetworkHistory(todayGoal.getStartTime());
                pageFragment.triggerReloadData(todayGoal);
            } else {
                // Using today's end as the search point makes the duration handler select the page
                // whose goal spans it.
                lastSearchingTimestamp = PrometheusUtils.TODAY.endTime;
                handleSearchDurationGoalsSucceeded(goals);
            }
            updateLastSyncedTv();
        }
    }

    /**
     * Replaces the adapter's list and moves, with animation, to the goal whose start and end
     * enclose lastSearchingTimestamp. With 6 goals the default is page 3; if the timestamp falls
     * inside goal 1, page 1 is shown instead. When no search point is set, a toast is shown and
     * the list is left as it is.
     */
    @Override
    public void handleSearchDurationGoalsSucceeded(List<Goal> goals) {
        if (goals == null || goals.size() == 0) {
            ToastUtils.showToast(context, R.string.no_activity_for_this_day);
        } else {
            int position = -1;
            if (lastSearchingTimestamp > 0) {               
            	//find position based on selected date 
            	int goalCount = goals.size();
                final int half = goals.size() / 2;
                position = half; // default set to half count
                
                for (int i = 0; i < goalCount; i++) {
                	Goal goal = goals.get(i);                	
                    if (lastSearchingTimestamp >= goal.getStartTime() && lastSearchingTimestamp <= goal.getEndTime()) {
                        position = i;
                        break;
                    }
                }
            }
        	
        	if (position == -1) {
        		// no searching timestamp set
        		ToastUtils.showToast(context, R.string.no_activity_for_this_day);
        	} else {
                pagerAdapter.setGoals(goals);
                pagerAdapter.notifyDataSetChanged();
                pager.setCurrentItem(position, true);        		
        	}
      
        }
    }

    /**
     * An empty result marks the current search point as the oldest reachable, so page 0 stops
     * searching further left from there.
     */
    @Override
    public void handleSearchLeftGoalsSucceeded(List<Goal> goals) {
        if (goals == null || goals.size() == 0) {
            lastTimestampCannotSearchLeftGoals = lastSearchingTimestamp;
        } else {
            if (pagerAdapter == null) {
                initializeGoals(goals);
            } else {
                List<Goal> oldGoals = pagerAdapter.getGoals();
                // Merges the searched goals with the current list using mode 1, while right
                // searches use mode 2.
                List<Goal> newList = GoalService.mergeSearchedGoalsWithCurrentGoals(goals, oldGoals, (short) 1);

                // position should equal to the count of goals
                int position = goals.size();
                pagerAdapter.setGoals(newList);
                pagerAdapter.notifyDataSetChanged();
                // Moves without animation to index goals.size(); for 4 searched goals this is
                // index 4.
                pager.setCurrentItem(position, false);
            }
        }
    }

    @Override
    public void handleSearchRightGoalsSucceeded(List<Goal> goals) {
        // A null or empty result is ignored, so the list and current page stay as they are.
        if (goals != null && goals.size() != 0) {
            List<Goal> newList = GoalService.mergeSearchedGoalsWithCurrentGoals(goals, pagerAdapter.getGoals(), (short) 2);

            // With 13 merged goals and 3 searched ones, position is 13 - 3 - 1 = 9, the index just
            // before the last 3 entries.
            int position = (newList.size() - goals.size()) - 1;
            pagerAdapter.setGoals(newList);
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * Does nothing while the fragment is not added. The first call builds the adapter, installs
     * the page listener and opens the last page; later calls only swap the list and, after a day
     * change, relabel the current page. Each call that runs ends in the done state.
     */
    @Override
    public void initializeGoals(List<Goal> goals) {
        if (!isAdded()) {
            return;
        }
        if (pagerAdapter == null) {
            pagerAdapter = new HomePagerAdapter(this.getChildFragmentManager());
            pagerAdapter.setGoals(goals);
            pager.setAdapter(pagerAdapter);

            pager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                	
                    // Every selection relabels the action bar and reopens the page's cards before
                    // any search is considered.
                    HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(index);
                    invalidateActionBarDropdownList(index);
                    pageFragment.expandCardViewWithPreviousUserData();

                    if (isFirstTimeSetupViewPager) {
                        // escape first time call
                        isFirstTimeSetupViewPager = false;
                    } else {
                        context.refreshTestingModel();
                        int pageCount = pagerAdapter.getCount();
                        long toTime = 0;
                        // Reaching page 0 searches for goals before the point one unit before the
                        // first goal's start, but only if that point is later than the recorded
                        // oldest end.
                        if (index == 0) {
                            Goal goal = pagerAdapter.getGoals().get(0);
                            toTime = goal.getStartTime() - 1;
                            if (toTime > lastTimestampCannotSearchLeftGoals) {
                                lastSearchingTimestamp = toTime;
                                SearchGoalHelper.SearchGoalModel searchGoalModel = SearchGoalHelper.defaultHelper().searchLeftGoals(lastSearchingTimestamp);
                                if (searchGoalModel.modelState == GoalModelStateOptions.DONE) {
                                    handleSearchLeftGoalsSucceeded(searchGoalModel.goals);
                                } else {
                                    setFragmentState(HomeStateOptions.LOADING);
                                }

                            }
                        } else if (index == pageCount - 1) {
                            // Reaching the last page searches from one unit after its goal's end,
                            // but only when that goal is not today's.
                            Goal goal = pagerAdapter.getGoal(index);
                            toTime = goal.getEndTime() + 1;
                            if (!GoalUtil.isTodayGoal(goal)) {
                                // last page is not today: load the following days
                                SearchGoalHelper.SearchGoalModel searchGoalModel = SearchGoalHelper.defaultHelper().searchRightGoals(toTime);
                                if (searchGoalModel.modelState == GoalModelStateOptions.DONE) {
                                    handleSearchRightGoalsSucceeded(searchGoalModel.goals);
                                } else {
                                    setFragmentState(HomeStateOptions.LOADING);
                                }
                                return;
                            }
                        }
                    }


                }

            });
            // Opens the page of the last goal in the list.
            pager.setCurrentItem(goals.size()  - 1);
        } else {
            pagerAdapter.setGoals(goals);
            pagerAdapter.notifyDataSetChanged();

            // The current page is relabelled after a day change, because its today or yesterday
            // label may no longer match.
            if (RefreshManager.isDayChanged()) {
                invalidateActionBarDropdownList(pager.getCurrentItem());
            }
        }
        // Ends in the done state, which enables swiping.
        setFragmentState(HomeStateOptions.DONE);
    }

    @Override
    public int moveToSpecificDate(long timestamp) {
        return pager.moveToSpecificDate(timestamp);
    }

    /**
     * Returns false when the pager is not set up or is already on the last page, and true
     * otherwise. When pager.moveToToday returns -2, it searches a window reaching 2592000 back
     * from today's end, with today's end as the search point.
     */
    public boolean moveToToday() {
        if (pager == null || pagerAdapter == null) {
            return false;
        }
        
        boolean atLastPage = pager.getCurrentItem() == pagerAdapter.getCount() - 1;
    	if (atLastPage) {
    		return false;
    	}	
                
        int pagerNo = pager.moveToToday();
        if (pagerNo == -2) {// pagerNo == -2 for calling search
            lastSearchingTimestamp = PrometheusUtils.TODAY.endTime;
            SearchGoalHelper.SearchGoalModel searchGoalModel = SearchGoalHelper.defaultHelper().searchGoalInDuration(PrometheusUtils.TODAY.endTime - 2592000L,
                    PrometheusUtils.TODAY.endTime);
            if (searchGoalModel.modelState != GoalModelStateOptions.DONE) {
                setFragmentState(HomeStateOptions.LOADING);
                return true;
            }
            handleSearchDurationGoalsSucceeded(searchGoalModel.goals);
            return true;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates without a parent and stores the activity as context; the pager and label found
        // here are used by most other methods, so those must not run before this.
        View view = inflater.inflate(R.layout.fragment_home_dash_board, null, false);

        context = (HomeScreenActivity) getActivity();
        syncedRemindTv = (TextView) view.findViewById(R.id.home_synced_remind);

        pager = (HomeViewPager) view.findViewById(R.id.home_pager);
        return view;
    }

    /**
     * Chooses how the refresh runs: remote after a timezone or day change or when there is no
     * today goal, local on first setup, and otherwise the refresh type already set is kept.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("HomeScreenActivity", PrometheusUtils.TODAY.toString());
        updateLastSyncedTv();

        Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(false);
        // Both detectors run before the checks, so the change flags reflect this resume.
        RefreshManager.timezoneDetect();
        RefreshManager.dayChangeDetect();
        if (RefreshManager.isTimezoneChanged() || RefreshManager.isDayChanged()) {
            android.util.Log.d("shine.evlaria.debug.goal.search", "Timezone changed, load from remote");
            PrometheusUtils.resetTheCurrentDayValues();
            RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_REMOTE);
        } else if (todayGoal == null) {
            android.util.Log.d("shine.evlaria.debug.goal.search", "todayGoal is null, load from remote");
            PrometheusUtils.resetTheCurrentDayValues();
            RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_REMOTE);
        } else if (isFirstTimeSetupViewPager) {
            android.util.Log.d("shine.evlaria.debug.goal.search", "first time setup view pager, load from local");
            RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_LOCAL);
        }
        RefreshManager.refresh(context);
    }

    /**
     * Handles only the date spinner. Today and yesterday move the pager, searching when needed,
     * and any other choice opens the date dialog at the middle of the current goal.
     */
    @Override
    public void onSelectSpinnerItem(int position, String selectedString,
                                    int actionBarSpinnerId) {
        if (actionBarSpinnerId == R.id.action_choose_date_spinner) {
            if (selectedString.equals(getString(R.string.today))) {
                int pagerNo = pager.moveToToday();
                if (pagerNo == -2) {// pagerNo == -2 for calling search
                    long dayEndTime = PrometheusUtils.TODAY.endTime;
                    SearchGoalHelper.SearchGoalModel searchGoalModel = SearchGoalHelper.defaultHelper().searchGoalInDuration(dayEndTime - 2592000L, dayEndTime);
                    lastSearchingTimestamp = dayEndTime;
                    if (searchGoalModel.modelState != GoalModelStateOptions.DONE) {
                        setFragmentState(HomeStateOptions.LOADING);
                        return;
                    }
                    handleSearchDurationGoalsSucceeded(searchGoalModel.goals);
                }
            } else if (selectedString.equals(getString(R.string.yesterday))) {
                int pageNo = pager.moveToYesterday();
                if (pageNo == -2) {// pagerNo == -2 for calling search
                    long dayEndTime = PrometheusUtils.TODAY.endTime;
                    SearchGoalHelper.SearchGoalModel searchGoalModel = SearchGoalHelper.defaultHelper().searchGoalInDuration(dayEndTime - 2592000L, dayEndTime);
                    // The search point is one unit before today starts, so the duration handler
                    // picks the goal enclosing that point.
                    lastSearchingTimestamp = PrometheusUtils.TODAY.startTime - 1;
                    if (searchGoalModel.modelState != GoalModelStateOptions.DONE) {
                        setFragmentState(HomeStateOptions.LOADING);
                        return;
                    }
                    handleSearchDurationGoalsSucceeded(searchGoalModel.goals);
                }
            } else {
                Goal goal = pagerAdapter.getGoal(pager.getCurrentItem());
                // the center timestamp of the goal
                long timestamp = (goal.getEndTime() / 2 + goal.getStartTime() / 2) * 1000;
                context.showChooseDateDialog(timestamp);
            }
        }
    }

    @Override
    public void refreshCurrentView() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        super.refreshCurrentView();
    }

    /**
     * Reloads a page whose goal starts at timestamp if it is the current page or a direct
     * neighbour, checked in that order; otherwise the adapter's cached page for that time is
     * cleared.
     */
    @Override
    public void refreshFragmentGoalStartTime(long timestamp) {
        if (pager == null || pagerAdapter == null) {
            return;
        }
        
        int currentIndex = pager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();

        // Neighbours wrap modulo the page count, so from the last of 5 pages the next index is (4
        // + 1) % 5 = 0.
        int prevIndex = (currentIndex - 1) % pageCount;
        int nextIndex = (currentIndex + 1) % pageCount;

        if (shouldRefreshFragment(currentIndex, timestamp)) {
            HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(currentIndex);
            pageFragment.triggerReloadData(timestamp);
        } else if (shouldRefreshFragment(prevIndex, timestamp)) {
            HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(prevIndex);
            pageFragment.triggerReloadData(timestamp);
        } else if (shouldRefreshFragment(nextIndex, timestamp)) {
            HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(nextIndex);
            pageFragment.triggerReloadData(timestamp);
        } else {
            pagerAdapter.clearPageCache(timestamp);
        }
    }

    @Override
    public void refreshFragmentWithDataCache(DataCacheModel dataCache) {
        if (pagerAdapter == null) {
            return;
        }
        long startTime = dataCache.getGoal().getStartTime();

        int currentIndex = pager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();

        int prevIndex = (currentIndex - 1) % pageCount;
        int nextIndex = (currentIndex + 1) % pageCount;

        if (shouldRefreshFragment(currentIndex, startTime)) {
            refreshFragmentWithDataCacheAtPosition(dataCache, currentIndex);
        } else if (shouldRefreshFragment(prevIndex, startTime)) {
            refreshFragmentWithDataCacheAtPosition(dataCache, prevIndex);
        } else if (shouldRefreshFragment(nextIndex, startTime)) {         
            refreshFragmentWithDataCacheAtPosition(dataCache, nextIndex);
        } else {
            pagerAdapter.clearPageCache(startTime);
        }
    }

    @Override
    public void refreshTodayViews() {
        if (pager.isLastFragmentIsTodayFragment()) {
            // update ui of today Fragment
            int pageCount = pagerAdapter.getCount();

            HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(pageCount - 1);
            pageFragment.triggerReloadData(null);
        }
    }

    @Override
    public void reloadDataFromLocalDatabase(Goal todayGoal) {
        super.reloadDataFromLocalDatabase(todayGoal);

        if (pagerAdapter == null) {
            return;
        }
        List<Goal> adapterGoals = pagerAdapter.getGoals();
        int index = pager.getCurrentItem();
        HomePageFragment pageFragment = (HomePageFragment) pagerAdapter.getItem(index);
        adapterGoals.set(index, todayGoal);
        SynchronizedCacheHelper.sharedHelper().clearItemInLocalCache(todayGoal.getStartTime());
        pageFragment.triggerReloadData(todayGoal);
    }

    @Override
    public void setCurrentItem(int index) {
        pager.setCurrentItem(index);
    }

    @Override
    public void setFragmentState(short fragmentState) {
        // While loading or pull-to-refreshing, a request for either of those two states is
        // ignored, so one progress state cannot replace the other.
        if ((homeState == HomeStateOptions.LOADING ||
                homeState == HomeStateOptions.PULL_TO_REFRESHING) &&
            (fragmentState == HomeStateOptions.LOADING ||
                fragmentState == HomeStateOptions.PULL_TO_REFRESHING)){
            return;
        }

        homeState = fragmentState;
        // Swiping is allowed only in states other than loading and pull-to-refresh.
        boolean swipeEnabled = false;
        if (homeState == HomeStateOptions.LOADING) {
            if (DialogUtils.shouldShowAlert(context))
                DialogUtils.alertProgress(context, R.string.loading_message);
        } else if (homeState == HomeStateOptions.PULL_TO_REFRESHING) {
            DialogUtils.dismissProgress(context);
        } else {
            swipeEnabled = true;
            // The progress dialog stays up while a global request is still running, and a pending
            // launch request from the helper is handled only after that request ends.
            if (!GlobalRequestManager.getDefault().isRunning()) {
                DialogUtils.dismissProgress(context);

                if (QQIntegrationHelper.getInstance().hasQQLaunchRequest()) {
                    QQIntegrationHelper.getInstance().redirectToAppGalleryAfterLogin(context);
                }
            }
            stopRefreshingCurrentFragment();
        }

        // The swipe setting is applied only once the pager has an adapter.
        if (pager != null && pagerAdapter != null) {
            pager.setEnabledSwipe(swipeEnabled);
        }

    }

    @Override
    public void setLastSearchingTimestamp(long timestamp) {
        lastSearchingTimestamp = timestamp;
    }

    @Override
    public void setLastTimestampCannotSearchLeftGoals(long timestamp) {
        lastTimestampCannotSearchLeftGoals = timestamp;
    }

    @Override
    public void stopRefreshingCurrentFragment() {
        if (pager == null || pagerAdapter == null) {
            return;
        }
        int index = pager.getCurrentItem();
        HomePageFragment pagerFragment = (HomePageFragment)pagerAdapter.getItem(index);
        pagerFragment.stopRefreshing();
    }

    @Override
    public void updateLastSyncedTv() {
        String syncedTime = PrometheusUtils.getLastSyncedTimeString(PedometerService.getInstance().getCurrentPedometer(), context);
        syncedRemindTv.setText(syncedTime);
    }
}
