/*
 * Sizes the pager to the height of its current page, with a fixed minimum. onMeasure gets the
 * current StoryFragment from the adapter and measures that fragment's measure view with unbounded
 * height. It then passes that height to the parent pager as an exact height. If the height does
 * not exceed the story_list_default_height dimension, the default height is used instead.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.HomeBaseAdapter;
import com.obladex.prometheus.story.StoryFragment;
import com.obladex.prometheus.utils.Log;

// This class gives dynamic height capability to the view
// pager. It will match this view with current selected page's height.
public class StretchViewPager extends LinkedViewPager {
	private final static String TAG = "StretchViewPager";

    private int mode;
    private int width;
    private int height;

    public StretchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchViewPager(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	Log.d(TAG, "onMeasure");
        mode = MeasureSpec.getMode(heightMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.story_list_default_height);
        int currentItem = getCurrentItem();
        Log.d(TAG, "current item " + currentItem);
        // The casts need the adapter to be a HomeBaseAdapter whose items are StoryFragment
        // instances; any other adapter or item type throws ClassCastException.
        StoryFragment item = (StoryFragment)((HomeBaseAdapter)getAdapter()).getItem(currentItem);
        if (item != null) {
            View view = item.getMeasureView();
            if (view != null) {
                // Measuring with UNSPECIFIED height lets the page report its full content height
                // instead of the pager's current bound.
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int measuredHeight = view.getMeasuredHeight();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
                Log.d(TAG, "getMeasure height is " + measuredHeight);
            }
        }
        
        // When no page view was measured, this is the size the parent gave. Example: with a
        // default of 300 px, a 200 px page gives 300 and a 450 px page gives 450.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (measuredHeight > defaultHeight) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY));
        }            
    }
}
