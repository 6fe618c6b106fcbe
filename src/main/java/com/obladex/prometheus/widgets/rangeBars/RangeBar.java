/*
 * Draws the goal slider and turns touch drags into tick indexes. Until the first onSizeChanged
 * there is no thumb and no bar: setters only store values, onDraw draws nothing and touches are
 * refused. onSizeChanged builds the thumb and the connecting line at half the height, builds the
 * bar from the stored suggested and average values, and puts the thumb on mIndex's tick. During a
 * drag the thumb moves freely and each new nearest tick is reported; on release it snaps to a
 * tick. Tick positions split the padded width into mTickCount - 1 equal gaps.
 */
package com.obladex.prometheus.widgets.rangeBars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obladex.prometheus.R;

/**
 * Goal bar: one thumb dragged over evenly spaced ticks, with the line filled from the bar's start
 * to the thumb, and "suggested" and "average" marks. Each tick stands for tickValue units of the
 * goal (100 points, or 900 seconds of sleep), so tick i is the goal i * tickValue. Tick 0 cannot
 * be picked: a goal is at least one tick.
 *
 * The listener hears of every tick the thumb reaches, as the range from tick 0 to the thumb's
 * tick.
 */
public class RangeBar extends View
{
    public interface OnRangeBarChangeListener
    {
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
    }

    /**
     * Tick indexes run from 0 to mTickCount - 1, so with the defaults the largest goal is 99 * 100
     * = 9900.
     */
    private static final int DEFAULT_TICK_COUNT = 100;
    private static final int DEFAULT_TICK_VALUE = 100;
    private static final float TICK_HEIGHT_DP = 12;
    /**
     * This size is given in pixels, unlike the other sizes here, which are in dp.
     */
    private static final float BAR_WEIGHT_PX = 4;
    private static final float CONNECTING_LINE_WEIGHT_DP = 4;
    private static final float THUMB_SIDE_DP = 20;
    private static final float DEFAULT_WIDTH_DP = 250;
    private static final float DEFAULT_HEIGHT_DP = 100;

    private int mTickCount = DEFAULT_TICK_COUNT;
    private int mTickValue = DEFAULT_TICK_VALUE;
    private int mConnectingLineColor;
    private int mThumbColor;
    private int mThumbColorPressed;
    private int mAverageTickColor;

    private Bar mBar;
    private ConnectingLine mConnectingLine;
    private Thumb mThumb;

