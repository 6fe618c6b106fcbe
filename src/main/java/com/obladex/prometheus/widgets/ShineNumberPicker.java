package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker whose change listener gets the ShineNumberPicker, and that can be stepped or reset
 * from code the way a scroll does: the listener hears of those changes too.
 */
public class ShineNumberPicker extends NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(ShineNumberPicker picker, int oldVal, int newVal);
    }

    private OnValueChangeListener onValueChangeListener;

    public ShineNumberPicker(Context context) {
        super(context);
    }

    public ShineNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShineNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
        if (listener == null) {
            super.setOnValueChangedListener(null);
            return;
        }
        super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onValueChangeListener.onValueChange(ShineNumberPicker.this, oldVal, newVal);
            }
        });
    }

    /**
     * One step up (increment) or down, wrapping around at the ends when the wheel wraps.
     */
    public void changeValueByOne(boolean increment) {
        int value = getValue() + (increment ? 1 : -1);
        if (value > getMaxValue()) {
            value = getWrapSelectorWheel() ? getMinValue() : getMaxValue();
        } else if (value < getMinValue()) {
            value = getWrapSelectorWheel() ? getMaxValue() : getMinValue();
        }
        changeValueTo(value);
    }

    /**
     * Back to 0, or to the lowest value when 0 is below the range.
     */
    public void changeValueToZero() {
        changeValueTo(Math.max(0, getMinValue()));
    }

    private void changeValueTo(int value) {
        int oldValue = getValue();
        if (value == oldValue) {
            return;
        }
        setValue(value);
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, oldValue, getValue());
        }
    }
}
