/*
 * Shows one sleep session on a card: start and end times, deep and total sleep durations, a state
 * graph and progress toward a sleep goal. setupViews binds the child views. refreshSleepCard then
 * fills them from a session model and falls back to locally stored goal settings when none are
 * passed.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.services.SleepGoalService;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.utils.DateUtil;

public class SleepCardView extends TogglableCardView {
	public TextView totalSleepTv;
	public TextView deepSleepTv;
	public CardProgressView progressView;
	public TextView startTimeTv;
	public TextView endTimeTv;
	public SleepGraphView sleepGraphView;

	public SleepCardView(Context context) {
		super(context);
	}

	public int getSleepCardProgressMode() {
		return progressView.getProgressMode();
	}

	public CardProgressView getSleepCardProgressView() {
		return progressView;
	}

	public int getSleepProgress() {
		return progressView.getProgress();
	}

	public void refreshSleepCard(Goal goal, GoalSettings setting, TimelimeItemSleepSessionData model,
			boolean isModelChanged) {

		if (setting == null)
			setting = SleepGoalService.getDefault().getSleepGoalSettingsFromLocal(goal);
		if (model != null) {
			long totalSleepInMins = model.getRealSleepTimeInMinutes();
			long realStartTimestamp = model.getRealStartTime();
			// The offset comes from the start timestamp and is reused for the end time, so both
			// times show in the zone in effect at sleep start.
			int timezoneOffSet = TimeLineItemService.getInstance().getTimezoneOffsetInSecondsFromTimestamp(
					realStartTimestamp);
			startTimeTv.setText(DateUtil.convertTimestampToHourAndMinuteFormat(realStartTimestamp, timezoneOffSet));
			endTimeTv.setText(DateUtil.convertTimestampToHourAndMinuteFormat(model.getRealEndTime(), timezoneOffSet));
			deepSleepTv.setText(DateUtil.convertMinutesToHoursAndMinutes(model.getRealDeepSleepTimeInMinutes()));
			totalSleepTv.setText(DateUtil.convertMinutesToHoursAndMinutes(totalSleepInMins));
			sleepGraphView.setModel(model);
			if (setting != null) {
				double sleepGoalInMins = setting.getGoalValue();
				setSleepCardProgressMode(2);
				// The goal value is a double, so the division is done in floating point: 420
				// minutes against 480 gives 0.875 and a progress of 87. A goal of 0 makes the
				// quotient infinite, and the cast yields Integer.MAX_VALUE, or 0 when no sleep was
				// recorded, since 0/0 is NaN.
				progressView.setProgress((int) (100 * (totalSleepInMins / sleepGoalInMins)));
			} else {
				setSleepCardProgressMode(1);
			}
			haveNoData = false;
		} else {
			// With no model, the text views and the graph keep what they showed before, and only
			// the inherited flag changes.
			haveNoData = true;
		}
		invalidate();
	}

	public void setSleepCardProgressMode(int sleepCardProgressMode) {
		progressView.setProgressMode(sleepCardProgressMode);
	}

	protected void setupViewHolderValues() {
		progressView.setProgress(125);
	}

	@Override
	protected void setupViews() {
		// These lookups fill the public fields, which refreshSleepCard and the getters dereference
		// without null checks.
		totalSleepTv = (TextView) findViewById(R.id.card_sleep_total_hours_tv);
		deepSleepTv = (TextView) findViewById(R.id.card_sleep_deep_sleep_hours_tv);
		progressView = (CardProgressView) findViewById(R.id.card_sleep_progress_view);
		startTimeTv = (TextView) findViewById(R.id.card_sleep_start_time_tv);
		endTimeTv = (TextView) findViewById(R.id.card_sleep_end_time_tv);
		sleepGraphView = (SleepGraphView) findViewById(R.id.card_sleep_graph_view);
	}

	public static class Builder extends TogglableCardView.Builder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		protected AbstractCardView newInstance() {
			return new SleepCardView(context);
		}
	}
}
