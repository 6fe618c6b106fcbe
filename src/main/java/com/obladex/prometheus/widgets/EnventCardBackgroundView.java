/*
 * Paints a deep red triangle over the top-left of the view, sized from the width and height
 * recorded in onSizeChanged.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;

public class EnventCardBackgroundView extends View {

    private int width;
    private int height;

    public EnventCardBackgroundView(Context context) {
        super(context);
    }

    public EnventCardBackgroundView(Context context, AttributeSet ats) {
        super(context, ats);
    }

    public EnventCardBackgroundView(Context context, AttributeSet ats, int defStyleAttr) {
        super(context, ats, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        // The triangle runs from the top-left corner to the top-right corner and down the left
        // edge to 130 px above the bottom. Example: a 400×300 view gives vertices (0,0), (400,0)
        // and (0,170).
        path.lineTo(0, height - 130);
        path.lineTo(0, 0);
        path.close();
        Paint paint = new Paint();
        paint.setColor(this.getResources().getColor(R.color.event_card_deep_red));
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // onDraw reads these values, so both stay 0 and nothing visible is drawn before the first
        // layout.
        width = w;
        height = h;
    }
}
