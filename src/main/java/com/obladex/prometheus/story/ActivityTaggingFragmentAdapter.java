/*
 * Feeds a ViewPager with one TaggingPageFragment per tagging type: 7 pages normally, or 8 when
 * sleep is enabled, with the eighth page being type 100. Page order differs from type order.
 * getPagerIndexByType and getTypeByPageIndex translate between the two using the same pairs as
 * getPositionTaggingFragment.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

public class ActivityTaggingFragmentAdapter extends FragmentPagerAdapter {

	public static final int ACTIVITY_TAGGING_TYPE_NUMBER = 7;
	public static final int ACTIVITY_TAGGING_TYPE_WITH_SLEEP_NUMBER = 8;
	private static final String TAG = "TaggingFragmentAdapter";

	private int count = ACTIVITY_TAGGING_TYPE_NUMBER;

	public ActivityTaggingFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Maps position to type as 0→0, 1→1, 2→6, 3→2, 4→7, 5→3, 6→5 and 7→100; any other position
	 * returns null.
	 */
	private Fragment getPositionTaggingFragment(int pos) {
		Log.d(TAG,"getPositionTaggingFragment pos is " + pos);
		switch(pos) {
		case 0:
			return TaggingPageFragment.newInstance(0);
		case 1:
			return TaggingPageFragment.newInstance(1);
		case 2:
			return TaggingPageFragment.newInstance(6);
		case 3:
			return TaggingPageFragment.newInstance(2);
		case 4:
			return TaggingPageFragment.newInstance(7);
		case 5:
			return TaggingPageFragment.newInstance(3);
		case 6:
			return TaggingPageFragment.newInstance(5);
		case 7:
			return TaggingPageFragment.newInstance(100);
		}
		return null;
	}

	@Override
	public Fragment getItem(int pos) {
		return getPositionTaggingFragment(pos);
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Only changes the page count; the pager picks up the change after notifyDataSetChanged.
	 */
	public void setHasSleep(boolean hasSleep) {
		if(hasSleep) {
			count = ACTIVITY_TAGGING_TYPE_WITH_SLEEP_NUMBER;
		} else {
			count = ACTIVITY_TAGGING_TYPE_NUMBER;
		}
	}

	public int getDefaultPosition() {
		return 0;
	}

	/**
	 * Unknown types, including 4, fall back to page 0; for example, type 6 gives page 2.
	 */
	public int getPagerIndexByType(int type) {
		switch (type) {
		case 1:
			return 1;
		case 2:
			return 3;
		case 3:
			return 5;
		case 5:
			return 6;
		case 6:
			return 2;
		case 7:
			return 4;
		case 100:
			return 7;
		default:
			return 0;
		}
	}

	public int getTypeByPageIndex(int index) {
		switch (index) {
		case 1:
			return 1;
		case 3:
			return 2;
		case 5:
			return 3;
		case 6:
			return 5;
		case 2:
			return 6;
		case 4:
			return 7;
		case 7:
			return 100;
		case 0:
		default:
			return 0;
		}
	}

	/**
	 * Reporting every page as gone makes the pager treat all pages as changed on each
	 * notifyDataSetChanged.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
