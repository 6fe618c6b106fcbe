/*
 * Pager adapter that gives each date string in its list its own ActivityGraphFragment, made by
 * ActivityGraphFragment.create. Fragments are cached by date through weak references, so getItem
 * and getItemFromCache reuse a fragment while it is still alive. getItemPosition returns
 * POSITION_NONE, which makes the pager rebuild every page after notifyDataSetChanged.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obladex.prometheus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ActivityBarGraphPagerAdapter extends FragmentStatePagerAdapter {

    private List<String> activityGraphDates;
    private static final String TAG = "ActivityBarGraphPagerAdapter";

    /**
     * Keyed by date string. An entry whose fragment has been collected stays in the map until that
     * date is put again.
     */
    protected HashMap<String, WeakReference<Fragment>> fragments;
    
    public ActivityBarGraphPagerAdapter(FragmentManager fm, List<String> dates) {
        super(fm);
        activityGraphDates = dates;
        // The cache map is presized for a non-empty date list.
        if (activityGraphDates == null || activityGraphDates.size() <=0)
            fragments = new HashMap<String, WeakReference<Fragment>>();
        else
            fragments = new HashMap<String, WeakReference<Fragment>> (activityGraphDates.size());
    }

    @Override
    public int getCount() {
        return activityGraphDates == null ? 0 : activityGraphDates.size();
    }

    @Override
    public Fragment getItem(int position) {

        // Example: for dates ["d1","d2"] and position 1, a live cached fragment for "d2" is
        // returned; otherwise a new one is created and cached under "d2".
        WeakReference<Fragment> fragRef =  fragments.get(activityGraphDates.get(position));
        if (fragRef != null) {
            Fragment frag = fragRef.get();
            if (frag != null) {
                Log.d(TAG, "got fragment from cache");
                return frag;
            }
        }

        Fragment frag = ActivityGraphFragment.create(activityGraphDates.get(position));
        fragments.put(activityGraphDates.get(position), new WeakReference<Fragment>(frag));
        Log.d(TAG, "put int to cache " + activityGraphDates.get(position));

        return frag;
    }
    
    /**
     * Returns null when the date was never cached or its fragment has been collected.
     */
    public Fragment getItemFromCache(String date) {
        if (fragments != null && fragments.size() > 0 && fragments.get(date) != null) {
            return fragments.get(date).get();
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Does not call notifyDataSetChanged and leaves the cache as it is, so pages for dates already
     * seen can be reused.
     */
    public void setActivityGraphDates(List<String> activityGraphDates) {
        this.activityGraphDates = activityGraphDates;
    }

}
