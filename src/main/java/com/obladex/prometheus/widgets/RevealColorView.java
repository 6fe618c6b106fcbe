package com.obladex.prometheus.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills itself with a colour by a circle growing from a point (reveal), or gives the colour back
 * by a circle shrinking into a point (hide). Once an animation ends the view keeps the new colour
 * as its background.
 */
public class RevealColorView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int backgroundColor = Color.TRANSPARENT;
    private float centerX;
    private float centerY;
    private float radius;
    private boolean drawCircle = false;
    private ValueAnimator animator;

    public RevealColorView(Context context) {
        super(context);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Grows a circle of color from (x, y), starting at startRadius, until it covers the view.
     */
    public void reveal(int x, int y, final int color, int startRadius, long duration, final Animator.AnimatorListener listener) {
        circlePaint.setColor(color);
        animate(x, y, startRadius, getCoverRadius(x, y), duration, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setBackgroundColor(color);
            }
        }, listener);
    }

    /**
     * The colour shown now shrinks as a circle into (x, y) down to endRadius, uncovering color.
     */
    public void hide(int x, int y, int color, int endRadius, long duration, final Animator.AnimatorListener listener) {
        circlePaint.setColor(backgroundColor);
        setBackgroundColor(color);
        animate(x, y, getCoverRadius(x, y), endRadius, duration, null, listener);
    }

    private void animate(int x, int y, float fromRadius, float toRadius, long duration,
                         final Animator.AnimatorListener endAction, Animator.AnimatorListener listener) {
        if (animator != null) {
            animator.cancel();
        }
        centerX = x;
        centerY = y;
        radius = fromRadius;
        drawCircle = true;
        animator = ValueAnimator.ofFloat(fromRadius, toRadius);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation leaves the circle to the one that replaced it.
                if (canceled) {
                    return;
                }
                drawCircle = false;
                if (endAction != null) {
                    endAction.onAnimationEnd(animation);
                }
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Distance from (x, y) to the farthest corner, so a circle of that radius covers the view.
     */
    private float getCoverRadius(int x, int y) {
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawCircle) {
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
        }
    }
}
