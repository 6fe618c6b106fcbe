/*
 * Date picker dialog with two modes. In birth-date mode the starting value arrives in seconds and
 * may be read in UTC or local time. In choose-date mode the starting value arrives in milliseconds
 * and the title follows the selection. In both modes the chosen day becomes seconds at midnight
 * GMT, which is passed with the birthday layout id to the listener bound by checkListener when the
 * positive button is pressed.
 */
package com.obladex.prometheus.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.widgets.ShineDatePicker;
import com.obladex.prometheus.widgets.ShineDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateDialogFragment extends SettingDialogFragment implements ShineDialogBuilder.OnClickOnShineDialog, ShineDatePicker.OnDateChangedListener 
{
	private long userDateOfBirth;
	private boolean isUseUTCTimezone;
	private ShineDatePicker datePicker;
	private ShineDialogBuilder builder;
	private boolean isChooseDateDialog = false;
	/**
	 * Starting instant for choose-date mode, in milliseconds, unlike the birth-date argument,
	 * which is in seconds.
	 */
	private long time;
	/**
	 * Offset of the "GMT" zone in seconds, which is 0; it is used when formatting the title.
	 */
	private int timezoneOffset;
	
	private Calendar getCalendar() {
		if (isUseUTCTimezone) {
			return DateUtil.calendarAtGMT0();
		} else {
			return Calendar.getInstance();
		}
	}
	
	public static DateDialogFragment newChooseDateInstance(Object sleepDataFragment, long time) {
		DateDialogFragment fragment = new DateDialogFragment();
		fragment.checkListener(sleepDataFragment);
		fragment.isChooseDateDialog = true;
		fragment.time = time;
		return fragment; 
	}
	
	public static DateDialogFragment newInstance(Object userProfileFragment, long dob,
			boolean isUseUTCTimezone)
	{
		DateDialogFragment fragment = new DateDialogFragment();
		fragment.checkListener(userProfileFragment);
		// Converts seconds to milliseconds: a dob of 86400 becomes 86,400,000 ms, which is 2
		// January 1970 UTC. With the local calendar, a zone west of UTC shows 1 January instead.
		fragment.userDateOfBirth = dob * 1000;
		fragment.isUseUTCTimezone = isUseUTCTimezone;
		return fragment;
	}

	public long getCurrentPickerTime() 
	{
		int year = datePicker.getYear();
		int month = datePicker.getMonth() ;
		int day = datePicker.getDayOfMonth();
		Calendar cal = DateUtil.calendarAtGMT0();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Always midnight GMT, whatever isUseUTCTimezone says; for example, picking 2 January 1970
		// returns 86400.
		return cal.getTimeInMillis() / 1000;
	}	

	@Override
	public void onClick(TextView target, int index, int tag) 
	{
		if (index == ShineDialogBuilder.POSITIVE_INDEX) 
		{
			Bundle bundle = new Bundle();
			// Results from both modes are tagged with the birthday layout id.
			bundle.putInt(ID_KEY, R.layout.dialog_change_birthday);
			bundle.putLong(DATE_KEY, getCurrentPickerTime());
			if (this.listener != null) 
			{
				this.listener.pickerDidChanged(bundle);
			}
		} 
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_birthday, null, false);
		Calendar cal;
		if (!isChooseDateDialog)
		{
			Date date = new Date(userDateOfBirth);
			cal = getCalendar();
			cal.setTime(date);
		} else
		{
			cal = DateUtil.calendarAtGMT0();
			cal.setTimeInMillis(time);
		}
		
		TimeZone mTimezone = TimeZone.getTimeZone("GMT");
		timezoneOffset = mTimezone.getRawOffset() / 1000;
		
		datePicker = (ShineDatePicker) customView.findViewById(R.id.birthday_picker);
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
		datePicker.setDescendantFocusability(ShineDatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		if (isChooseDateDialog)
		{
			builder = new ShineDialogBuilder(getActivity(), 
					getString(R.string.alert_cancel), getString(R.string.alert_go))
					.setCustomView(customView).setTitle(DateUtil.convertTimestampToFullDateString(getCurrentPickerTime(), timezoneOffset))
					.setDelegate(this);
		} else 
		{
			builder = new ShineDialogBuilder(getActivity(), getString(R.string.alert_cancel), 
					getString(R.string.alert_set)).setTitle(R.string.alert_set_birthday).setCustomView(customView)
					.setDelegate(this);
		}
		
		return builder.create();
	}

	@Override
	public void onDateChanged(ShineDatePicker view, int year, int monthOfYear,
			int dayOfMonth)
	{
		// Only choose-date mode shows the date in the title, so only that mode needs a refresh;
		// builder is assigned in onCreateDialog.
		if (isChooseDateDialog)
			builder.setTitle(DateUtil.convertTimestampToFullDateString(getCurrentPickerTime(), timezoneOffset));
	}
}
