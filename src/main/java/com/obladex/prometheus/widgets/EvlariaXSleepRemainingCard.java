/*
 * Inflates the sleep remaining layout into itself and, through setRemains, shows three minute
 * counts, to the alarm, to the goal and the third time value, each formatted by DateUtil as hours
 * and minutes with units.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.DateUtil;

public class EvlariaXSleepRemainingCard extends LinearLayout {

	private View readyView;
	private TextView alarmRemainingTv;
	private TextView goalRemainingTv;
	private TextView timeRemainningTv;

	public EvlariaXSleepRemainingCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EvlariaXSleepRemainingCard(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.misfitx_sleep_remaining_view, this, true);
		readyView = view.findViewById(R.id.misfitx_sleep_remaining_readyview);
		alarmRemainingTv = (TextView) view.findViewById(R.id.misfitx_sleep_remaining_alarm);
		goalRemainingTv = (TextView) view.findViewById(R.id.misfitx_sleep_remaining_goal);
		timeRemainningTv = (TextView) view.findViewById(R.id.misfitx_sleep_remaining_time);
	}

	/**
	 * All three arguments are minutes; each is formatted the same way and replaces its own label's
	 * text, so the card can be refreshed by calling this again.
	 */
	public void setRemains(int toAlarm, int toGoal, int isTime) {
		alarmRemainingTv.setText(DateUtil.convertMinutesToHoursAndMinutesWithUnit(toAlarm));
		goalRemainingTv.setText(DateUtil.convertMinutesToHoursAndMinutesWithUnit(toGoal));
		timeRemainningTv.setText(DateUtil.convertMinutesToHoursAndMinutesWithUnit(isTime));
	}

}
