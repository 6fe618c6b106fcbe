/*
 * Turns single taps on RecyclerView rows into item-click callbacks. Each intercepted touch event
 * is fed to a GestureDetector, and when the detector reports a completed tap over a child, the
 * listener gets that child and its position.
 */
package com.obladex.prometheus.story.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener mListener;
    GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            // Returning true makes the detector report a finished single tap on the up event,
            // while scrolls and long presses give false.
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });
    }

    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only when a child lies under the touch and a listener is set, so a
        // gesture that starts over empty space never shows it the down event and yields no tap.
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            mListener.onItemClick(childView, view.getChildPosition(childView));
            // Returning true tells RecyclerView to intercept this event.
            return true;
        }
        return false;
    }

    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

}
