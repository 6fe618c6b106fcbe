/*
 * Lets the user edit one timeline activity session's type, start time and end time, and hands the
 * edited values back to the caller as an activity result. onCreate reads an
 * EditActivityTaggingUIData from the intent extra, binds three toggle rows and fills their
 * summaries. Tapping a row opens either a ShineSettingDialog of activity types or a
 * TimeDialogFragment limited to a minute-of-day range. Those dialogs report back through
 * onChangedValue and pickerDidChanged, which update editSelection, editStartTime and editEndTime.
 * Pressing back compares these with the starting values and, if any differ, checks the duration
 * and finishes with RESULT_OK.
 */
package com.obladex.prometheus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.settings.SettingDialogFragment;
import com.obladex.prometheus.settings.TimeDialogFragment;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.EditActivityTaggingUIData;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.ShineSettingDialog;
import com.obladex.prometheus.widgets.ShineSettingToggleView;
import com.obladex.prometheus.widgets.ShineSettingVerticalRadioGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditSessionActivity extends BaseFragmentActivity implements ShineSettingVerticalRadioGroup.OnChangedValueListener, SettingDialogFragment.PickerChangedListener{

	/**
	 * Key for the EditActivityTaggingUIData in the launching intent and in the returned result
	 * intent; it is also reused as the saved-state bundle key.
	 */
	public static final String INTENT_DATA_ACTIVITY_EDITING = "com.obladex.prometheus.data.timeline";
	
	/**
	 * Preference id given to the type dialog and matched in onChangedValue to recognise that
	 * dialog's callback.
	 */
	protected static final int PREF_ACTIVITY_TYPE_TAG = 0x01;
	/**
	 * Fragment tag used to find a time picker that is already showing, so that only one is open at
	 * a time.
	 */
	private static final String TIME_FRAGMENT_TAG = "start_time_fragment";
	
	private ShineSettingToggleView activityTaggingPicker, activitySessionStartTimePicker, activitySessionEndTimePicker;
	
	/**
	 * Routes taps by comparing view instances and ignores the checked state, so every tap on a row
	 * opens its picker. The view id passed to showTimePicker comes back in pickerDidChanged to
	 * tell a start result from an end result.
	 */
	ShineSettingToggleView.OnCheckedToggleViewChangeListener toggleViewChangeListener = new ShineSettingToggleView.OnCheckedToggleViewChangeListener() {
		
		@Override
		public void onCheckedChange(ShineSettingToggleView toggleView, boolean isChecked) {

			if (toggleView == activityTaggingPicker) {
				showActivityTaggingTypePicker();
			} else if (toggleView == activitySessionStartTimePicker) {
				showTimePicker(editStartTime, 
						activityTaggingUIData.timezoneOffset, 
						R.id.edit_acitivty_session_duration_start_time,
							getMinuteRangeOfStart());
			} else if (toggleView == activitySessionEndTimePicker) {
				showTimePicker(editEndTime, 
						activityTaggingUIData.timezoneOffset, 
						R.id.edit_acitivty_session_duration_end_time,
							getMinuteRangeOfEnd());
			}
			
		}
	};
	
	private View remindLayout;
	private TextView remindTv;
	
	/**
	 * Session being edited, supplied by the caller. It also carries the neighbouring items'
	 * boundaries (0 when absent) and the timezone offset used for every display and range
	 * calculation.
	 */
	private EditActivityTaggingUIData activityTaggingUIData;
	private ShineSettingDialog shineSettingDialog;
	private String[] radioTitles;
	/**
	 * Edited times in seconds; getMinuteRange multiplies them by 1000 to get milliseconds, and
	 * they are compared with getCurrentTimeInSeconds.
	 */
	private long editStartTime;
	private long editEndTime;
	/**
	 * Index into getActivityTypes, not the stored type code; convertTaggingType translates it when
	 * saving.
	 */
	private int editSelection;
	
	/**
	 * Baseline times captured in initialDefaultValues, against which dataChanged compares the
	 * edited times.
	 */
	private long oldStartTime, oldEndTime;
	
	private void attamptUploadChangedActivity() {
		// check activity duration, must be longer than 2 minutes
		double duration = editEndTime - editStartTime;
		// An end before the start gives a negative duration and is rejected as well. The alert
		// returns without finishing, so the screen stays open for correction.
		if (duration <= 120) {
			DialogUtils.alert(this, getString(R.string.alert_duration_too_short));
			return;
		}
		
		// Only the start, the type code and the duration are written back; the end time follows
		// from start plus duration.
		activityTaggingUIData.editedStartTime = editStartTime;
		activityTaggingUIData.editedType = convertTaggingType(editSelection);
		activityTaggingUIData.editedDuration = duration;
		Intent intent = new Intent();
		intent.putExtra(INTENT_DATA_ACTIVITY_EDITING, activityTaggingUIData);
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	/**
	 * Maps a dialog index to the stored type code: 0 to 0, 1 to 2, 2 to 3, 3 to 5, 4 to 6, 5 to 7,
	 * and any other index to 0. For example, picking index 2 in the type list saves code 3.
	 */
	private int convertTaggingType(int taggingSelection) {
		
		switch (taggingSelection) {
		case 1:
			return 2;
			
		case 2:
			return 3;
			
		case 3:
			return 5;
			
		case 4:
			return 6;
			
		case 5:
			return 7;

		case 0:
		default:
			return 0;
		}
	}
	
	/**
	 * True when the type index or either time differs from what the screen opened with. The type
	 * is compared with the caller's original selection held in activityTaggingUIData.
	 */
	private boolean dataChanged() {
		if (editSelection == activityTaggingUIData.activityTaggingTypeSelection
				&& editStartTime == oldStartTime
				&& editEndTime == oldEndTime) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Builds the six titles once and caches them. Their order must stay aligned with
	 * convertTaggingType, because the selected index is what gets converted.
	 */
	private String[] getActivityTypes() {
		
		if (radioTitles == null) {
			radioTitles = new String[]{
					getString(R.string.default_walking_running),
					getString(R.string.cycling),
					getString(R.string.swimming),
					getString(R.string.tennis),
					getString(R.string.basketball),
					getString(R.string.soccer),
					};
		}
		
		return radioTitles;
	}
	
	/**
	 * Returns the minute of the day (0 to 1439) of a seconds timestamp in the given timezone
	 * offset; 14:05 gives 14 * 60 + 5 = 845. The range methods compare these values, so their
	 * bounds lie within one calendar day.
	 */
	private int getMinuteRange(long time, int timezone) {
		Calendar calendar = Calendar.getInstance(DateUtil.getTimeZoneByOffset(timezone));
		calendar.setTimeInMillis(time * 1000l);
		
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Allowed minutes for the end picker as {lower, upper}. The upper bound is the next item's
	 * start, or the current minute when there is none, so the end cannot be set later than now.
	 */
	private int[] getMinuteRangeOfEnd() {

		int[] range = new int[2];

		int minuteOfNow = getMinuteRange(DateUtil.getCurrentTimeInSeconds(), activityTaggingUIData.timezoneOffset);

		// upper bound
		if (activityTaggingUIData.startTimeOfNextItem == 0) {
			range[1] = minuteOfNow;
		} else {

			range[1] = getMinuteRange(activityTaggingUIData.startTimeOfNextItem, activityTaggingUIData.timezoneOffset);
		}

		// lower bound
		int minStartTime = 1 + getMinuteRange(editStartTime, activityTaggingUIData.timezoneOffset);
		
		// With a start of 9:30 (571 after the +1) and a previous item ending at 9:45 (585), the
		// lower bound becomes 585.
		if (activityTaggingUIData.endTimeOfPreviousItem == 0) {
			range[0] = minStartTime;
		} else {
			int minPreviousItemEndTime = getMinuteRange(activityTaggingUIData.endTimeOfPreviousItem, activityTaggingUIData.timezoneOffset);
			// With a previous item, the later of the two values becomes the lower bound.
			range[0] = Math.max(minStartTime, minPreviousItemEndTime);
		}
		
		return range;
	}

	/**
	 * Allowed minutes for the start picker as {lower, upper}. Upper is one minute before the
	 * edited end, lowered to the next item's start if that is earlier; an end of 10:00 gives 599.
	 * Lower is the previous item's end, or midnight (0) when there is none.
	 */
	private int[] getMinuteRangeOfStart() {

		int[] range = new int[2];
		
		int maxEndTime = getMinuteRange(editEndTime, activityTaggingUIData.timezoneOffset) - 1;

		// upper bound
		if (activityTaggingUIData.startTimeOfNextItem == 0) {
			range[1] = maxEndTime;
		} else {
			int nextItemStartTime = getMinuteRange(activityTaggingUIData.startTimeOfNextItem, activityTaggingUIData.timezoneOffset);
			range[1] = Math.min(maxEndTime, nextItemStartTime);
		}

		// lower bound
		if (activityTaggingUIData.endTimeOfPreviousItem == 0) {
			range[0] = 0;
		} else {
			range[0] = getMinuteRange(activityTaggingUIData.endTimeOfPreviousItem, activityTaggingUIData.timezoneOffset);
		}

		
		return range;
	}
	
	/**
	 * Formats a seconds timestamp for the summary rows using the device's 12/24-hour setting. In
	 * 12-hour mode the lowercased text also gets a space inserted before its last two characters.
	 */
	private String getTimeDisplayStr(long time, int timezoneOffset) {
		
		SimpleDateFormat sdf;
		if (DateUtil.is24hFormat()) {
			sdf  = DateUtil.DATE_FORMAT_24;
		} else {
			sdf = DateUtil.DATE_FORMAT;
		}
		String timeStr = DateUtil.convertTimestampDateStringWithFormat(time, timezoneOffset, sdf).toLowerCase(Locale.getDefault());
		return DateUtil.is24hFormat() ? timeStr : reformatTimeStr(timeStr);
	}
	
	/**
	 * Must run after setupView because it writes into the picker views. Start comes from the
	 * timeline item's timestamp and end is start plus the item's duration truncated to a whole
	 * number. Both are copied into the old* baselines, so dataChanged starts out false.
	 */
	private void initialDefaultValues() {
		editSelection = activityTaggingUIData.activityTaggingTypeSelection;
		oldStartTime = editStartTime = activityTaggingUIData.timeLineItem.getTimestamp();
		oldEndTime = editEndTime = oldStartTime + (long) ((TimeLineData)activityTaggingUIData.timeLineItem.getData()).getDuration();
		
		refreshActivityTaggingViews(activityTaggingUIData.activityTaggingTypeSelection);
		// The first summaries reuse the caller's preformatted startTime and endTime strings
		// instead of formatting the timestamps.
		refreshActivityTaggingStartTimeView(DateUtil.is24hFormat() ? activityTaggingUIData.startTime : reformatTimeStr(activityTaggingUIData.startTime));
		refreshActivityTaggingEndTimeView(DateUtil.is24hFormat() ? activityTaggingUIData.endTime : reformatTimeStr(activityTaggingUIData.endTime));
		
		attamptDisplayReminding();
	}

	/**
	 * Shows a hint naming the allowed window, chosen by which neighbour boundaries are non-zero:
	 * between both neighbours, after the previous one, or before the next one. With neither
	 * neighbour the hint is hidden.
	 */
	private void attamptDisplayReminding() {

		if (activityTaggingUIData.endTimeOfPreviousItem != 0 && activityTaggingUIData.startTimeOfNextItem != 0) {

			remindLayout.setVisibility(View.VISIBLE);

			String endTimeOfPreviousItem = getTimeDisplayStr(activityTaggingUIData.endTimeOfPreviousItem, 
					activityTaggingUIData.timezoneOffset);

			String startTimeOfNextItem = getTimeDisplayStr(activityTaggingUIData.startTimeOfNextItem, 
					activityTaggingUIData.timezoneOffset);

			remindTv.setText(PrometheusUtils.buildTextSpans(getString(R.string.alert_edit_activity_range_between), new String[] {endTimeOfPreviousItem, startTimeOfNextItem }, null));

		} else if (activityTaggingUIData.endTimeOfPreviousItem != 0 && activityTaggingUIData.startTimeOfNextItem == 0) {

			remindLayout.setVisibility(View.VISIBLE);

			String endTimeOfPreviousItem = getTimeDisplayStr(activityTaggingUIData.endTimeOfPreviousItem, 
					activityTaggingUIData.timezoneOffset);

			remindTv.setText(PrometheusUtils.buildTextSpans(getString(R.string.alert_edit_activity_range_after), new String[] {	endTimeOfPreviousItem }, null));

		} else if (activityTaggingUIData.endTimeOfPreviousItem == 0 && activityTaggingUIData.startTimeOfNextItem != 0) {

			remindLayout.setVisibility(View.VISIBLE);

			String startTimeOfNextItem = getTimeDisplayStr(activityTaggingUIData.startTimeOfNextItem, 
					activityTaggingUIData.timezoneOffset);

			remindTv.setText(PrometheusUtils.buildTextSpans(getString(R.string.alert_edit_activity_range_before), new String[] {	startTimeOfNextItem }, null));

		} else {

			// no remind
			remindLayout.setVisibility(View.GONE);
		}
	}
	
	 /**
     * reformat the time string, insert a space before the last two characters: 8:00am => 8:00 am
     */
	private String reformatTimeStr(String time) {
    	// The input must have at least two characters, otherwise substring throws.
    	return time.substring(0, time.length() - 2).concat(" ").concat(time.substring(time.length() - 2));
    }
	
	private void refreshActivityTaggingEndTimeView(String time) {
		activitySessionEndTimePicker.setSummaryText(time);
	}
	
	private void refreshActivityTaggingStartTimeView(String time) {
		activitySessionStartTimePicker.setSummaryText(time);
	}
	
	private void refreshActivityTaggingViews(int selection) {
		String selectedTitle = getActivityTypes()[selection];
		
		activityTaggingPicker.setSummaryText(selectedTitle);
	}
	
	private void setActionBar() {

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(R.drawable.ic_app);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle(R.string.edit_activity);
	}
	
	/**
	 * Binds the three rows and the hint views; this must happen before any refresh method runs.
	 */
	private void setupView() {
		activityTaggingPicker = (ShineSettingToggleView) findViewById(R.id.edit_activity_session_tagging_mode);
		activityTaggingPicker.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
		
		activitySessionStartTimePicker = (ShineSettingToggleView) findViewById(R.id.edit_acitivty_session_duration_start_time);
		activitySessionStartTimePicker.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
		
		activitySessionEndTimePicker = (ShineSettingToggleView) findViewById(R.id.edit_acitivty_session_duration_end_time);
		activitySessionEndTimePicker.setOnCheckedToggleViewChangeListener(toggleViewChangeListener);
		
		remindLayout = findViewById(R.id.edit_acitivty_session_remind_layout);
		remindTv = (TextView) findViewById(R.id.edit_acitivty_session_range_remind);
		
	}
	
	private void showActivityTaggingTypePicker() {
		
		// The dialog opens on the current editSelection and reports to this activity's
		// onChangedValue with PREF_ACTIVITY_TYPE_TAG.
		shineSettingDialog = new ShineSettingDialog(this, getString(R.string.activity_tag), getActivityTypes(), this, PREF_ACTIVITY_TYPE_TAG, editSelection);
        shineSettingDialog.show();
	}
	
	private void showTimePicker(long time, int timezoneOffset, int id, int[] minuteRange) {
		
        // If a picker with this tag is already attached, the tap does nothing, so quick repeated
        // taps cannot stack dialogs.
        TimeDialogFragment prev = (TimeDialogFragment) getSupportFragmentManager().findFragmentByTag(TIME_FRAGMENT_TAG);
        if (prev == null) {
            TimeDialogFragment frag = TimeDialogFragment.newChooseTimeInstance(this, id, time, timezoneOffset);
            
            // The range is computed when the picker opens, from the other endpoint's current
            // edited value.
            frag.setTimeRanges(minuteRange);
            frag.show(getSupportFragmentManager(), TIME_FRAGMENT_TAG);
        }
    }
	
	@Override
	public void onBackPressed() {
		// When anything changed, back acts as save: the screen closes through
		// attamptUploadChangedActivity, or stays open if the duration alert is shown. Unchanged
		// data closes normally without setting a result.
		if (dataChanged()) {
			attamptUploadChangedActivity();
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onChangedValue(int newSelection, int oldSelection, int preferenceId) {
		
		// Dismissed first so the dialog closes even when the same item is picked again.
		if (shineSettingDialog != null) {
			shineSettingDialog.dismiss();
		}
		
		if (newSelection == oldSelection) {
			return;
		}
		switch (preferenceId) {

		case PREF_ACTIVITY_TYPE_TAG:
			
			editSelection = newSelection;
			refreshActivityTaggingViews(editSelection);
			
			break;

		default:
			break;
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_session);
		
		setActionBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	activityTaggingUIData = (EditActivityTaggingUIData) extras.getSerializable(INTENT_DATA_ACTIVITY_EDITING);
        }
		
		// Views must be bound before initialDefaultValues fills them.
		setupView();
		
		initialDefaultValues();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate, so the views were already built from the intent extra; the edited
		// start, end and type are restored from the bundle and the views refreshed.
		activityTaggingUIData = (EditActivityTaggingUIData) savedInstanceState.getSerializable(INTENT_DATA_ACTIVITY_EDITING);
		editStartTime = savedInstanceState.getLong("edit_start_time", editStartTime);
		editEndTime = savedInstanceState.getLong("edit_end_time", editEndTime);
		editSelection = savedInstanceState.getInt("edit_selection", editSelection);
		refreshActivityTaggingViews(editSelection);
		refreshActivityTaggingStartTimeView(getTimeDisplayStr(editStartTime, activityTaggingUIData.timezoneOffset));
		refreshActivityTaggingEndTimeView(getTimeDisplayStr(editEndTime, activityTaggingUIData.timezoneOffset));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(INTENT_DATA_ACTIVITY_EDITING, activityTaggingUIData);
		// These keys must match the ones read in onRestoreInstanceState.
		outState.putLong("edit_start_time", editStartTime);
		outState.putLong("edit_end_time", editEndTime);
		outState.putInt("edit_selection", editSelection);
	}

	@Override
	public void pickerDidChanged(Bundle bundle) {
		
		// id_layout carries the view id handed to showTimePicker, which routes the new time to
		// start or end. The value is stored as given; the only later check is the duration test on
		// save.
		int id = bundle.getInt("id_layout");
		switch (id) {
		case R.id.edit_acitivty_session_duration_start_time:
			
			editStartTime = bundle.getLong("time");
			refreshActivityTaggingStartTimeView(getTimeDisplayStr(editStartTime, activityTaggingUIData.timezoneOffset));
			break;

		case R.id.edit_acitivty_session_duration_end_time:

			editEndTime = bundle.getLong("time");
			refreshActivityTaggingEndTimeView(getTimeDisplayStr(editEndTime, activityTaggingUIData.timezoneOffset));
			break;
		default:
			break;
		}
		
	}
}
