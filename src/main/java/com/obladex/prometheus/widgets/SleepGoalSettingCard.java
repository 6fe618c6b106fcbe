/*
 * Lets the user set a nightly sleep goal, held in seconds. Every constructor inflates the layout
 * into this view, binds its children and then registers a range-bar listener. Moving the bar's
 * right thumb recomputes currentSleepGoal and rewrites the hour and minute labels. initialGoal,
 * initialRangeBar and initialTitle seed the goal, the bar and the colours from outside.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.widgets.rangeBars.RangeBar;

public class SleepGoalSettingCard extends AbsGoalSettingCard {
	public static final String TAG = "SleepGoalSettingCard";
	private TextView settingContentHourTv;
	private TextView settingContentHourTitleTv;
	private TextView settingContentMinTv;
	private TextView settingContentMinTitleTv;
	private TextView titleTv;
	private RangeBar seekBar;
	/**
	 * Sleep goal in seconds, set by initialGoal or by the range-bar listener.
	 */
	private int currentSleepGoal;

	public SleepGoalSettingCard(Context context) {
		super(context);
		init(context);
	}

	public SleepGoalSettingCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SleepGoalSettingCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public int getCurrentSleepGoal() {
		return currentSleepGoal;
	}

	/**
	 * Returns nothing; it splits goal seconds into whole hours and remaining minutes and writes
	 * both labels, e.g. 27000 gives 7 and 30. Leftover seconds under a full minute are dropped,
	 * and context is only checked for null.
	 */
	public void getNightlyGoalString(Context context, int goal) {
		if (context == null)
			throw new IllegalArgumentException();
		int hours = goal / (60 * 60);
		int min = (goal - hours * 60 * 60) / 60;
		settingContentHourTv.setText(hours + "");
		settingContentMinTv.setText(min + "");
	}

	protected void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.widget_setting_sleep_card_x, this, true);
		// Views must be bound before setupEvents, which attaches the listener to seekBar.
		setupViews(view);
		setupEvents();

	}

	@Override
	public void initialGoal(int goal) {
		currentSleepGoal = goal;
		getNightlyGoalString(getContext(), goal);
	}

	public void initialRangeBar(int oppotunityMax, int opportunityMin) {
		// Reads currentSleepGoal, so initialGoal has to run first for the bar to start at the
		// intended goal.
		seekBar.setCurrentValue(currentSleepGoal);
		seekBar.setSuggValue(oppotunityMax);
		seekBar.setAvaVaue(opportunityMin);
	}

	@Override
	public void initialTitle(int cardColor, String title) {
		titleTv.setText(title);
		titleTv.setTextColor(cardColor);
		settingContentHourTv.setTextColor(cardColor);
		settingContentHourTitleTv.setTextColor(cardColor);
		settingContentMinTv.setTextColor(cardColor);
		settingContentMinTitleTv.setTextColor(cardColor);
	}

	@Override
	protected void setupEvents() {
		seekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
				// each index step is 15 minutes
				currentSleepGoal = rightThumbIndex * 225 * 4;
				getNightlyGoalString(getContext(), currentSleepGoal);
				Log.i(TAG, "====THE CURRENT INDEX IS " + rightThumbIndex);
			}
		});
	}

	@Override
	protected void setupViews(View view) {
		settingContentHourTv = (TextView) view.findViewById(R.id.textView_setting_content_hour);
		settingContentHourTitleTv = (TextView) view.findViewById(R.id.textView_setting_content_hour_title);
		settingContentMinTv = (TextView) view.findViewById(R.id.textView_setting_content_min);
		settingContentMinTitleTv = (TextView) view.findViewById(R.id.textView_setting_content_min_title);
		titleTv = (TextView) view.findViewById(R.id.textView_setting_title);
		seekBar = (RangeBar) view.findViewById(R.id.rangeSeekbar);
		
		
		// The hour value and its label are made visible here whatever the layout sets.
		settingContentHourTv.setVisibility(View.VISIBLE);
		settingContentHourTitleTv.setVisibility(View.VISIBLE);

	}

}
