/*
 * A row view that shows one timeline activity: its name with a type icon on the left, a
 * start-to-end time range in 12- or 24-hour style, its duration without seconds, and a source
 * label from a string resource.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.utils.DateUtil;

import java.text.SimpleDateFormat;

public class IntegratedActivityRow extends RelativeLayout {
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("hh:mma");

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT_24 = new SimpleDateFormat("HH:mm");

	private TextView activityTimeTv;
	private TextView durationTv;
	private TextView activityNameTv;
	private TextView activitySourceTv;

	public IntegratedActivityRow(final Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.integrated_activity_row_layout, this, true);

		activityNameTv = (TextView) findViewById(R.id.integrated_activity_row_activity_name_tv);
		activityTimeTv = (TextView) findViewById(R.id.integrated_activity_row_activity_time_tv);
		durationTv = (TextView) findViewById(R.id.integrated_activity_row_activity_duration_tv);
		activitySourceTv = (TextView) findViewById(R.id.integrated_activity_row_activity_source_tv);
	}

	public void initViewWithTimelineData(final TimeLineData timelineData, final int timeZoneOffset,
										 final long activityStartTime, final int activitySourceStringId, final int activityTypeResourceId) {
		final String activityName = timelineData.getActivityName();
		final long duration = timelineData.getIntDuration();
		// The end is start plus duration. The duration is formatted as seconds, so the start
		// timestamp must be in the same unit.
		final long endTimeStamp = (activityStartTime + duration);

		final String durationStr = DateUtil.convertSecondsToTimeDisplayFormatWithoutSec(duration);
		SimpleDateFormat dateFormat = DATE_FORMAT;
		if (DateUtil.is24hFormat()) {
			// "HH" counts hours 0–23, so midnight shows as 00.
			dateFormat = DATE_FORMAT_24;
		}
		String timeStr = String.format("%s-%s",
				DateUtil.convertTimestampDateStringWithFormat(activityStartTime, timeZoneOffset, dateFormat),
				DateUtil.convertTimestampDateStringWithFormat(endTimeStamp, timeZoneOffset, dateFormat));
		// Example: "09:05AM-10:15AM" becomes "09:05am-10:15am". A 24-hour string has no marker and
		// is left as it is.
		timeStr = timeStr.replace("PM", "pm").replace("AM", "am");

		durationTv.setText(durationStr);
		activityTimeTv.setText(timeStr);
		activityNameTv.setText(activityName);
		// The icon goes to the left of the name. The zeros mean no drawable on the other sides.
		activityNameTv.setCompoundDrawablesWithIntrinsicBounds(activityTypeResourceId, 0, 0, 0);

		// The int overload treats its argument as a string resource id, not as text.
		activitySourceTv.setText(activitySourceStringId);
	}
}
