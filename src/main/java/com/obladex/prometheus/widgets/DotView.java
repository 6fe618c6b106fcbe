/*
 * Draws a single filled circle; its colour and radius come from styled attributes or from the
 * setters, and a change through either setter redraws the view.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;

public class DotView extends View {

    private int filledColor;
    private int radius;
    private Paint dotPaint;

    /**
     * Without attributes, filledColor and radius stay 0 until the setters are called.
     */
    public DotView(Context context) {
        super(context, null);
        setupPaint();
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EvlariaDot);
        filledColor = a.getColor(R.styleable.EvlariaDot_dotFilledColor, context.getResources().getColor(R.color.white));
        radius = a.getColor(R.styleable.EvlariaDot_dotRadius, 10);
        a.recycle();
        setupPaint();
    }

    private void setupPaint() {
        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public Paint getDotPaint() {
        return dotPaint;
    }

    public int getFilledColor() {
        return filledColor;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dotPaint.setColor(filledColor);
        // The circle is centred at (radius, radius), so it sits in the top-left corner. Example: a
        // radius of 10 gives a centre at (10, 10), which needs a 20 px square to show whole.
        canvas.drawCircle(radius, radius, radius, dotPaint);
    }

    /**
     * A replacement paint is recoloured with filledColor on every draw, so only its other settings
     * take effect.
     */
    public void setDotPaint(Paint mDotPaint) {
        dotPaint = mDotPaint;
    }

    public void setFilledColor(int filledColor) {
        this.filledColor = filledColor;
        invalidate();
    }

    public void setRadius(int r) {
        radius = r;
        invalidate();
    }
}
