package com.obladex.prometheus.widgets.EventCircleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round icon button of the story cards: a circle in the button colour (the pressed colour while
 * pressed) with the image on it. With full fill the image covers the whole circle and is cut to
 * it, as for an avatar; with the image offset the icon sits inset inside the circle; with neither
 * the image is drawn over the view as it is. A shadow colour puts a soft shadow under the circle,
 * which then shrinks to leave it room.
 */
public class EventCircleView extends ImageView {

    /**
     * Inset of an offset icon, as a part of the circle's radius.
     */
    private static final float IMAGE_OFFSET_RATIO = 0.45f;
    private static final float SHADOW_RADIUS_DP = 2;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private int buttonColor = Color.TRANSPARENT;
    private int buttonColorPressed = Color.TRANSPARENT;
    private boolean fullFill = false;
    private boolean isSetImageOffset = false;
    private int shadowColor = Color.TRANSPARENT;

    public EventCircleView(Context context) {
        super(context);
    }

    public EventCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        invalidate();
    }

    public void setButtonColorPressed(int color) {
        buttonColorPressed = color;
        invalidate();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        invalidate();
    }

    public void setFullFill(boolean fullFill) {
        this.fullFill = fullFill;
        invalidate();
    }

    public void setIsSetImageOffset(boolean isSetImageOffset) {
        this.isSetImageOffset = isSetImageOffset;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(cx, cy);

        circlePaint.setColor(isPressed() ? buttonColorPressed : buttonColor);
        if (shadowColor != Color.TRANSPARENT) {
            float shadowRadius = SHADOW_RADIUS_DP * getResources().getDisplayMetrics().density;
            radius -= 2 * shadowRadius;
            circlePaint.setShadowLayer(shadowRadius, 0, shadowRadius, shadowColor);
        } else {
            circlePaint.clearShadowLayer();
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);

        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // ImageView keeps its own bounds on the drawable; they are put back after drawing here.
        Rect bounds = drawable.copyBounds();
        if (fullFill) {
            canvas.save();
            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            drawable.setBounds((int) (cx - radius), (int) (cy - radius), (int) (cx + radius), (int) (cy + radius));
            drawable.draw(canvas);
            canvas.restore();
            drawable.setBounds(bounds);
        } else if (isSetImageOffset) {
            int inset = (int) (radius * IMAGE_OFFSET_RATIO);
            drawable.setBounds((int) (cx - radius) + inset, (int) (cy - radius) + inset,
                    (int) (cx + radius) - inset, (int) (cy + radius) - inset);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        } else {
            super.onDraw(canvas);
        }
    }
}
