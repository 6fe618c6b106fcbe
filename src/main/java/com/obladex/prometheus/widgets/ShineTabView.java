/*
 * Three-tab bar for yesterday, today and feed, built from an inflated layout of three TextViews
 * that share one click listener. The selected tab is shown only by swapping background selectors,
 * and the yesterday tab starts selected. A click first tells the delegate which tab was chosen,
 * then marks that tab selected and the other two unselected. Until a delegate is set, clicks do
 * nothing at all.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ShineTabView extends LinearLayout{

    public interface TabViewDelegate{
        public void onYesterdayViewSelected();
        public void onTodayViewSelected();
        public void onFeedViewSelected();
    }

    /**
     * Receives tab choices. It is null until setDelegate is called, and while it is null the bar
     * ignores clicks and keeps its current highlight.
     */
    private TabViewDelegate delegate;

    private TextView yesterdayTv;
    private TextView todayTv;
    private TextView feedTv;

    public ShineTabView(Context context) {
        super(context);
        init(context);
    }

    public ShineTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShineTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.shine_tab_view_layout, this, true);
        yesterdayTv = (TextView)findViewById(R.id.shine_tab_view_yesterday);
        yesterdayTv.setOnClickListener(onClickListener);
        // Sets only the initial highlight; no delegate callback is made for it.
        yesterdayTv.setBackgroundResource(R.drawable.shine_tab_view_selected_selector);

        todayTv = (TextView)findViewById(R.id.shine_tab_view_today);
        todayTv.setOnClickListener(onClickListener);
        todayTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);

        feedTv = (TextView)findViewById(R.id.shine_tab_view_feed);
        feedTv.setOnClickListener(onClickListener);
        feedTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // Returning here also skips the background change, so the highlight only moves once a
            // delegate exists.
            if (delegate == null) {
                return;
            }

            int id = view.getId();

            // The delegate is called again even when the clicked tab is already selected, because
            // nothing tracks the current tab.
            if (id == todayTv.getId()) {
                delegate.onTodayViewSelected();
                todayTv.setBackgroundResource(R.drawable.shine_tab_view_selected_selector);
                yesterdayTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
                feedTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
            }
            else if (id == yesterdayTv.getId()) {
                delegate.onYesterdayViewSelected();
                todayTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
                yesterdayTv.setBackgroundResource(R.drawable.shine_tab_view_selected_selector);
                feedTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
            }
            else {
                delegate.onFeedViewSelected();
                todayTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
                yesterdayTv.setBackgroundResource(R.drawable.shine_tab_view_unselected_selector);
                feedTv.setBackgroundResource(R.drawable.shine_tab_view_selected_selector);
            }
        }
    };

    public void setDelegate(TabViewDelegate delegate) {
        this.delegate = delegate;
    }

}
