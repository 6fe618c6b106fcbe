/*
 * Supplies one home page fragment per goal to a view pager and keeps weak references to the
 * created fragments, keyed by each goal's start time. setGoals replaces the list and starts a
 * fresh cache, so it must run before getItem or the cache-clearing calls. getItem reuses a live,
 * inflated cached fragment for a goal, and otherwise creates a new one and caches it.
 */
package com.obladex.prometheus.widgets.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;

import com.obladex.prometheus.fragment.home.HomePageFragment;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.utils.DateUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class HomePagerAdapter extends MyPagerAdapter {

    private List<Goal> goals;
    private LongSparseArray<WeakReference<Fragment>> fragments;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void clearAllPageviewCache() {
        // The fragments cache exists only after setGoals was given a non-empty list.
        fragments.clear();
    }

    public void clearPageCache(long startTime) {
        WeakReference<Fragment> weakReference = fragments.get(startTime);
        // Only a fragment still held in memory is told to clear; a collected or never-created page
        // is skipped.
        if(weakReference != null && weakReference.get() != null) {
            HomePageFragment fragment = (HomePageFragment) weakReference.get();
            fragment.clearPageCache();
        }

    }

    @Override
    public int getCount() {
        if(goals != null) {
            return goals.size();
        } else {
            return 0;
        }
    }

    public Goal getGoal(int pagePosition) {
        // Positions out of range, whether negative or past the end, give null.
        if(pagePosition >= getCount() || pagePosition < 0) {
            return null;
        }
        return goals.get(pagePosition);
    }

    public String getGoalDateString(int position) {
        // Only the upper bound is checked here.
        if(position >= getCount()) {
            return null;
        }

        Goal info = goals.get(position);
        return DateUtil.convertTimestampToDateString(info.getStartTime(), info.getTimeZoneOffsetInSeconds());
    }

    public long getGoalEndTime(int position) {
        if(position >= getCount()) {
            return 0;
        }
        return goals.get(position).getEndTime();
    }

    public long getGoalStartTime(int position) {
        if(position >= getCount()) {
            return 0;
        }
        return goals.get(position).getStartTime();
    }

    public List<Goal> getGoals() {
        return goals;
    }

    @Override
    public Fragment getItem(int pagePosition) {
        Goal goal = goals.get(pagePosition);

        WeakReference<Fragment> weakReference = fragments.get(goal.getStartTime());
        if(weakReference != null) {
            HomePageFragment fragment = (HomePageFragment) weakReference.get();
            // A cached fragment is reused only while it is still reachable and isNotInflatedViews
            // is false; otherwise a new fragment replaces the cache entry.
            if (fragment != null && !fragment.isNotInflatedViews()) {
                return fragment;
            }
        }
        Fragment fragment = HomePageFragment.create(pagePosition, goal);
        fragments.put(goal.getStartTime(), new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone after notifyDataSetChanged, so
        // all pages are rebuilt and a new goal list takes effect.
        return POSITION_NONE;
    }

    public void setGoals(List<Goal> goals) {
        this.goals = goals;
        if(goals != null && goals.size() > 0) {
            // The old cache is dropped, so fragments built for a previous list are never reused;
            // the capacity is only a sizing hint.
            fragments = new LongSparseArray<>(goals.size());
        } else {
            fragments = null;
        }
    }

}
