/*
 * Draws one horizontal line at a fixed y from the bar's left end to the left thumb's x, using a
 * color and stroke width fixed at construction.
 */
package com.obladex.prometheus.widgets.rangeBars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class ConnectingLine
{
    private final float mConnectingLineWeight;
    private final float mY;
    private final Paint mPaint;

    ConnectingLine(Context context, float y, float connectingLineWeightDP, int color)
    {
        // The weight is given in dp and converted to pixels with the display density before it
        // becomes the stroke width.
        mConnectingLineWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, connectingLineWeightDP,
                context.getResources().getDisplayMetrics());

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(mConnectingLineWeight);
        mPaint.setAntiAlias(true);

        mY = y;
    }
    

    void draw(Canvas canvas, float barLeftX, Thumb leftThumb)
    {
        final float lineLeftX = barLeftX;
        final float lineRightX = leftThumb.getX();
        canvas.drawLine(lineLeftX, mY, lineRightX, mY, mPaint);
    }
}