    private int mSuggestedValue;
    private int mAverageValue;
    /**
     * The index starts on tick 1, the smallest goal that can be picked.
     */
    private int mIndex = 1;

    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context)
    {
        super(context);
        init(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        int defaultColor = getResources().getColor(R.color.setting_activity_point);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        try
        {
            mTickCount = a.getInteger(R.styleable.RangeBar_tickCount, DEFAULT_TICK_COUNT);
            mTickValue = a.getInteger(R.styleable.RangeBar_tickValue, DEFAULT_TICK_VALUE);
            mConnectingLineColor = a.getColor(R.styleable.RangeBar_connectingLineColor, defaultColor);
            mThumbColor = a.getColor(R.styleable.RangeBar_thumbColor, defaultColor);
            // The pressed color falls back to the normal thumb color when the attribute is not
            // set.
            mThumbColorPressed = a.getColor(R.styleable.RangeBar_thumbColorPressed, mThumbColor);
            mAverageTickColor = a.getColor(R.styleable.RangeBar_averageTickColor, defaultColor);
        }
        finally
        {
            a.recycle();
        }
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * Puts the thumb on the tick nearest to value; the listener is not called.
     */
    public void setCurrentValue(int value)
    {
        // The value is rounded to the nearest tick and clamped to 1..mTickCount-1. With tickValue
        // 100, 1250 gives 12.5, which rounds to 13; 0 gives tick 1; and 20000 gives tick 99 when
        // there are 100 ticks.
        mIndex = clampIndex(Math.round((float) value / mTickValue));
        // Before layout only mIndex is kept, and onSizeChanged later places the thumb from it.
        if (mThumb != null)
        {
            mThumb.setX(getTickX(mIndex));
        }
        invalidate();
    }

    public void setSuggValue(int value)
    {
        mSuggestedValue = value;
        // The bar is rebuilt so the suggested mark moves. Before layout createBar does nothing,
        // and onSizeChanged uses the stored value.
        createBar();
        invalidate();
    }

    public void setAvaVaue(int value)
    {
        mAverageValue = value;
        createBar();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = measureDimension(widthMeasureSpec, dpToPx(DEFAULT_WIDTH_DP));
        int height = measureDimension(heightMeasureSpec, dpToPx(DEFAULT_HEIGHT_DP));
        setMeasuredDimension(width, height);
    }

    private int measureDimension(int measureSpec, int defaultSize)
    {
        int size = MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the given size, AT_MOST caps the default at that size, and any other mode
        // uses the default of 250dp by 100dp.
        switch (MeasureSpecMode.getMode(measureSpec))
        {
            case EXACTLY:
                return size;
            case AT_MOST:
                return Math.min(defaultSize, size);
            default:
                return defaultSize;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        Context context = getContext();
        float y = h / 2f;
        // The thumb and the line take their y at construction, so both are made again whenever the
        // size changes.
        mThumb = new Thumb(context, y, mThumbColor, mThumbColorPressed, THUMB_SIDE_DP);
        mConnectingLine = new ConnectingLine(context, y, CONNECTING_LINE_WEIGHT_DP, mConnectingLineColor);
        createBar();
        mThumb.setX(getTickX(mIndex));
    }

    /**
     * The bar is built again whenever the marks move, since it takes their positions at creation.
     */
    private void createBar()
    {
        // Without a thumb the view has not been laid out yet, so the width and the thumb size are
        // not known.
        if (mThumb == null)
        {
            return;
        }
        float leftX = getBarLeftX();
        float length = getBarLength();
        mBar = new Bar(getContext(), leftX, getHeight() / 2f, length, mTickCount, TICK_HEIGHT_DP,
                BAR_WEIGHT_PX, mAverageTickColor, getValueX(mAverageValue), getValueX(mSuggestedValue),
                mThumb.getSideLength());
    }

    private float getBarLeftX()
    {
        // The bar starts one thumb side in from the padding, which leaves room for the thumb at
        // the left end; getBarLength leaves the same room on the right.
        return getPaddingLeft() + dpToPx(THUMB_SIDE_DP);
    }

    private float getBarLength()
    {
        return getWidth() - getPaddingRight() - dpToPx(THUMB_SIDE_DP) - getBarLeftX();
    }

    private float getTickX(int index)
    {
        // Ticks are evenly spaced: tick i sits i / (mTickCount - 1) of the way along the bar. With
        // 100 ticks on a 990 px bar, tick 1 is 10 px past the left end.
        return getBarLeftX() + index * getBarLength() / (mTickCount - 1);
    }

    /**
     * x of a goal value on the bar, kept within the bar's ends.
     */
    private float getValueX(int value)
    {
        // Ticks here are fractional, not rounded: 550 with tickValue 100 lands halfway between
        // ticks 5 and 6. Negative values pin to the left end and values past the last tick pin to
        // the right end.
        float ticks = Math.max(0, Math.min(mTickCount - 1, (float) value / mTickValue));
        return getBarLeftX() + ticks * getBarLength() / (mTickCount - 1);
    }

    private int clampIndex(int index)
    {
        // Tick 0 is never returned, so a goal is always at least one tick.
        return Math.max(1, Math.min(mTickCount - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mBar == null)
        {
            return;
        }
        // The bar is drawn first and the thumb last, so the thumb sits over the line and the
        // marks.
        mBar.draw(canvas);
        mConnectingLine.draw(canvas, mBar.getLeftX(), mThumb);
        mThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || mBar == null)
        {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a touch away from the thumb leaves the gesture to other
                // views, and this view then gets none of that gesture's later events.
                if (!mThumb.isInTargetZone(event.getX(), event.getY()))
                {
                    return false;
                }
                mThumb.press();
                // Keeps a scrolling parent from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mThumb.isPressed())
                {
                    // The thumb may not go left of tick 1, which matches clampIndex.
                    float minX = getTickX(1);
                    float x = Math.max(minX, Math.min(mBar.getRightX(), event.getX()));
                    mThumb.setX(x);
                    // Ticks are reported during the drag, not only on release.
                    onThumbMoved();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mThumb.isPressed())
                {
                    // The thumb snaps to the tick the bar finds nearest before the index is
                    // reported, so the final index matches where the thumb comes to rest.
                    mThumb.setX(mBar.getNearestTickCoordinate(mThumb));
                    mThumb.release();
                    onThumbMoved();
                    // Once the drag ends, the parent gets back the right to intercept touches.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                }
                return true;
            default:
                return false;
        }
    }

    private void onThumbMoved()
    {
        int index = clampIndex(mBar.getNearestTickIndex(mThumb));
        // Only a change of tick reaches the listener, and the left index passed is always 0.
        if (index != mIndex)
        {
            mIndex = index;
            if (mListener != null)
            {
                mListener.onIndexChangeListener(this, 0, index);
            }
        }
    }

    private int dpToPx(float dp)
    {
        // The result is truncated toward zero: 4dp at density 2.625 gives 10.5, which becomes 10
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
