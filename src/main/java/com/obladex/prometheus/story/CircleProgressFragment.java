/*
 * Shows one day's progress as a card ring with a main figure and a goal line, switching between
 * activity points and sleep time. The day's ProgressData comes from HomeDataLoader's progress map,
 * keyed by the date in the arguments; when it is absent at creation, a request is queued and the
 * views keep their inflated state. refresh(int) is the only renderer and does nothing while mData
 * is null, so the refresh and refreshData variants first try to fill mData from the map.
 * currentType, set by refresh(int) and refreshData(int), decides which ring is shown and which
 * strings getSubString and getViewString produce.
 */
package com.obladex.prometheus.story;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.enums.ActivityType;
import com.obladex.prometheus.story.model.ui.ProgressData;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.CardProgressView;

public class CircleProgressFragment extends Fragment{
    private static final String TAG = "CircleProgressFragment";


    private CardProgressView cardProgressView;
    private CardProgressView sleepProgressView;
    private TextView MainTextView;
    private TextView subTextView;
    private TextView loadingTextView;
    private ProgressData mData;
    private String date;
    /**
     * Stays at its default 0 until refresh(int) or refreshData(int) sets it, because the type
     * argument is not read when data is missing at creation.
     */
    private int currentType;
    /**
     * Counts misses in refreshData(); only the first miss installs a placeholder.
     */
    private int noDataCount = 0;

    /**
     * The date goes under "progress" and the type under "progressType", the keys that onCreateView
     * reads.
     */
    public static Fragment create(String date, int progressType){
        Fragment fragment = new CircleProgressFragment();
        Bundle argument = new Bundle();
        argument.putSerializable("progress", date);
        argument.putInt("progressType", progressType);
        fragment.setArguments(argument);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_x_circle_progress, container, false);
        cardProgressView = (CardProgressView) view.findViewById(R.id.misfitx_progress_view);
        sleepProgressView = (CardProgressView) view.findViewById(R.id.misfitx_sleep_progress_view);
        MainTextView = (TextView)view.findViewById(R.id.misfitx_sleep_text_view);
        subTextView = (TextView)view.findViewById(R.id.misfitx_sleep_points_view);
        loadingTextView = (TextView) view.findViewById(R.id.misfitx_no_point_textview);
        date = (String)getArguments().getSerializable("progress");
        Log.d(TAG, "date " + date);
        mData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
        if(mData == null) {
            Log.d(TAG,"no data, add request");
            HomeDataLoader.getDefault().addNewRequest(date);
        } else {
            Log.d(TAG,"have data before create");
            currentType = getArguments().getInt("progressType");
            refresh(currentType);
        }

