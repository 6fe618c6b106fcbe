package com.obladex.prometheus.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager showing pages narrower than itself: the current page in the middle, its neighbours in
 * view on both sides. Swiping can be switched off, leaving paging to code (e.g. taps on the
 * neighbours).
 */
public class MultiViewPager extends ViewPager {

    private int pageWidth = 0;
    private boolean swipeEnabled = true;

    public MultiViewPager(Context context) {
        super(context);
        setClipToPadding(false);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    /**
     * Width in pixels of each page; 0 gives pages as wide as the pager.
     */
    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
        requestLayout();
    }

    public void enableSwipe(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The pages fill the width between the paddings, so the paddings centre a page of
        // pageWidth and leave the sides to its neighbours.
        int padding = pageWidth > 0 && pageWidth < width ? (width - pageWidth) / 2 : 0;
        if (getPaddingLeft() != padding || getPaddingRight() != padding) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
