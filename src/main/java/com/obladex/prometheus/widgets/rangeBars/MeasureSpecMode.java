/*
 * Wraps the three View.MeasureSpec modes as enum constants, each holding its framework int value.
 * getMode extracts the mode bits from a packed measure spec and scans the constants for a match,
 * returning null when none matches.
 */
package com.obladex.prometheus.widgets.rangeBars;

import android.view.View.MeasureSpec;

public enum MeasureSpecMode
{
    AT_MOST(MeasureSpec.AT_MOST),
    EXACTLY(MeasureSpec.EXACTLY),
    UNSPECIFIED(MeasureSpec.UNSPECIFIED);

    private final int mModeValue;

    MeasureSpecMode(int modeValue)
    {
        mModeValue = modeValue;
    }

    public static MeasureSpecMode getMode(int measureSpec)
    {
        final int heightMode = MeasureSpec.getMode(measureSpec);

        for (MeasureSpecMode mode : MeasureSpecMode.values())
        {
            if (mode.getModeValue() == heightMode)
            {
                return mode;
            }
        }

        return null;
    }

    public int getModeValue()
    {
        return mModeValue;
    }
}
