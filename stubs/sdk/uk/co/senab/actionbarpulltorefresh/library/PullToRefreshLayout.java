// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A pull down on a pullable child that is scrolled to its top starts a refresh, shown by a
 * progress bar along the top edge.
 */
public class PullToRefreshLayout extends FrameLayout {

    /** Part of the layout's height a pull must cover to start a refresh. */
    private static final float REFRESH_DISTANCE = 0.3f;

    private final List<View> pullableViews = new ArrayList<View>();
    private OnRefreshListener listener;
    private ProgressBar header;
    private boolean refreshing;

    private final int touchSlop;
    private View pulledView;
    private float downY;
    private boolean pulling;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(boolean allChildrenArePullable, OnRefreshListener listener) {
        this.listener = listener;
        pullableViews.clear();
        if (allChildrenArePullable) {
            for (int i = 0; i < getChildCount(); i++) {
                // as the library's view delegates: lists, scroll views and web views
                if (getChildAt(i) instanceof AbsListView || getChildAt(i) instanceof ScrollView || getChildAt(i) instanceof WebView) {
                    pullableViews.add(getChildAt(i));
                }
            }
        }
        if (header == null) {
            header = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            header.setIndeterminate(true);
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        header.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the progress bar. The listener is told only of refreshes a pull starts.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (header != null) {
            header.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private View pullableViewAt(float x, float y) {
        for (View view : pullableViews) {
            if (view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight()
                    && y >= view.getTop() && y < view.getBottom()) {
                return view;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener == null || refreshing || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulledView = pullableViewAt(event.getX(), event.getY());
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a view at its top can be pulled; otherwise the move scrolls it.
                if (pulledView != null && event.getY() - downY > touchSlop && !pulledView.canScrollVertically(-1)) {
                    pulling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulledView = null;
                pulling = false;
                break;
        }
        return pulling;
    }

    /**
     * Follows a pull the layout took from its child, or one on a pullable view that no child took.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || refreshing || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulledView = pullableViewAt(event.getX(), event.getY());
                downY = event.getY();
                pulling = false;
                return pulledView != null || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (pulledView != null && event.getY() - downY > touchSlop && !pulledView.canScrollVertically(-1)) {
                    pulling = true;
                }
                return pulledView != null;
            case MotionEvent.ACTION_UP:
                View view = pulledView;
                boolean pulled = pulling && event.getY() - downY >= getHeight() * REFRESH_DISTANCE;
                pulledView = null;
                pulling = false;
                if (pulled) {
                    setRefreshing(true);
                    listener.onRefreshStarted(view);
                }
                return view != null;
            case MotionEvent.ACTION_CANCEL:
                pulledView = null;
                pulling = false;
                return true;
            default:
                return pulledView != null;
        }
    }
}
