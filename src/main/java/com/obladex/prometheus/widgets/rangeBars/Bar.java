/*
 * Draws the track of a range bar: a gray horizontal line, evenly spaced ticks, a colored tick with
 * a label for the average value, and a label for the suggested value above the line. The
 * constructor fixes the positions and paints, and draw paints everything in one pass.
 * getNearestTickIndex and getNearestTickCoordinate snap a thumb's x to the nearest tick.
 * setTickCount changes the tick spacing while both ends stay where they are.
 */
package com.obladex.prometheus.widgets.rangeBars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.db.chart.Tools;
import com.obladex.prometheus.R;

class Bar
{
    private Paint AvarageTextPaint;
    private Paint AvarageTickPaint;
    private Paint SuggestTextPaint;
    private String mSuggestedText;
    private String mAverageText;
    private Rect mSuggestedTextRect;
    private Rect mAverageTextRect;
    private float  mAvaValueXPosition;
    private float  mSuggestXPosition;
    private float  mThumbRadiusDP;
    private final float mLeftX;
    private final float mRightX;
    private final float mY;
    private final float mTickStartY;
    private final float mTickEndY;
    private final float mTickHeight;
    private float mTickDistance;
    private final Paint mPaint;
    private final Paint mBottonPaint;
    private int   mNumSegments;
    

    Bar(Context context, float leftX, float y, float length, int numSegments,
        float tickHeightDP, float connectingLineWeightDP, int averageTickColor, float avgValueXPosition, float suggestXPosition, float roundRectSideLength)
    {
        mAverageText  = context.getString(R.string.range_bar_average);
        mSuggestedText  = context.getString(R.string.range_bar_suggested);
        mLeftX = leftX;
        mRightX = mLeftX + length;
        mY = y;
        // numSegments counts ticks, so there is one segment fewer: 5 ticks over a length of 400
        // give mNumSegments 4 and mTickDistance 100.
        mNumSegments = numSegments - 1;
        mTickDistance = length / mNumSegments;
        // Only the tick height is converted from dp to pixels; the text sizes and the average tick
        // stroke below are raw pixel values.
        mTickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tickHeightDP,
                context.getResources().getDisplayMetrics());
        // Ticks are centered on the line, half above mY and half below.
        mTickStartY = mY - (mTickHeight / 2);
        mTickEndY = mY + (mTickHeight / 2);
        mAvaValueXPosition = avgValueXPosition;
        mSuggestXPosition = suggestXPosition;
        mThumbRadiusDP = roundRectSideLength;
        mPaint = new Paint();
        mPaint.setColor(0);
        mPaint.setStrokeWidth(connectingLineWeightDP);
        mPaint.setAntiAlias(true);
        mBottonPaint = new Paint();
        mBottonPaint.setColor(Color.GRAY);
        mBottonPaint.setStrokeWidth(connectingLineWeightDP);
        mBottonPaint.setAntiAlias(true);

        AvarageTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        AvarageTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        AvarageTextPaint.setColor(Color.GRAY);
        AvarageTextPaint.setAlpha(100);
        AvarageTextPaint.setTextSize(40f);
        mAverageTextRect = new Rect();
        // The label bounds are measured once here, and draw uses them to center each label on its
        // x position.
        AvarageTextPaint.getTextBounds(mAverageText, 0, mAverageText.length(), mAverageTextRect);

        SuggestTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        SuggestTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        SuggestTextPaint.setColor(Color.GRAY);
        SuggestTextPaint.setAlpha(255);
        SuggestTextPaint.setTextSize(50f);
        mSuggestedTextRect = new Rect();
        SuggestTextPaint.getTextBounds(mSuggestedText, 0, mSuggestedText.length(), mSuggestedTextRect);

        AvarageTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        AvarageTickPaint.setColor(averageTickColor);
        AvarageTickPaint.setStrokeWidth(8);
        AvarageTickPaint.setAntiAlias(true);


    }

    private void drawTicks(Canvas canvas)
    {
        // This loop stops one short of the right end: with left x 0 and distance 100, ticks fall
        // at 0, 100, 200 and 300.
        for (int i = 0; i < mNumSegments; i++)
        {
            final float x = mLeftX + (i * mTickDistance);
            canvas.drawLine(x, mTickStartY, x, mTickEndY, mPaint);
        }
        // The right-end tick is drawn from mRightX itself, so the last tick lands exactly on the
        // end at 400 in the example above.
        canvas.drawLine(mRightX, mTickStartY, mRightX, mTickEndY, mPaint);
        //draw average value tick
        canvas.drawLine(mAvaValueXPosition, mY + 10, mAvaValueXPosition, mY + mTickHeight +10, AvarageTickPaint);
    }

    /**
     * Draws the base line, then the ticks, then the labels. The average label is centered on its
     * tick using the measured width, and subtracting the bounds' top, which is negative above the
     * baseline, lowers the baseline by the text height. That puts the label one tick height plus 7
     * dp below the line. The suggested label's baseline sits one tick height above the line.
     */
    void draw(Canvas canvas)
    {
        canvas.drawLine(mLeftX, mY, mRightX, mY, mBottonPaint);
        drawTicks(canvas);
        //draw average text
        canvas.drawText(mAverageText, mAvaValueXPosition - mAverageTextRect.right/2, mY + mTickHeight - mAverageTextRect.top + Tools.fromDpToPx(7), AvarageTextPaint);

        //draw suggest text
        canvas.drawText(mSuggestedText, mSuggestXPosition - mSuggestedTextRect.right/2, mY - mTickHeight, SuggestTextPaint);
    }

    float getLeftX()
    {
        return mLeftX;
    }

    float getNearestTickCoordinate(Thumb thumb)
    {
        int i = getNearestTickIndex(thumb);
        // Turns the nearest tick index back into an x position, so a thumb can be snapped onto a
        // tick.
        return mLeftX + (i * mTickDistance);
    }

    int getNearestTickIndex(Thumb thumb)
    {
        final float thumbX = thumb.getX();
        // Adding half a tick distance before truncating rounds to the nearest tick: with left x 0
        // and distance 100, x 160 gives (160 + 50) / 100 = 2.1, so index 2, and x 149 gives 1.99,
        // so index 1.
        return (int) (((thumbX - mLeftX) + (mTickDistance / 2)) / mTickDistance);
    }

    float getRightX()
    {
        return mRightX;
    }

    void setTickCount(int numSegments)
    {
    	// The length comes from the fixed ends, so a new count only respaces the ticks between the
    	// same two ends.
    	final float length = mRightX - mLeftX;
        mNumSegments = numSegments - 1;
        mTickDistance = length / mNumSegments;
    }
}
