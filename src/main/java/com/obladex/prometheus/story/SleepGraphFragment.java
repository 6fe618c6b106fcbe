/*
 * Shows one date's sleep graph. The date comes from the arguments set by create, and the sleep and
 * progress data come from HomeDataLoader's per-date maps. When onCreateView finds no sleep data,
 * it asks the loader to fetch that date, and refreshData later re-reads the maps and redraws. The
 * fragment draws one of three states: an empty graph with placeholder legends, the full graph with
 * progress and sleep time, or a no-data message. Its view fields are set only in onCreateView, so
 * refreshData and refreshGraphAfterEditSleepSession need the view to exist.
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
import com.obladex.prometheus.story.model.ui.ActivityGraphData;
import com.obladex.prometheus.story.model.ui.ProgressData;
import com.obladex.prometheus.story.model.ui.SleepUIData;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.widgets.GraphLegendView;
import com.obladex.prometheus.widgets.EvlariaSleepEmptyGraphView;
import com.obladex.prometheus.widgets.EvlariaXSleepGraphView;
import com.obladex.prometheus.widgets.SimpleProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SleepGraphFragment extends Fragment {
    private static final String TAG = "SleepGraphFragment";
    private SleepCardMaker sleepCardMaker;
    private EvlariaSleepEmptyGraphView sleepEmptyGraphView;
    private EvlariaXSleepGraphView sleepGraphView;
    private GraphLegendView legendView;
    private SimpleProgressView sleepProgressView;
    private SleepUIData mData;
    private ProgressData processedData;
    private TextView sleepTv;
    private TextView loadingTv;
    private String date;
    /**
     * Counts refreshes that found no sleep data and drew the empty graph. Once it reaches 1, the
     * next such refresh shows the no-data text instead.
     */
    private int refreshCount = 0;

    /**
     * The date goes into the arguments bundle under "sleepGraphDate", which onCreateView reads
     * back, including when the system recreates the fragment.
     */
    public static Fragment create(String date) {
        Fragment f = new SleepGraphFragment();
        Bundle b = new Bundle();
        b.putSerializable("sleepGraphDate", date);

        f.setArguments(b);
        return f;
    }

    private List<String> getTimeRangelist(SleepUIData sleepUIData) {
        List<String> timeRangeList = new ArrayList<>();
        String startTime = sleepUIData.getStartTimeStr();
        String endTime = sleepUIData.getEndTimeStr();
        return timeRangeList;
    }

    /**
     * Empty state: the empty graph and five "." legends are shown, the real graph is removed, and
     * the progress view is made invisible, which keeps its layout space.
     */
    private void showEmptySleepContent() {
        loadingTv.setVisibility(View.GONE);
        sleepEmptyGraphView.setVisibility(View.VISIBLE);
        sleepGraphView.setVisibility(View.GONE);
        legendView.setVisibility(View.VISIBLE);

        String[] items = {".", ".", ".", ".", "."};

        sleepEmptyGraphView.setGraphData(new ActivityGraphData(), false);
        legendView.setLegends(Arrays.asList(items));
        hideSleepProgressView();
    }

    /**
     * Requires both mData and processedData. The session is drawn over the visible empty graph,
     * and progress is sleep seconds against the sleep goal, also shown as formatted text.
     */
    private void showNoneEmptySleepContent() {
        loadingTv.setVisibility(View.GONE);
        sleepEmptyGraphView.setVisibility(View.VISIBLE);
        sleepGraphView.setVisibility(View.VISIBLE);
        legendView.setVisibility(View.VISIBLE);
        legendView.setLegends(mData.getSleepLegends());
        sleepGraphView.setModel(mData.getSessionData());
        showSleepProgressView();

        sleepProgressView.setProgressData(processedData.getSleepSeconds(), processedData.getSleepGoal(), R.color.misfitx_sleep_card_awake);
        sleepTv.setText(DateUtil.convertSecondsToTimeDisplayFormatWithSec(processedData.getSleepSeconds()) + "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_x_sleep_graph, container, false);
        loadingTv = (TextView) rootView.findViewById(R.id.sleep_graph_loading_tv);
        sleepTv = (TextView) rootView.findViewById(R.id.sleep_point_tv);
        sleepEmptyGraphView = (EvlariaSleepEmptyGraphView) rootView.findViewById(R.id.misfitx_sleep_empty_graph_view);
        sleepGraphView = (EvlariaXSleepGraphView) rootView.findViewById(R.id.sleep_graph_view);
        sleepProgressView = (SimpleProgressView) rootView.findViewById(R.id.sleep_item_progress);
        legendView = (GraphLegendView) rootView.findViewById(R.id.misfitx_sleep_legend_view);
        // getArguments is null for a fragment not built through create.
        date = (String) getArguments().getSerializable("sleepGraphDate");
        mData = HomeDataLoader.getDefault().getSleepUIDataHashMap().get(date);
        processedData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);

            // Data without a session gives the empty state. Data with a session and progress gives
            // the full graph. Data with a session but no progress leaves the views as inflated.
            // Missing data asks the loader for this date.
            if (mData != null) {
                if (mData.getSleepSession() == null) {
                    showEmptySleepContent();
                } else if (processedData != null) {
                    showNoneEmptySleepContent();
                }
            } else {
                HomeDataLoader.getDefault().addNewRequest(date);
            }

        return rootView;
    }

    /**
     * Trace with no data arriving: the first call draws the empty graph and sets refreshCount to
     * 1, and the second shows the no-data text and returns. Once data is present, the checks below
     * decide what is drawn.
     */
    public void refreshData() {
        Log.d(TAG, "refresh data " + date);
        // Once sleep and progress data have been found, later refreshes change nothing.
        if (mData != null && processedData != null) {
            Log.d(TAG, "got data " + date);
        } else {
            mData = HomeDataLoader.getDefault().getSleepUIDataHashMap().get(date);
            processedData = HomeDataLoader.getDefault().getProgressDataHashMap().get(date);
            if (mData == null) {
                Log.d(TAG, "Still no data " + date);
                // second refresh without data: show the "no data" message instead of the empty graph
                if (refreshCount == 1) {
                    loadingTv.setVisibility(View.VISIBLE);
                    loadingTv.setText(getText(R.string.no_sleep_data));
                    return;
                } else {
                    showEmptySleepContent();
                    refreshCount ++;
                }
            }
            Log.d(TAG, "refresh");
            // Emptiness here is judged by an empty total minutes string, whereas onCreateView
            // judges it by a missing session. Without progress data, neither branch draws.
            if (mData != null && StringUtils.isEmpty(mData.getTotalMinsStr())) {
                    showEmptySleepContent();
            } else if (mData != null && StringUtils.isNotEmpty(mData.getTotalMinsStr()) && processedData != null) {

                    showNoneEmptySleepContent();
            }

        }
    }

    /**
     * Re-reads only the sleep data, so the progress data from earlier is kept. A missing or
     * deleted session falls back to the empty state.
     */
    public void refreshGraphAfterEditSleepSession() {
        mData = HomeDataLoader.getDefault().getSleepUIDataHashMap().get(date);
        if (mData.getSleepSession() == null || mData.getSleepSession().isDeleted()) {
            showEmptySleepContent();
            return;
        }
        showNoneEmptySleepContent();
    }

    public void hideSleepProgressView() {
        sleepProgressView.setVisibility(View.INVISIBLE);
    }

    public void showSleepProgressView() {
        sleepProgressView.setVisibility(View.VISIBLE);
    }
}
