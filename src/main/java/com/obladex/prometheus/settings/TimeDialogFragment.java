/*
 * Shows an hour-and-minute picker and reports the picked time to the host as epoch seconds under
 * TIME_KEY, tagged with fieldId under ID_KEY. newInstance makes a plain dialog that starts at the
 * current time in the device zone under a fixed set-birthday title. newChooseTimeInstance starts
 * at a given stamp in the zone for a given offset and keeps its title in step with the picked
 * time. The positive button is enabled only while the picker reports its time in range.
 */
package com.obladex.prometheus.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineTimePicker;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeDialogFragment extends SettingDialogFragment implements ShineDialogBuilder.OnClickOnShineDialog,
        ShineTimePicker.OnTimeChangedListener {

    /**
     * Set only by newChooseTimeInstance; switches getCalendar to the given stamp and zone and
     * selects the buttons and title used in onCreateDialog.
     */
    private boolean isChooseDateDialog = false;
    private ShineDialogBuilder builder;
    private ShineTimePicker timePicker;
    private int fieldId;
    private long timeInMillSeconds;
    private int timezoneOffset;
    private int[] timeRanges;

    /**
     * Returns a fresh calendar on each call, so setting hour and minute in getCurrentPickerTime
     * never alters the stored moment.
     */
    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (isChooseDateDialog) {
            TimeZone timeZone = DateUtil.getTimeZoneByOffset(timezoneOffset);
            calendar = Calendar.getInstance(timeZone);
            calendar.setTimeInMillis(timeInMillSeconds);
        }
        return calendar;
    }

    public static TimeDialogFragment newInstance(Object activity, int fieldId) {
        TimeDialogFragment fragment = new TimeDialogFragment();
        fragment.setFieldId(fieldId);
        fragment.checkListener(activity);
        return fragment;
    }

    public static TimeDialogFragment newChooseTimeInstance(Object activity, int fieldId,
            long timeStamp, int timezoneOffset) {
        TimeDialogFragment fragment = new TimeDialogFragment();
        // Runs first, so a host that is not a PickerChangedListener throws before any field is
        // set.
        fragment.checkListener(activity);
        fragment.isChooseDateDialog = true;
        // The stamp arrives in seconds and is kept in milliseconds for Calendar.
        fragment.timeInMillSeconds = 1000L * timeStamp;
        fragment.timezoneOffset = timezoneOffset;
        fragment.setFieldId(fieldId);
        return fragment;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created to take effect.
     */
    public void setTimeRanges(int[] timeRanges) {
        this.timeRanges = timeRanges;
    }

    /**
     * Keeps the calendar's date and replaces the clock time. Example: a base moment of 10:37:15
     * with the picker at 8:05 gives that same day at 08:05:00, divided by 1000 to return seconds.
     */
    public long getCurrentPickerTime() {
        int currentHour = timePicker.getCurrentHour();
        int currentMinute = timePicker.getCurrentMinute();
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, currentHour);
        calendar.set(Calendar.MINUTE, currentMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_time, null,
                false);

        Calendar rightNow = getCalendar();

        timePicker = (ShineTimePicker) customView.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(rightNow.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(rightNow.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);
        // Stops the picker's child views from taking focus.
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (null != timeRanges) {
            timePicker.setTimeRange(timeRanges);
        }

        if (isChooseDateDialog) {
            builder = new ShineDialogBuilder(getActivity(),
                    new String[] {
                            getString(R.string.alert_cancel),
                            getString(R.string.alert_go)
                    }).setCustomView(customView)
                    .setTitle(
                            DateUtil.convertTimestampToFullDateString(getCurrentPickerTime(),
                                    timezoneOffset)).setDelegate(this);

        } else {
            builder = new ShineDialogBuilder(getActivity(),
                    new String[] {
                            getString(R.string.alert_cancel),
                            getString(R.string.alert_set)
                    }).setTitle(R.string.alert_set_birthday).setCustomView(customView)
                    .setDelegate(this);
        }

        return builder.create();

    }

    @Override
    public void onClick(TextView textView, int index, int tag) {
        // Only the positive button reports a value; every button closes the dialog.
        if (index == ShineDialogBuilder.POSITIVE_INDEX) {

            Bundle bundle = new Bundle();
            bundle.putInt(ID_KEY, fieldId);
            bundle.putLong(TIME_KEY, getCurrentPickerTime());

            if (listener != null) {
                listener.pickerDidChanged(bundle);
            }
        }

        dismiss();

    }

    @Override
    public void onTimeChanged(ShineTimePicker picker, int hourOfDay, int minute) {
        // builder is set in onCreateDialog, so this relies on the dialog having been created
        // before the picker reports changes.
        if (isChooseDateDialog) {
            builder.setTitle(DateUtil.convertTimestampToFullDateString(getCurrentPickerTime(),
                    timezoneOffset));
        }
        // Re-checked on every change, so the positive button follows whether the picked time is
        // inside the range.
        if (picker.isInRange()) {
            builder.setButtonEnabled(ShineDialogBuilder.POSITIVE_INDEX, true);
        } else {
            builder.setButtonEnabled(ShineDialogBuilder.POSITIVE_INDEX, false);
        }
    }

}
