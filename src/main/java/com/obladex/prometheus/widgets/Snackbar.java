/*
 * Shows a short message bar, with an optional action label, at the bottom of an activity's content
 * view and removes it again. show(activity) adds the view to android.R.id.content with bottom
 * gravity, hooks the scroll listener into the attached list's tree observer, tells the event
 * listener and posts dismissRunnable on a main-thread handler for the chosen duration. dismiss()
 * undoes each of these steps: it cancels the pending runnable, unhooks the scroll listener,
 * detaches the view and tells the listener. isShowing keeps each path from running twice, and
 * attachToAbsListView must be called before show to take effect.
 */
package com.obladex.prometheus.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.userevent.EventListener;

/**
 * A one-line message with an optional action, shown at the bottom of an activity's content and
 * taken away after its duration, on dismiss(), or when the attached list scrolls. Built with
 * with(context) and the chained setters, then shown with show(activity). The event listener gets
 * the duration in milliseconds when it shows and when it is dismissed.
 */
public class Snackbar extends SnackbarLayout {

    /**
     * Durations are in milliseconds; show() posts the dismiss after this many, and the listener
     * gets the value cast to int.
     */
    public enum SnackbarDuration {
        LENGTH_SHORT(2000),
        LENGTH_LONG(3500);

        private final long duration;

        SnackbarDuration(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }
    }

    private static final int BACKGROUND_COLOR = 0xff323232;
    private static final int PADDING_DP = 16;

    private TextView messageTv;
    private TextView actionTv;
    private SnackbarDuration duration = SnackbarDuration.LENGTH_LONG;
    private EventListener eventListener;
    private boolean isShowing = false;
    private AbsListView attachedListView;
    /**
     * Any scroll change reported through the list's view tree observer dismisses the bar; show()
     * registers it and dismiss() removes it.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            dismiss();
        }
    };
    /**
     * The handler is bound to the main looper, so the timed dismiss runs on the UI thread, where
     * the view can be removed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(Context context) {
        super(context);
        int padding = dpToPx(PADDING_DP);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(BACKGROUND_COLOR);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        messageTv = new TextView(context);
        messageTv.setTextColor(Color.WHITE);
        messageTv.setMaxLines(2);
        // A zero width with weight 1 lets the message take all the space the action leaves, which
        // keeps the action at the end of the row.
        addView(messageTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        actionTv = new TextView(context);
        actionTv.setTextColor(Color.WHITE);
        actionTv.setPadding(padding, 0, 0, 0);
        // The action stays hidden until actionLabel() gives it text.
        actionTv.setVisibility(GONE);
        addView(actionTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(String text) {
        messageTv.setText(text);
        return this;
    }

    public Snackbar actionLabel(String label) {
        actionTv.setText(label);
        actionTv.setVisibility(VISIBLE);
        return this;
    }

    public Snackbar actionColor(int color) {
        actionTv.setTextColor(color);
        return this;
    }

    public Snackbar duration(SnackbarDuration duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar eventListener(EventListener listener) {
        this.eventListener = listener;
        return this;
    }

    /**
     * Scrolling the list takes the snackbar away. The list keeps its own scroll listener.
     */
    public Snackbar attachToAbsListView(AbsListView listView) {
        attachedListView = listView;
        return this;
    }

    /**
     * The action label, which callers give their own click handling.
     */
    public TextView getUndoTextView() {
        return actionTv;
    }

    public void show(Activity activity) {
        // A second show while the bar is visible is ignored and does not restart the timer.
        if (isShowing) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // FrameLayout params with bottom gravity place the bar full width along the lower edge of
        // the content view.
        root.addView(this, params);
        isShowing = true;
        if (attachedListView != null) {
            attachedListView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
        if (eventListener != null) {
            eventListener.onShow((int) duration.getDuration());
        }
        // For example, LENGTH_LONG posts the dismiss 3500 ms from now.
        handler.postDelayed(dismissRunnable, duration.getDuration());
    }

    /**
     * Does nothing when it is not showing.
     */
    public void dismiss() {
        // The callback is removed before the isShowing check, so a pending timer never outlives a
        // dismissal, even a repeated one.
        handler.removeCallbacks(dismissRunnable);
        if (!isShowing) {
            return;
        }
        isShowing = false;
        // The isAlive check guards the removal, because a ViewTreeObserver that is no longer alive
        // throws when a listener is removed from it.
        if (attachedListView != null && attachedListView.getViewTreeObserver().isAlive()) {
            attachedListView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        // This check keeps a bar that was already taken out of its parent from being removed
        // again.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (eventListener != null) {
            eventListener.onDismiss((int) duration.getDuration());
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
