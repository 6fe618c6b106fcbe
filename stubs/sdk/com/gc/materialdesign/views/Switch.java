// Stand-in for MaterialDesignLibrary's Switch.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A track with a ball that a tap moves from off to on and back.
 */
public class Switch extends View {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    /**
     * The colours are fixed, and the constructor reads nothing from attrs, so the switch always
     * starts off; the library's Switch takes its colour and starting state from its
     * backgroundColor and check layout attributes.
     */
    private static final int ON_COLOR = 0xFF1E88E5;
    private static final int OFF_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private OnCheckListener onCheckListener;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked);
                if (onCheckListener != null) {
                    onCheckListener.onCheck(checked);
                }
            }
        });
    }

    public void setOncheckListener(OnCheckListener listener) {
        onCheckListener = listener;
    }

    /**
     * Sets the state without telling the listener, which hears only of taps.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(height, width) / 2;
        float centreY = getPaddingTop() + height / 2;
        float left = getPaddingLeft() + radius;
        float right = getPaddingLeft() + width - radius;

        int color = checked ? ON_COLOR : OFF_COLOR;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(radius * 0.7f);
        paint.setColor(color);
        paint.setAlpha(128);
        canvas.drawLine(left, centreY, right, centreY, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? color : Color.WHITE);
        canvas.drawCircle(checked ? right : left, centreY, radius, paint);
        if (!checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.1f);
            paint.setColor(OFF_COLOR);
            canvas.drawCircle(left, centreY, radius * 0.95f, paint);
        }
    }
}
