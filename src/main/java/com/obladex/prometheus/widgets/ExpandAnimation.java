/*
 * Slides a view inside a LinearLayout by animating its bottom margin from the current value to a
 * target chosen in the constructor. A current margin of 0 counts as shown, so the margin moves to
 * minus the given height; any other margin moves back to 0. Each frame writes the margin into the
 * view's layout params and asks the parent to lay out again.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimation extends Animation {

    private View targetView;

    private int begin;
    private int end;
    private boolean dismiss = false; // 默认显示View
    private Resources resource = null;
    private LinearLayout.LayoutParams targetViewLp;
    private boolean hideView = true;
    private boolean showView = false;

    public ExpandAnimation(int duration, View targetView, boolean dismiss, float height, Context context) {

        this.setDuration(duration);
        resource = context.getResources();
        this.targetView = targetView;
        this.dismiss = dismiss;

        // Precondition: the parent is a LinearLayout. The params object is kept here and changed
        // in place on every frame.
        targetViewLp = (LinearLayout.LayoutParams) targetView.getLayoutParams();

        begin = targetViewLp.bottomMargin;
        if (begin == 0) {
            end = 0 - Math.round(height);
            targetView.setVisibility(View.VISIBLE); // show view
        } else {
            end = 0;
            // The view is hidden here, but the hideView flag makes the first frame show it again.
            targetView.setVisibility(View.GONE); // dismiss view
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (hideView) {
                targetView.setVisibility(View.VISIBLE);
                hideView = false;
            }
            // Intermediate margins are interpolated in pixels, like begin and end. Example: begin 0,
            // end -100, t 0.5 → -50 px.
            int bottomMargin = begin + (int) ((end - begin) * interpolatedTime);
            targetViewLp.bottomMargin = bottomMargin;
            targetView.getParent().requestLayout();
        } else {
            // showView makes this final step run only once, even if the last frame is applied
            // again. The view is hidden only when dismiss was requested.
            if (!showView) {
                targetViewLp.bottomMargin = end;
                targetView.getParent().requestLayout();
                if (dismiss) {
                    targetView.setVisibility(View.GONE);
                }
                showView = true;
            }
        }
    }
}
