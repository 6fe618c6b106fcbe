/*
 * Supplies one DailyStoryFragment per date string to a pager. It reuses fragments through the
 * inherited map of weak references keyed by date, so a fragment the garbage collector has
 * reclaimed is simply created again. getItem looks up the date at a position and returns the
 * cached fragment while its reference is live; otherwise it creates and caches a new one.
 * getCacheItem does only the lookup and never creates anything. setPrimaryItem can also force a
 * fresh build of the fragment at position maxExpandItems.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class DailyStoryAdapter extends HomeBaseAdapter {
    private static final String TAG = "DailyStoryAdapter";

    public DailyStoryAdapter(FragmentManager fm, List<String> storyItems) {
        super(fm, storyItems);
        // Sets the inherited limit to 30, which is also the single position that setPrimaryItem
        // checks.
        maxExpandItems = 30;
    }

    /**
     * Returns null both when the date was never cached and when its fragment has been collected;
     * it never creates a fragment.
     */
    public Fragment getCacheItem(String date) {
        Log.d(TAG, "getCacheItem " + date);
        WeakReference<?> item = fragments.get(date);
        if (item != null) {
            DailyStoryFragment fragment = (DailyStoryFragment) item.get();
            if (fragment != null) {
                Log.d(TAG, "got fragment from cache");
                return fragment;
            }
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem " + position);
        DailyStoryFragment fragment = null;
        // first try to get from map

        WeakReference<?> item = fragments.get(dates.get(position));
        if (item != null) {
            fragment = (DailyStoryFragment) item.get();
            if (fragment != null) {
                Log.d(TAG, "got fragment from cache");
                return fragment;
            }
        }

        // if failed, try to create new one
        fragment = DailyStoryFragment.create(dates.get(position));
        // The new entry replaces any cleared reference for the same date, so a date has at most
        // one live cached fragment.
        fragments.put(dates.get(position), new WeakReference<>(fragment));
        Log.d(TAG, "put int to cache " + dates.get(position));
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // This runs only when the primary page is exactly at position maxExpandItems; getItem may
        // create a new fragment here if the cached one was collected.
        if (position == maxExpandItems) {
            DailyStoryFragment fragment = (DailyStoryFragment) getItem(position);
            int totalCount = 0;
            if (fragment.getMeasureView() != null) {
                totalCount = ((LinearLayout)(fragment.getMeasureView())).getChildCount();
                Log.d(TAG, "child count " + totalCount);
            }
            // A rebuild happens only when the measured layout has exactly two children and the
            // fragment already holds story items; clearing hasBuild first lets buildStoryList mark
            // the fragment as built again.
            if (totalCount == 2 && CollectionUtils.isNotEmpty(fragment.getStoryItems())) {
                fragment.hasBuild = false;
                fragment.buildStoryList();
            }
        }
    }
}
