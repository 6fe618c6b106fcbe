/*
 * Defines the calls the home screen makes on its content fragment, each with an empty body or a
 * zero or null result. A subclass therefore overrides only what it supports, and the remaining
 * calls do nothing. It also holds the host activity and the current home state, which subclasses
 * read and write, and getHomeState exposes that state.
 */
package com.obladex.prometheus.fragment.home;

import android.support.v4.app.Fragment;

import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.enums.HomeStateOptions;
import com.obladex.prometheus.loadingmodules.DataCacheModel;
import com.obladex.prometheus.models.Goal;

import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Never set here, so it stays null until a subclass assigns it.
     */
    protected HomeScreenActivity context;
    // Records the initial home state.
    protected short homeState = HomeStateOptions.DONE;

    public void attempLoadGoals(List<Goal> goals) {}

    public void clearFragmentCache() {}

    public void findAndShowDate(long timestamp) {}

    /**
     * Each default query returns 0 or null until a subclass overrides it.
     */
    public int getActivityProgress() {
        return 0;
    }

    public Goal getGoalAtCurrentPosition() {
        return null;
    }

    public short getHomeState() {
        return homeState;
    }

    public String getSleepProgressString() {
        return null;
    }

    public void handlePullToRefreshSucceeded(List<Goal> goals, Goal todayGoal) {}

    public void handleSearchDurationGoalsSucceeded(List<Goal> goals) {}

    public void handleSearchLeftGoalsSucceeded(List<Goal> goals) {}

    public void handleSearchRightGoalsSucceeded(List<Goal> goals) {}

    public void initializeGoals(List<Goal> goals) {}

    public int moveToSpecificDate(long timestamp) {
        return 0;
    }

    public void onClickOnActionBarItem(int actionBarItemId) {}

    public void onSelectSpinnerItem(int position, String selectedString,
                             int actionBarSpinnerId) {}

    public void refreshCurrentView() {

    }

    public void refreshFragmentGoalStartTime(long startTime) {}

    public void refreshFragmentWithDataCache(DataCacheModel dataCache) {}

    public void refreshTodayViews() {

    }

    public void reloadDataFromLocalDatabase(Goal todayGoal) {}

    public void setCurrentItem(int index) {}

    public void setFragmentState(short fragmentState) {}

    public void setLastSearchingTimestamp(long timestamp) {}

    public void setLastTimestampCannotSearchLeftGoals(long timestamp) {}

    public void stopRefreshingCurrentFragment() {}

    public void updateLastSyncedTv() {}
}
