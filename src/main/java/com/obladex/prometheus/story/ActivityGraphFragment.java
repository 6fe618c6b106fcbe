/*
 * Shows one day's activity graph, legend and points-against-goal progress, keyed by a date string
 * stored in the fragment arguments. onCreateView binds the views and looks the date up in
 * HomeDataLoader's graph, progress and notable-event maps. If the graph or progress entry is
 * missing, it queues a request for that date and the views stay as the layout inflates them;
 * otherwise refreshView fills them in. Later refreshData calls read the same maps again and render
 * either the real data or, on the first miss, empty placeholders. refreshView uses the bound
 * views, so it only works after onCreateView.
 */
package com.obladex.prometheus.story;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.enums.EventType;
import com.obladex.prometheus.story.enums.TimelineType;
import com.obladex.prometheus.story.model.ui.ActivityGraphData;
import com.obladex.prometheus.story.model.ui.NotableEventUIData;
import com.obladex.prometheus.story.model.ui.ProgressData;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.widgets.GraphLegendView;
import com.obladex.prometheus.widgets.EvlariaXActivityGraphView;
import com.obladex.prometheus.widgets.SimpleProgressView;

public class ActivityGraphFragment extends Fragment{
    private static final String TAG = "ActivityGraphFragment";

    private EvlariaXActivityGraphView activityGraphView;
    private GraphLegendView legendView;
    private TextView activityTv;
    private TextView goalTv;
    private SimpleProgressView activityProgressView;
    private ActivityGraphData mData;
    private ProgressData processedData;
    private NotableEventUIData eventUIData;
    private TextView loadingTv;
    private String date;

    /**
     * Number of refreshData calls in a row that found no data. It is 0 while real data is shown or
     * before anything has been tried; any other value means placeholders may be on screen.
     */
    private int noDataCount = 0;

    /**
     * Stores the date under the key that onCreateView reads back, so a fragment built without this
     * factory has no arguments to read.
     */
    public static Fragment create(String date) {
        Fragment fragment = new ActivityGraphFragment();
        Bundle argument = new Bundle();
        argument.putSerializable("activityGraphDate", date);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * Needs mData and processedData non-null and the views bound. For example, 420 points against
     * a goal of 1000 fills the progress to 420 of 1000 and shows "420" and "of 1000".
     */
    private void refreshView(){
        legendView.setLegends(mData.getLegends());

        activityProgressView.setProgressData(processedData.getActivityPoints(), processedData.getActivityGoal());
        activityTv.setText(String.valueOf(processedData.getActivityPoints()));
        goalTv.setText("of " + processedData.getActivityGoal());

        activityGraphView.setGraphData(mData,true);
        // Mark the goal position for notable events of type 2 and 7
        if(eventUIData!=null&&eventUIData.getType() == TimelineType.NOTABLE_EVENT){
            if(eventUIData.getEventType() == EventType.HIT_GOAL||eventUIData.getEventType()==7){
                activityGraphView.setGoalXAxisPostion(eventUIData.getxAxisPositonRation());
                Log.i(TAG, "activityGraphView setGoalXAxisPostion ==" + eventUIData.getxAxisPositonRation());
            }
        }

        // The loading text is hidden and every data view is shown in the same pass, so after a
        // render the screen never mixes the two states.
        loadingTv.setVisibility(View.GONE);

        activityTv.setVisibility(View.VISIBLE);
        goalTv.setVisibility(View.VISIBLE);
        activityProgressView.setVisibility(View.VISIBLE);
        legendView.setVisibility(View.VISIBLE);
        activityGraphView.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x_activity_graph, container, false);
        activityGraphView = (EvlariaXActivityGraphView) view.findViewById(R.id.misfitx_activity_graph_view);

        legendView = (GraphLegendView) view.findViewById(R.id.misfitx_activity_legend_view);
        loadingTv = (TextView) view.findViewById(R.id.activity_graph_loading_tv);
        activityTv = (TextView) view.findViewById(R.id.activity_point_tv);
        goalTv = (TextView) view.findViewById(R.id.activity_goal_tv);
        activityProgressView = (SimpleProgressView) view.findViewById(R.id.activity_item_progress);

        // getArguments() is only non-null when create built this fragment, and the date read here
        // is the key for all three map lookups.
        date = (String)getArguments().getSerializable("activityGraphDate");

        mData = HomeDataLoader.getDefault().getActivityGraphDataHashMap().get(date);
        processedData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
        eventUIData = HomeDataLoader.getDefault().getNotableEventUIDataHashMap().get(date);

        // The notable event is optional; only the graph and progress data decide between queuing a
        // request and rendering.
        if(mData==null||processedData == null){
            HomeDataLoader.getDefault().addNewRequest(date);
        }else {
            refreshView();
        }

        return view;
    }

    /**
     * Does nothing once real data is set. Data that arrives after placeholders were shown replaces
     * them here.
     */
    public void refreshData(){
        com.obladex.prometheus.utils.Log.d(TAG, "refresh data: " + date);
        // A noDataCount of 0 with both objects set means real data is on screen, so nothing is
        // reloaded.
        if(mData!=null&&processedData!=null&&noDataCount == 0){
            com.obladex.prometheus.utils.Log.d(TAG,"Already have");
        }else{
            // A missing entry overwrites the placeholder with null here. After a second miss the
            // fields can be null again while the screen still shows the empty render.
            mData = HomeDataLoader.getDefault().getActivityGraphDataHashMap().get(date);
            processedData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
            eventUIData = HomeDataLoader.getDefault().getNotableEventUIDataHashMap().get(date);
            if(mData!=null&&processedData!=null){
                com.obladex.prometheus.utils.Log.d(TAG,"Got data");
                noDataCount = 0;
                refreshView();
            }else {
                com.obladex.prometheus.utils.Log.d(TAG,"Still no data");
                // Trace: the first miss sets the count to 1 and renders placeholders. A second
                // miss makes it 2 and changes nothing on screen. A later hit resets it to 0 and
                // renders the real data.
                noDataCount++;
                // Only the first miss installs an empty graph and empty progress. They stay local
                // to this fragment, and later calls keep looking for the real data.
                if(noDataCount == 1) {
                    mData = new ActivityGraphData();
                    processedData = new ProgressData();
                    refreshView();
                }
            }
        }

    }

    /**
     * Updates only the goal text, and uses the date passed in rather than this fragment's own.
     * goalTv stays null until onCreateView runs, and until then the call does nothing.
     */
    public void refreshGoalView(String date){
        if(goalTv!=null){
            ProgressData data = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
            goalTv.setText("of " + data.getActivityGoal());
        }
    }
}
