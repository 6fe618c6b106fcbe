/*
 * Pages CircleProgressFragment instances, one per date string, each created with the current
 * progress type. Fragments are cached weakly by date so getItem and getItemFromCache return the
 * same live instance, and POSITION_NONE makes the pager recreate every page when notified.
 * setProgressDates and setProgressType only swap fields, so callers notify the pager afterwards.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obladex.prometheus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class HomeProgressPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "HomeProgressPagerAdapter";
    protected HashMap<String, WeakReference<Fragment>> fragments;
    private List<String> progressDates;
    /**
     * Passed to CircleProgressFragment.create for each new page; changing it leaves already cached
     * fragments as they are.
     */
    private int progressType;

    public HomeProgressPagerAdapter(FragmentManager fragmentManager, List<String> mProgressDates, int mProgressType) {
        super(fragmentManager);
        progressDates = mProgressDates;
        progressType = mProgressType;
        // The map is sized to a non-empty list and uses the default capacity otherwise.
        if (progressDates != null && progressDates.size() > 0) {
            fragments = new HashMap<String, WeakReference<Fragment>>(progressDates.size());
        } else {
            fragments = new HashMap<String, WeakReference<Fragment>>();
        }
    }

    /**
     * After clearing, the next getItem for each date creates a new fragment with the current
     * progress type.
     */
    public void clearCache() {
        fragments.clear();
    }

    @Override
    public int getCount() {
        return progressDates.size();
    }

    @Override
    public Fragment getItem(int position) {
        CircleProgressFragment fragment;
        // Keyed by the date at this position, not the position itself, so a reordered date list
        // still finds a date's fragment.
        WeakReference<Fragment> weakF = fragments.get(progressDates.get(position));
        if (weakF != null) {
            if ((fragment = (CircleProgressFragment) weakF.get()) != null) {
                Log.d(TAG, "got fragment from cache");
                return fragment;
            }
        }

        fragment = (CircleProgressFragment) CircleProgressFragment.create(progressDates.get(position), progressType);
        fragments.put(progressDates.get(position), new WeakReference<Fragment>(fragment));
        Log.d(TAG, "put int to cache " + progressDates.get(position));
        return fragment;
    }

    /**
     * Returns null when the date is not cached or its fragment has been collected, and does not
     * create one.
     */
    public Fragment getItemFromCache(String dateStr) {
        Fragment fragment = null;
        if (fragments != null && fragments.size() > 0) {
            if (fragments.get(dateStr) != null)
                fragment = fragments.get(dateStr).get();
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setProgressDates(List<String> mProgressDates) {
        progressDates = mProgressDates;
    }

    public void setProgressType(int mProgressType) {
        progressType = mProgressType;
    }
}
