package com.obladex.prometheus.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.obladex.prometheus.R;

/**
 * Draws rings that spread from the centre and fade out behind its children while the ripple runs,
 * e.g. during a manual sync.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public RippleBackground(Context context) {
        super(context);
        init();
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(getResources().getColor(R.color.misfitx_red));
    }

    /**
     * Takes a colour resource id, such as R.color.misfitx_red.
     */
    public void setRippleColor(int colorResId) {
        ripplePaint.setColor(getResources().getColor(colorResId));
        invalidate();
    }

    public void startRippleAnimation() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (animator != null) {
            int alpha = ripplePaint.getAlpha();
            float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
            // The rings are spread evenly over one cycle; each grows from nothing to maxRadius and
            // fades out as it grows.
            for (int i = 0; i < RIPPLE_COUNT; i++) {
                float phase = (progress + (float) i / RIPPLE_COUNT) % 1f;
                ripplePaint.setAlpha((int) (alpha * (1f - phase)));
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * phase, ripplePaint);
            }
            ripplePaint.setAlpha(alpha);
        }
        super.dispatchDraw(canvas);
    }
}
