/*
 * Fills an upward-pointing triangle across the whole view in one colour, red by default.
 * onSizeChanged stores the size that onDraw uses, and setColor stores the colour and invalidates
 * so the view redraws.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {

    private int width;
    private int height;

    private int color = Color.RED;

    public TriangleView(final Context context) {
        super(context);
    }

    public TriangleView(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    public TriangleView(final Context context, final AttributeSet attr, final int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(bgPaint);

        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);


        // Integer halving places the apex. A 100x50 view gives an apex at (50,0) and corners at
        // (0,50) and (100,50), while a width of 101 still puts the apex at x=50.
        Point top = new Point(width / 2, 0); // apex
        Point right = new Point(width, height); // bottom right
        Point left = new Point(0, height); // bottom left

        final Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(top.x, top.y);
        path.lineTo(left.x, left.y);
        path.lineTo(right.x, right.y);
        path.lineTo(top.x, top.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both values stay 0 until the first layout, so any draw before then fills nothing.
        width = w;
        height = h;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
