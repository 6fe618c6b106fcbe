package com.obladex.prometheus.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (type 0) or closes (type 1) a view by animating its height between 0 and the height its
 * content needs. A closed view ends GONE; an opened one gets its wrap-content height back.
 */
public class ExpandCollapseAnimation extends Animation {

    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    private final View mAnimatedView;
    private final int mEndHeight;
    private final int mType;
    private final ViewGroup.LayoutParams mLayoutParams;

    public ExpandCollapseAnimation(View view, int type) {
        mAnimatedView = view;
        mType = type;
        mLayoutParams = view.getLayoutParams();
        if (type == EXPAND) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0,
                    View.MeasureSpec.AT_MOST);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mEndHeight = view.getMeasuredHeight();
            mLayoutParams.height = 0;
            view.setVisibility(View.VISIBLE);
        } else {
            mEndHeight = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (mType == EXPAND) {
                mLayoutParams.height = (int) (mEndHeight * interpolatedTime);
            } else {
                mLayoutParams.height = mEndHeight - (int) (mEndHeight * interpolatedTime);
            }
        } else {
            if (mType == EXPAND) {
                mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                mAnimatedView.setVisibility(View.GONE);
                mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        mAnimatedView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
