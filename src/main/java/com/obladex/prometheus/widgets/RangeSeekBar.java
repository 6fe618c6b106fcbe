package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Seek bar over a range of numbers of type T, the type of the goal cards' base seek bar field.
 * The goal cards themselves use a rangeBars.RangeBar.
 */
public class RangeSeekBar<T extends Number> extends View {

    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
