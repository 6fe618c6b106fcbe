/*
 * Feeds a pager with one CurveGraphFragment per start date, each created with the adapter's
 * current activity type and view type. getItemPosition reports every page as gone, so
 * notifyDataSetChanged makes the pager rebuild its pages. That rebuild is how new dates or a new
 * activity type reach the fragments.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obladex.prometheus.story.enums.ActivityType;
import com.obladex.prometheus.story.model.ui.SummaryGraphData;

import java.util.List;

public class CurveGraphPagerAdapter extends FragmentStatePagerAdapter {

    private List<SummaryGraphData> curveGraphDatas;
    private List<String> startGraphDates;
    private int activityType;
    private int viewType;

    /**
     * Starts with the activity type. The date list is held by reference, and its size sets the
     * page count.
     */
    public CurveGraphPagerAdapter(FragmentManager fm, List<String> datas, int viewType) {
        super(fm);
        this.startGraphDates = datas;
        this.activityType = ActivityType.ACTIVITY;
        this.viewType = viewType;
    }

    @Override
    public int getCount() {
        return startGraphDates.size();
    }

    @Override
    public Fragment getItem(int position) {
        return CurveGraphFragment.create(startGraphDates.get(position), activityType, viewType);
    }

    /**
     * Affects only fragments created after this call.
     */
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setStartGraphDates(List<String> startGraphDates) {
        this.startGraphDates = startGraphDates;
    }

    public void setActivityGraphDatas(List<SummaryGraphData> activitySummaryUIDatas) {
        this.curveGraphDatas = activitySummaryUIDatas;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
