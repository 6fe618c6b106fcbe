/*
 * Row of page-indicator dots. create sizes the row to a requested count and reuses the dot views
 * it already has; setSelectedDot marks one dot active and every other dot inactive. Dots are
 * square image views, centred vertically when the row has a fixed pixel height.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obladex.prometheus.R;

public class DotPagerView extends LinearLayout {

    private LayoutParams lp;
    private int dotMargin;

    public DotPagerView(Context context) {
        super(context);
    }

    public DotPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public DotPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void create(int dotCount) {
        dotMargin = getResources().getDimensionPixelSize(R.dimen.tutorial_dot_margin);
        int dotEdge = getResources().getDimensionPixelOffset(R.dimen.tutorial_dot_edge);

        int topMargin = 0;
        int height = 0;
        if (getLayoutParams() != null) {
            height = getLayoutParams().height;
        }
        // Height is used only when it is positive, so wrap_content and match_parent, which are
        // negative constants, leave topMargin at 0. Example: a height of 40 px and a dot edge of
        // 10 px give a top margin of 15 px.
        if (height > 0) {
            topMargin = (height - dotEdge) / 2;
        }
        lp = new LayoutParams(dotEdge, dotEdge);
        lp.setMargins(dotMargin, topMargin, dotMargin, 0);

        int childCount = getChildCount();
        // Extra dots are removed from the end and each remaining dot is reset to inactive. When
        // the row grows, the existing dots keep their state and their old params, and the new dots
        // share one new params object.
        if (childCount > dotCount) {
            removeViews(dotCount, childCount - dotCount);
            setSelectedDot(-1);
        } else {
            for (int i = 0; i < dotCount - childCount; i++) {
                ImageView dot = new ImageView(getContext());
                dot.setLayoutParams(lp);
                dot.setBackgroundResource(R.drawable.tutorial_page_inactive);
                addView(dot);
            }
        } 
    }

    /**
     * A position outside 0 to childCount-1, such as -1, leaves every dot inactive.
     */
    public void setSelectedDot(int postion) {
        for (int i = 0; i < getChildCount(); i++) {
            if (i == postion) {
                getChildAt(i).setBackgroundResource(R.drawable.toturial_page_active);
            } else {
                getChildAt(i).setBackgroundResource(R.drawable.tutorial_page_inactive);
            }
        }
    }
}
