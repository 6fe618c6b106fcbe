/*
 * Draws a line chart of summary graph data, with the selected line chosen by activity type. Data
 * either arrives through the arguments or, for the week and month view types, is looked up by
 * start date in SummaryService's weekly or monthly map, which overrides any passed data. When
 * nothing is found, a SummaryDataRequest for the start date and view type is queued and the
 * loading text stays. refreshData retries the lookup later, while refresh only changes the
 * highlighted line.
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
import com.obladex.prometheus.story.enums.SummaryViewType;
import com.obladex.prometheus.story.model.ui.SummaryGraphData;
import com.obladex.prometheus.story.service.SummaryDataRequest;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.widgets.EvlariaXLineChartView;

public class CurveGraphFragment extends Fragment{
    private static final String TAG = "CurveGraphFragment";


    private EvlariaXLineChartView lineChartView;
    private SummaryGraphData mData;
    private TextView loadingTv;

    private String startDate;
    private int viewType;
    /**
     * Type last used to draw the chart; refresh(int) does not change it.
     */
    private int activityType;

    private int refreshCount = 0;

    /**
     * Passes the data directly with no start date or view type, so startDate is null in
     * onCreateView.
     */
    public static Fragment create(SummaryGraphData data, int activityType){
        CurveGraphFragment fragment = new CurveGraphFragment();
        Bundle argument = new Bundle();
        argument.putSerializable("summaryGraphData", data);
        argument.putInt("activityType", activityType);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * Pager variant: the data is looked up by start date and view type at creation.
     */
    public static Fragment create(String startDate, int activityType, int viewType){
        CurveGraphFragment fragment = new CurveGraphFragment();
        Bundle argument = new Bundle();
        argument.putSerializable("graphStartDate", startDate);
        argument.putInt("activityType", activityType);
        argument.putInt("viewType", viewType);
        fragment.setArguments(argument);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x_curve_graph, container, false);
        lineChartView = (EvlariaXLineChartView) view.findViewById(R.id.home_curve_graph_view);
        startDate = (String)getArguments().getSerializable("graphStartDate");
        Log.d(TAG, "onCreateView " + startDate);
        // The factory taking graph data puts no viewType, so it reads as 0 and the passed data is
        // used.
        viewType = getArguments().getInt("viewType", 0);
        mData = (SummaryGraphData) getArguments().getSerializable("summaryGraphData");
        activityType = getArguments().getInt("activityType", 0);
        loadingTv = (TextView) view.findViewById(R.id.loading_tv);

        if(viewType == SummaryViewType.WEEK) {
            Log.d(TAG,"weekly view type");
            // Replaces any data passed through the arguments, even when the map has no entry.
            mData = SummaryService.getInstance().getWeeklySummaryGraphDatasHashMap().get(startDate);
        } else if(viewType == SummaryViewType.MONTH) {
            Log.d(TAG,"monthly view type");
            mData = SummaryService.getInstance().getMonthlySummaryGraphDatasHashMap().get(startDate);
        }

        // A viewType other than 1 or 2 keeps only the data passed to create; if that is null, a
        // request is queued and the loading text stays.
        if(mData == null) {
            Log.d(TAG,"data missing, add request from CurveGraphFragment");
            SummaryService.getInstance().addNewRequest(new SummaryDataRequest(startDate,viewType));
        } else {
            Log.d(TAG,"have data before create");
            refreshViews(activityType);
        }
        return view;
    }

    /**
     * Needs mData non-null. Passes four color resource ids along with the labels, values and
     * goals, and records type as the activity type.
     */
    private void refreshViews(int type) {
        loadingTv.setVisibility(View.GONE);
        activityType = type;
        lineChartView.setGraphData(mData.getDayLabels(),
                new int[] {R.color.graph_pot_red,R.color.graph_pot_purple,R.color.graph_pot_red_half,R.color.graph_pot_purple_half},
                mData.getGraphValues(),
                mData.getGoals(),
                activityType);
    }

    /**
     * Only changes the selected line and closes its tooltip; no data is reloaded, and activityType
     * keeps its earlier value.
     */
    public void refresh(int type) {
        lineChartView.setSelectedLineIndex(type);
        lineChartView.dismissLineTooltip();
    }

    public int getActivityType() {
        return activityType;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Does nothing once data is loaded. For a view type other than week or month, mData stays null
     * and each call only counts a miss. The type is applied only when data is found.
     */
    public void refreshData(int type){
        if(mData!=null){
            Log.d(TAG,"Already got data: " + startDate);
            return;
        } else {
            if(viewType == SummaryViewType.WEEK) {
                mData = SummaryService.getInstance().getWeeklySummaryGraphDatasHashMap().get(startDate);
            } else if(viewType == SummaryViewType.MONTH) {
                mData = SummaryService.getInstance().getMonthlySummaryGraphDatasHashMap().get(startDate);
            }
            if(mData == null) {
                refreshCount++;
                return;
            } else {
                refreshViews(type);
            }
        }
    }

}
