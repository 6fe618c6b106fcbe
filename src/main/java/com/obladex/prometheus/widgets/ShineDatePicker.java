package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * DatePicker whose change listener gets the ShineDatePicker.
 */
public class ShineDatePicker extends DatePicker {

    public interface OnDateChangedListener {
        void onDateChanged(ShineDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public ShineDatePicker(Context context) {
        super(context);
    }

    public ShineDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShineDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the date (month from 0) and the listener of later changes.
     */
    public void init(int year, int monthOfYear, int dayOfMonth, final OnDateChangedListener listener) {
        super.init(year, monthOfYear, dayOfMonth, listener == null ? null : new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                listener.onDateChanged(ShineDatePicker.this, year, monthOfYear, dayOfMonth);
            }
        });
    }
}
