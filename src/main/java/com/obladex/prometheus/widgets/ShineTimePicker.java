package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * TimePicker whose change listener gets the ShineTimePicker, with an allowed range of minutes of
 * the day that the picked time can be checked against. The picker itself lets any time be
 * picked.
 */
public class ShineTimePicker extends TimePicker {

    public interface OnTimeChangedListener {
        void onTimeChanged(ShineTimePicker view, int hourOfDay, int minute);
    }

    /**
     * {first, last} allowed minute of the day, both included; null allows every time.
     */
    private int[] timeRange;

    public ShineTimePicker(Context context) {
        super(context);
    }

    public ShineTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShineTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        super.setOnTimeChangedListener(listener == null ? null : new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                listener.onTimeChanged(ShineTimePicker.this, hourOfDay, minute);
            }
        });
    }

    /**
     * range is {first, last} minute of the day, e.g. {570, 600} for 9:30 to 10:00.
     */
    public void setTimeRange(int[] range) {
        this.timeRange = range;
    }

    public boolean isInRange() {
        if (timeRange == null || timeRange.length < 2) {
            return true;
        }
        int minuteOfDay = getCurrentHour() * 60 + getCurrentMinute();
        return minuteOfDay >= timeRange[0] && minuteOfDay <= timeRange[1];
    }
}
