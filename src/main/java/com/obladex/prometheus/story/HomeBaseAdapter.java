/*
 * Base for a fragment pager with one page per date string, with subclasses supplying the pages.
 * getItemPosition returns POSITION_NONE, so the pager recreates every page on notifyDataSetChanged
 * and pages follow a date list replaced through setStartDates. setPrimaryItem builds a
 * StoryFragment's list lazily when its page becomes primary.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obladex.prometheus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public abstract class HomeBaseAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "HomeBaseAdapter";

    protected HashMap<String, WeakReference<Fragment>> fragments;
    protected List<String> dates;
    /**
     * -1 means no page has been primary yet, so the first call counts as a change.
     */
    protected int lastPrimaryPosition = -1;
    protected int maxExpandItems = -1;

    public HomeBaseAdapter(FragmentManager fm, List<String> startDates) {
        super(fm);
        this.dates = startDates;
        // The map is sized to a non-empty date list and uses the default capacity otherwise.
        if (dates != null && dates.size() > 0) {
            fragments = new HashMap<String, WeakReference<Fragment>>(dates.size());
        } else {
            fragments = new HashMap<String, WeakReference<Fragment>>();
        }

    }

    @Override
    public int getCount() {
        // dates must be non-null by the time the pager asks for the count.
        return dates.size();
    }


    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, int position, Object object) {
        Log.d(TAG, "setPrimaryItem last " + lastPrimaryPosition + " current" + position);
        // Subclasses must return a StoryFragment from getItem, or this cast fails.
        StoryFragment fragment = (StoryFragment) getItem(position);
        // A changed position builds the fragment's list if it has not been built. A repeat call
        // for the same position retries only on the last page: with 5 dates, position 4 retries
        // while positions 0 to 3 do not.
        if (lastPrimaryPosition != position) {
            lastPrimaryPosition = position;
            Log.d(TAG, "primary item changed max expand item " + maxExpandItems);

            if (!fragment.hasBuild) {
                Log.d(TAG, "has build false");
                fragment.buildStoryList();
            }
        } else {
            if (lastPrimaryPosition == dates.size() - 1) {
                if (!fragment.hasBuild) {
                    fragment.buildStoryList();
                }
            }
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Does not notify the pager; callers call notifyDataSetChanged afterwards to rebuild the
     * pages.
     */
    public void setStartDates(List<String> startDates) {
        dates = startDates;
    }


}
