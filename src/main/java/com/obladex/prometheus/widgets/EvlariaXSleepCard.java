/*
 * Inflates the sleep card layout into itself and, in setValues, copies one SleepUIData's formatted
 * start and end time strings into two labels and hands its session data to the graph view, which
 * redraws itself.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.model.ui.SleepUIData;

/**
 * Card that shows a sleep session's start and end times above a EvlariaXSleepGraphView.
 */
public class EvlariaXSleepCard extends LinearLayout {

	private TextView startTimeTv;
	private TextView endTimeTv;
	private EvlariaXSleepGraphView sleepGraphView;

	public EvlariaXSleepCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EvlariaXSleepCard(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.misfitx_sleep_card_view, this, true);
		// Width fills the parent and height wraps the content; the same padding dimension is used
		// on the left, right and bottom while the top padding stays at zero.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setPadding(getResources().getDimensionPixelSize(R.dimen.story_card_sleep_card_padding), 0, getResources().getDimensionPixelSize(R.dimen.story_card_sleep_card_padding), getResources().getDimensionPixelSize(R.dimen.story_card_sleep_card_padding));		
		setLayoutParams(layoutParams);
		setOrientation(VERTICAL);

		startTimeTv = (TextView) view.findViewById(R.id.misfitx_sleep_card_start_time_tv);
		endTimeTv = (TextView) view.findViewById(R.id.misfitx_sleep_card_end_time_tv);
		sleepGraphView = (EvlariaXSleepGraphView) view.findViewById(R.id.misfitx_sleep_card_graph_view);
	}

	/**
	 * Relies on the views looked up in init, which both constructors call; a null sleepUIData
	 * throws a NullPointerException at the first getter.
	 */
	public void setValues(SleepUIData sleepUIData) {
		startTimeTv.setText(sleepUIData.getStartTimeStr());
		endTimeTv.setText(sleepUIData.getEndTimeStr());
		sleepGraphView.setModel(sleepUIData.getSessionData());
	}
}
