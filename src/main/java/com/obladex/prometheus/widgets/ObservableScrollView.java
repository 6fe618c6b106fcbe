/*
 * Forwards every scroll change to observers and blocks the automatic scroll a ScrollView makes to
 * bring a requested child rectangle on screen. Registered Callbacks are called in the order they
 * were added, followed by the single listener.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * ScrollView that reports scroll changes to every registered callback, and to one scroll-changed
 * listener that gets the positions.
 */
public class ObservableScrollView extends ScrollView
{

    public interface Callbacks
    {
        void onScrollChanged(int deltaX, int deltaY);
    }

    public interface OnScrollChangedListener
    {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    private ArrayList<Callbacks> mCallbacks = new ArrayList<ObservableScrollView.Callbacks>();
    private OnScrollChangedListener mOnScrollChangedListener;

    public ObservableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * A listener already in the list is skipped, so each one is called once per scroll. This class
     * never removes callbacks.
     */
    public void addCallbacks(Callbacks listener)
    {
        if (!mCallbacks.contains(listener))
        {
            mCallbacks.add(listener);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        mOnScrollChangedListener = listener;
    }

    @Override
    public int computeVerticalScrollRange()
    {
        return super.computeVerticalScrollRange();
    }

    /**
     * ScrollView uses this delta when a focused or requested child rectangle should be brought
     * into view. Returning 0 keeps the scroll position unchanged in those cases.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect)
    {
        // Don't scroll the content
        return 0;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);
        for (Callbacks c : mCallbacks)
        {
            // Callbacks receive only the change. For example, moving from y=120 to y=150 reports
            // deltaY 30, and scrolling back up gives a negative value.
            c.onScrollChanged(x - oldx, y - oldy);
        }
        if (mOnScrollChangedListener != null)
        {
            mOnScrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
