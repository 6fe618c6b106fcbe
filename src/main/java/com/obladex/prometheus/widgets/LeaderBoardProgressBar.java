/*
 * A horizontal bar that fills from the left in proportion to a value within a min–max range. The
 * value is mapped to a 0–1 fraction and clamped. That fraction is stored, and each draw converts
 * it to pixels of the current width.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;

public class LeaderBoardProgressBar extends View {

    /**
     * Default minimum value.
     */

    private static float DEFAULT_MINIMUM                = 0;

    /**
     * Default maximum value.
     */

    private static final float DEFAULT_MAXIMUM                = 100;

    private Paint mPaint;


    /**
     * The range is 0 to 100 until setRangeValues changes it.
     */
    private float absoluteMinValuePrim = DEFAULT_MINIMUM, absoluteMaxValuePrim = DEFAULT_MAXIMUM;

    /**
     * A fraction from 0 to 1, already clamped, so draws never fall outside the view.
     */
    private float mNormalizedCurrentValue;


    public LeaderBoardProgressBar(final Context context) {
        super(context);
        init(context);
    }

    public LeaderBoardProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LeaderBoardProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void init(final Context context) {
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.leadboardinfo_bar_gray));

    }

    private float normalizeValue(final float value) {

        // An empty range has nothing to scale against.
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            return 0;
        }

        // Example: with range 0–100, a value of 25 gives 0.25.
        return (value - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    private int normalizedValueToPixels(final float normalizedValue) {
        // Example: 0.25 of a 400 px width fills 100 px, truncated to an int.
        return (int) (normalizedValue * getWidth());
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The bar fills the full height with the gray paint, and the rest of the view is left
        // undrawn.
        canvas.drawRect(0, 0, normalizedValueToPixels(mNormalizedCurrentValue), getHeight(), mPaint);

    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int centerX = normalizedValueToPixels(mNormalizedCurrentValue);
    }

    public void setAbsoluteCurrentValue(final float value) {
        // A value below the minimum clamps to 0 and one above the maximum clamps to 1. An empty
        // range gives 0.
        mNormalizedCurrentValue = Math.max(0, Math.min(1, normalizeValue(value)));
        invalidate();
    }

    /**
     * The stored fraction is not recomputed or redrawn here, so the range must be set before
     * setAbsoluteCurrentValue.
     */
    public void setRangeValues(final int minValue, final int maxValue) {
        this.absoluteMinValuePrim = minValue;
        this.absoluteMaxValuePrim = maxValue;
    }




}
