/*
 * Caps the size a LinearLayout measures at pixel maximums that can be changed at run time.
 * onMeasure shrinks the incoming width and height specs to these caps before the normal linear
 * layout measuring runs. Each setter stores a new cap and requests a new layout pass so the cap
 * takes effect.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SnackbarLayout extends LinearLayout {

    /**
     * Integer.MAX_VALUE means no cap until a setter runs, since no spec size is larger than it.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    public SnackbarLayout(Context context) {
        super(context);
    }

    public SnackbarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnackbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Only lowers the size and keeps the mode: an EXACTLY 1080 spec with a cap of 600 becomes
        // EXACTLY 600, while a spec at or below the cap passes through unchanged.
        if (mMaxWidth < size) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }
        size = MeasureSpec.getSize(heightMeasureSpec);
        if (mMaxHeight < size) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes pixels, not dp.
     */
    public void setMaxHeight(int px) {
        mMaxHeight = px;
        requestLayout();
    }

    public void setMaxWidth(int px) {
        mMaxWidth = px;
        requestLayout();
    }
}