        return view;
    }

    /**
     * Builds the goal line for the current type. The sleep goal is divided by 60 before being
     * formatted as hours and minutes; for example, 28800 gives 480 minutes.
     */
    private String getSubString(){
        if(currentType == ActivityType.ACTIVITY){
            String goal = getResources().getString(R.string.goal_points);
            return PrometheusUtils.buildTextSpans(goal,new String[]{String.valueOf(mData.getActivityGoal())},null).toString();
        }else{
            String goalSleep = getResources().getString(R.string.goal_sleep);
            return PrometheusUtils.buildTextSpans(goalSleep,new String[]{DateUtil.convertMinutesToHoursAndMinutesForCritical(mData.getSleepGoal()/60)},null).toString();
        }
    }

    /**
     * Activity shows the raw point count; otherwise the sleep seconds are divided by 60 and
     * formatted for the card.
     */
    private String getViewString(){
        if(currentType == ActivityType.ACTIVITY){
            return String.valueOf(mData.getActivityPoints());
        }else{
            return DateUtil.converSleepCardFormatString(DateUtil.convertMinutesToHoursAndMinutesWithUnit(mData.getSleepSeconds()/60),false).toString();
        }
    }

    /**
     * Returns null before data arrives, or the empty placeholder that refreshData() installs.
     */
    public ProgressData getData() {
        return mData;
    }

    /**
     * Re-reads the map every time. A miss sets mData to null, which makes later refresh(int) calls
     * return early until data is found.
     */
    public void refresh(){
        Log.d(TAG, "refresh date " + date);
        mData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
        if(mData!=null) {
            refresh(currentType);
        }
    }

    /**
     * Returns before recording progressType when mData is null, so a type requested at that point
     * is lost. Each render of either type also logs a user event. A type other than ACTIVITY or
     * SLEEP is stored but changes no view.
     */
    public void refresh(int progressType) {
        Log.d(TAG,"refresh " + progressType);
        if(mData == null) {
            return;
        }
        // Set before the string helpers run, because they branch on currentType.
        currentType = progressType;
        switch (progressType){
            case ActivityType.ACTIVITY:
                cardProgressView.setVisibility(View.VISIBLE);
                sleepProgressView.setVisibility(View.GONE);
                // Without data, the loading text shows the no-data message and both figures are
                // hidden, but the ring is still updated with the has-data flag.
                if(mData.isHasActivityData()){
                    loadingTextView.setVisibility(View.GONE);
                    MainTextView.setVisibility(View.VISIBLE);
                    subTextView.setVisibility(View.VISIBLE);

                    MainTextView.setText(getViewString());
                    subTextView.setText(getSubString());
                }else {
                    loadingTextView.setVisibility(View.VISIBLE);
                    loadingTextView.setText(R.string.no_data);
                    MainTextView.setVisibility(View.GONE);
                    subTextView.setVisibility(View.GONE);
                }
                cardProgressView.setProgress(mData.isHasActivityData(), mData.getActivityPoints(), mData.getActivityGoal(), 0);
                UserEventManager.sharedInstance().logEvent("m_evlaria_home_activity_day_goal");
                break;
            case ActivityType.SLEEP:
                cardProgressView.setVisibility(View.GONE);
                sleepProgressView.setVisibility(View.VISIBLE);
                if(mData.isHasSleepData()){
                    loadingTextView.setVisibility(View.GONE);
                    MainTextView.setVisibility(View.VISIBLE);
                    subTextView.setVisibility(View.VISIBLE);
                    MainTextView.setText(DateUtil.converSleepCardFormatString(DateUtil.convertMinutesToHoursAndMinutesWithUnit(mData.getSleepSeconds()/60),false));
                    subTextView.setText(getSubString());
                }else {
                    loadingTextView.setVisibility(View.VISIBLE);
                    loadingTextView.setText(R.string.no_data);
                    MainTextView.setVisibility(View.GONE);
                    subTextView.setVisibility(View.GONE);
                }
                sleepProgressView.setProgress(mData.isHasSleepData(), mData.getSleepSeconds(), mData.getSleepGoal(), 1);
                UserEventManager.sharedInstance().logEvent("m_evlaria_home_sleep_day_goal");
        }

    }

    public void refreshData(){
        Log.d(TAG, "refresh data: " + date);
        // Any non-null mData, including the placeholder, stops further lookups.
        if(mData!=null){
            Log.d(TAG,"Already have");
        }else{
            mData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
            if(mData!=null){
                Log.d(TAG,"Got data");
                refresh(currentType);
            }else {
                Log.d(TAG,"Still no data");
                noDataCount++;
                // The placeholder is also put into the shared map under this date. Later lookups
                // of that date, by refresh(), refreshData(int) or any other reader of that map,
                // then get an empty ProgressData instead of null.
                if(noDataCount == 1) {
                    mData = new ProgressData();
                    HomeDataLoader.getDefault().getProgressDataHashMap().put(date , mData);
                    refresh(currentType);
                }
            }
        }

    }

    /**
     * Records the type even when it returns early, so the next render uses it. Unlike
     * refreshData(), it installs no placeholder on a miss.
     */
    public void refreshData(int type) {
        currentType = type;
        Log.d(TAG, "refresh data: " + date);
        if(mData!=null){
            Log.d(TAG,"Already have");
            return;
        }
        mData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
        if(mData == null){
            Log.d(TAG,"Still no data");
            return;
        }
        refresh(currentType);
    }
}
