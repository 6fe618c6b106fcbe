/*
 * Supplies a SleepGraphFragment for each date string to a view pager, keeping weak references to
 * created fragments keyed by date so that a page still in memory is returned instead of rebuilt.
 * getCount follows the current date list, and setSleepGraphDates swaps that list. Because
 * getItemPosition returns POSITION_NONE, a data-set change makes the pager drop its pages and ask
 * getItem again.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obladex.prometheus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SleepBarGraphPagerAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = "SleepBarGraphPagerAdapter";
    /**
     * Keyed by date string. Values are weak, so the cache does not keep fragments alive, and a
     * cleared reference counts as a miss.
     */
    protected HashMap<String, WeakReference<Fragment>> fragments;

    private List<String> dates;

    public SleepBarGraphPagerAdapter(FragmentManager fragmentManager, List<String> dates) {
        super(fragmentManager);
        this.dates = dates;
        // The cache map is presized for a non-empty date list.
        if (dates != null && dates.size() > 0) {
            fragments = new HashMap<String, WeakReference<Fragment>>(dates.size());
        } else {
            fragments = new HashMap<String, WeakReference<Fragment>>();
        }
    }

    @Override
    public int getCount() {
        return dates == null ? 0 : dates.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Equal date strings share one entry, so a later position with the same date gets the
        // fragment cached for the earlier one.
        WeakReference<Fragment> f = fragments.get(dates.get(position));
        SleepGraphFragment fragment;
        if (f != null) {
            fragment = (SleepGraphFragment) f.get();
            if (fragment != null) {
                Log.d(TAG, "got fragment from cache");
                return fragment;
            }
        }
        fragment = (SleepGraphFragment) SleepGraphFragment.create(dates.get(position));
        fragments.put(dates.get(position), new WeakReference<Fragment>(fragment));
        Log.d(TAG, "put int to cache " + dates.get(position));
        return fragment;
    }

    /**
     * Returns null when the date has no entry or its fragment was collected, and never creates
     * one.
     */
    public Fragment getItemFromCache(String date) {
        return fragments != null && fragments.size() > 0 && fragments.get(date) != null ? fragments.get(date).get() : null;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Only replaces the list, and stale cache entries for old dates stay. The pager sees the new
     * count only after notifyDataSetChanged.
     */
    public void setSleepGraphDates(List<String> dates) {
        this.dates = dates;
    }
}
