/*
 * Holds one thumb's position, size, press state and paints for RangeBar. The size and the touch
 * radius are fixed in pixels at construction from dp values. Only x changes afterwards, set by
 * RangeBar as the user drags, and press and release only switch which paint draw() uses.
 */
package com.obladex.prometheus.widgets.rangeBars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

/**
 * The rounded square the user drags along the bar. It is drawn centred on (x, y) and can be
 * grabbed within a touch radius of at least 24dp around that point.
 */
class Thumb
{
    private static final float MINIMUM_TARGET_RADIUS_DP = 24;

    private final float mSideLength;
    private final float mTargetRadius;
    private final float mY;
    private float mX;
    private boolean mIsPressed = false;
    private final Paint mPaintNormal;
    private final Paint mPaintPressed;
    private final RectF mRect = new RectF();

    Thumb(Context context, float y, int colorNormal, int colorPressed, float sideLengthDP)
    {
        mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideLengthDP,
                context.getResources().getDisplayMetrics());
        float minimumTargetRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                MINIMUM_TARGET_RADIUS_DP, context.getResources().getDisplayMetrics());
        // With the 20dp side that RangeBar passes, the 24dp minimum wins, so the touch zone
        // reaches 24dp on each side of the centre.
        mTargetRadius = Math.max(minimumTargetRadius, mSideLength);
        mY = y;

        mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintNormal.setColor(colorNormal);
        mPaintPressed = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPressed.setColor(colorPressed);
    }

    float getX()
    {
        return mX;
    }

    void setX(float x)
    {
        mX = x;
    }

    float getSideLength()
    {
        return mSideLength;
    }

    boolean isPressed()
    {
        return mIsPressed;
    }

    void press()
    {
        mIsPressed = true;
    }

    void release()
    {
        mIsPressed = false;
    }

    boolean isInTargetZone(float x, float y)
    {
        // The zone is a square: each axis is tested on its own, so points in the corners also
        // count as hits.
        return Math.abs(x - mX) <= mTargetRadius && Math.abs(y - mY) <= mTargetRadius;
    }

    void draw(Canvas canvas)
    {
        float half = mSideLength / 2;
        mRect.set(mX - half, mY - half, mX + half, mY + half);
        // The corner radius is a quarter of the side, for example 10 px for a 40 px thumb.
        float corner = mSideLength / 4;
        canvas.drawRoundRect(mRect, corner, corner, mIsPressed ? mPaintPressed : mPaintNormal);
    }
}
