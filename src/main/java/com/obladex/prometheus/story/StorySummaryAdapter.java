/*
 * Pager adapter giving one StorySummaryFragment per date string in the inherited dates list, each
 * built with this adapter's date type and activity type. getItem keeps each fragment in the
 * inherited fragments map through a WeakReference, so a fragment that was already collected is
 * created again. setPrimaryItem rebuilds the page at index maxExpandItems when its story container
 * has fewer than 3 children.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obladex.prometheus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class StorySummaryAdapter extends HomeBaseAdapter {

	private int activityType;
	private int dateType;
	private static final String TAG = "StorySummaryAdapter";

	public StorySummaryAdapter(FragmentManager fm, List<String> datas, int dateType, int type) {
		super(fm, datas);
		activityType = type;
		this.dateType = dateType;
		// Set to 6 here; setPrimaryItem compares the shown position against it.
		this.maxExpandItems = 6;
	}
	@Override
	public Fragment getItem(int position) {
		Log.d(TAG, "getItem position " + position);
		WeakReference weakRef = fragments.get(dates.get(position));
		StorySummaryFragment fragment = null;
		if (weakRef != null) {
			fragment = (StorySummaryFragment) weakRef.get();
			if (fragment != null) {
				Log.d(TAG, "got fragment from cache");
				return fragment;
			}
		}
		fragment = StorySummaryFragment.create(dates.get(position), dateType , activityType);
		fragments.put(dates.get(position), new WeakReference<>(fragment));
		Log.d(TAG, "put fragment to cache " + dates.get(position));
		return fragment;
	}
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		// Rebuild the story list if the page was laid out with too few children
		if (position == maxExpandItems) {
            // getItem returns the cached fragment when it is still alive. A newly created fragment
            // has no view yet, so getMeasureView is null and nothing is rebuilt.
            StoryFragment storyFragment = (StoryFragment) this.getItem(position);
			if (storyFragment.getMeasureView() != null) {
             	int count = ((LinearLayout) storyFragment.getMeasureView()).getChildCount();
				Log.d(TAG, "child count " + count);
				// Example: a page at position 6 whose container holds 2 children is rebuilt, while
				// one holding 3 or more is left alone.
				if(count < 3) {
					storyFragment.hasBuild = false;
					storyFragment.buildStoryList();
				}
			}
		}
	}

}
