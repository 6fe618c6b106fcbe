/*
 * Shows a dialog with one history activity card for a single day's goal. newInstance hands over
 * the goal, graph data, card delegate and tag. onCreateDialog inflates the layout, brings the goal
 * back from saved state if needed, and builds the card titled with the goal's start date.
 * refreshActivityCard pushes a goal and its graph data into that card, and can be called again
 * once data arrives.
 */
package com.obladex.prometheus.fragment.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.obladex.prometheus.R;
import com.obladex.prometheus.loadingmodules.DataRequestHandler;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.ui.ActivityGraphData;
import com.obladex.prometheus.models.ui.HomeHistoryItemActivityDayInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemInfo;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.widgets.AbstractCardView;
import com.obladex.prometheus.widgets.ActivityCardView;
import com.obladex.prometheus.widgets.BoundedDialog;
import com.obladex.prometheus.wrapper.DialogFragmentWrapper;

@SuppressLint("SimpleDateFormat")
public class DailyGraphDialogFragment extends DialogFragmentWrapper{

	private LinearLayout linearLayout;
	
	private AbstractCardView.AbstractCardDelegate delegate;

	private Goal goal;
	
	private ActivityGraphData graphData;
	
	private ActivityCardView cardView;
	private int tag;
	private FragmentActivity context;
	
	/**
	 * Fields are set directly rather than through fragment arguments. After the fragment is
	 * recreated, only the goal comes back (saved in onSaveInstanceState); graphData, delegate and
	 * tag keep their defaults.
	 */
	public static DailyGraphDialogFragment newInstance(HomeHistoryItemActivityDayInfo dayInfo, AbstractCardView.AbstractCardDelegate delegate, int tag) {
		DailyGraphDialogFragment instance = new DailyGraphDialogFragment();
		instance.goal = dayInfo.getGoal();
		instance.graphData = dayInfo.getGraphData();
		instance.delegate = delegate;
		instance.tag = tag;
		
		return instance;
	}
	
	public Goal getGoal() {
		return this.goal;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();
		customView = context.getLayoutInflater().inflate(R.layout.dialog_daily_graph, null, false);
		linearLayout = (LinearLayout)customView.findViewById(R.id.dialog_daily_linear_layout);
		
		if(savedInstanceState != null){
			Object tmpGoal = savedInstanceState.get("goal");
			// A restored goal is taken only when no goal is already held, so one set by
			// newInstance wins.
			if(tmpGoal != null && goal == null){
				goal = (Goal)tmpGoal;
			}
		}
		
		String title = DateUtil.convertTimestampDateStringWithFormat(goal.getStartTime(), 
				goal.getTimeZoneOffsetInSeconds(), HomeHistoryItemInfo.MMMM_DD_YYYY_FORMAT);
		cardView = CardFactory.newHistoryActivityCardView(getActivity(), delegate, title, tag);
		linearLayout.addView(cardView);
		
		Resources res = getActivity().getResources();
		int maxWidth = (int)res.getDimension(R.dimen.linear_layout_max_width);
		int horizontalSlop = (int)res.getDimension(R.dimen.padding3);
		
		// Without graph data, a request keyed by the goal's start time is queued and the card is
		// still drawn, with forceRefresh false.
		if(graphData == null){
			DataRequestHandler.sharedHandler().addNewRequest(goal.getStartTime());
		}
		refreshActivityCard(goal, graphData, graphData != null);
		
		return new BoundedDialog(context, customView, maxWidth, horizontalSlop);
	}
	
	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
        outState.putSerializable("goal", this.goal);
		super.onSaveInstanceState(outState);
	}
	
	// Updates the card only when the given goal matches the one currently shown.
	public void refreshActivityCard(Goal goal, ActivityGraphData graphData, boolean forceRefresh){
		// Before onCreateDialog creates cardView, or when the goal differs by equals, the call
		// does nothing.
		if(this.goal != null && this.goal.equals(goal) && cardView != null){
			this.goal = goal;
			this.graphData = graphData;
			cardView.refreshActivityCard(goal, graphData, forceRefresh);
		}
	}
	
}
