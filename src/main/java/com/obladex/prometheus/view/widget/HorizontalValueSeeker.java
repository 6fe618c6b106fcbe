/*
 * Wraps a seek bar with three text labels and reports each progress change as a plain integer to
 * one optional listener. The labels only hold text set by the caller. The value lives in the seek
 * bar, which setMaxValue and setValue write into directly.
 */
package com.obladex.prometheus.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class HorizontalValueSeeker extends RelativeLayout {
    private TextView mLeftIndicator;
    private TextView mMiddleIndicator;
    private OnValueChangedListener mOnValueChangedListener;
    /**
     * Forwards every progress change, including ones made through setValue, because fromUser is
     * ignored; the start and end of a touch are not reported.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (mOnValueChangedListener != null) mOnValueChangedListener.onValueChanged(progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };
    private TextView mRightIndicator;

    private SeekBar mSeekBar;

    public HorizontalValueSeeker(Context context)
    {
        super(context);
        init(context);
    }

    public HorizontalValueSeeker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    @TargetApi(21)
    public HorizontalValueSeeker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public HorizontalValueSeeker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_horizontal_value_seeker, this);

        mSeekBar = ((SeekBar)findViewById(R.id.seek_bar));
        // The listener is attached before any value is written, so even the first setValue is
        // reported.
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Align the outer indicators with the ends of the seek bar track.
        mLeftIndicator = (TextView)findViewById(R.id.left_indicator);
        // The seek bar's padding is copied once, here; later changes to it are not followed.
        mLeftIndicator.setPadding(mSeekBar.getPaddingLeft(), mLeftIndicator.getPaddingTop(), mLeftIndicator.getPaddingRight(), mLeftIndicator.getPaddingBottom());

        mMiddleIndicator = (TextView)findViewById(R.id.middle_indicator);

        mRightIndicator = (TextView)findViewById(R.id.right_indicator);
        // Only the right padding changes, mirroring the left indicator; for example, a track inset
        // of 16 px on each side gives both outer labels the same 16 px inset.
        mRightIndicator.setPadding(mRightIndicator.getPaddingLeft(), mRightIndicator.getPaddingTop(), mSeekBar.getPaddingRight(), mRightIndicator.getPaddingBottom());
    }

    public void setLeftIndicatorText(int resId)
    {
        mLeftIndicator.setText(resId);
    }

    public void setLeftIndicatorText(String text)
    {
        mLeftIndicator.setText(text);
    }

    public void setMaxValue(int max)
    {
        // The seek bar's range becomes 0 to max.
        mSeekBar.setMax(max);
    }

    public void setMiddleIndicatorText(int resId)
    {
        mMiddleIndicator.setText(resId);
    }

    public void setMiddleIndicatorText(String text)
    {
        mMiddleIndicator.setText(text);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener)
    {
        mOnValueChangedListener = listener;
    }

    public void setRightIndicatorText(int resId)
    {
        mRightIndicator.setText(resId);
    }

    public void setRightIndicatorText(String text)
    {
        mRightIndicator.setText(text);
    }

    public void setValue(int value)
    {
        // The seek bar clamps the value into 0 to max, and a real change reaches the listener
        // through onProgressChanged.
        mSeekBar.setProgress(value);
    }

    public static interface OnValueChangedListener
    {
        /**
         * Receives the raw seek bar progress.
         */
        public void onValueChanged(int value);
    }
}
