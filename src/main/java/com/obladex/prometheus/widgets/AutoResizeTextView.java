/*
 * Shrinks a TextView's text to fit its box at layout time. Text changes, size changes and
 * setTextSize only set mNeedsResize. The next onLayout then calls resizeText, which starts from
 * mTextSize and steps down one pixel at a time until fits accepts the size or the floor is
 * reached. fits needs three things: every word fits on one line, the wrapped height fits, and the
 * line count stays within maxLines.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits inside the view. The size set on it is the largest
 * it shows; after each fit the resize listener gets the size before and after the fit, which may
 * be equal.
 */
public class AutoResizeTextView extends TextView {

    public interface OnTextResizeListener {
        public void onTextResize(TextView textView, float oldSize, float newSize);
    }

    private static final float MIN_TEXT_SIZE_SP = 8;

    private OnTextResizeListener mTextResizeListener;
    private boolean mNeedsResize;
    /**
     * The largest size, in pixels. Each fit restarts from here, so text that gets shorter can grow
     * back.
     */
    private float mTextSize;
    /**
     * The 8sp floor in pixels. The loop stops here even if the text still does not fit.
     */
    private float mMinTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    public void setOnResizeListener(OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Only flags the need; the fit runs on the next layout, when the width and height are
        // known.
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        mTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            // The limits leave out compound padding, which covers padding plus any compound
            // drawables.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // With no text or no room, the flag stays set, so a later layout tries again.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        float oldSize = getTextSize();
        TextPaint paint = new TextPaint(getPaint());
        float size = mTextSize;
        // For example, from 40px with text that first fits at 36px, it tests 40, 39, 38 and 37,
        // then stops at 36. If mTextSize is already at or below the floor, it is kept untested.
        while (size > mMinTextSize && !fits(text, paint, size, width, height)) {
            size = Math.max(size - 1, mMinTextSize);
        }
        mNeedsResize = false;
        if (size != oldSize) {
            // super keeps mTextSize as the largest size asked for
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (mTextResizeListener != null) {
            // Called after every fit, even when the size did not change.
            mTextResizeListener.onTextResize(this, oldSize, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // Words are never broken, so the widest word must fit on a line of its own.
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // getMaxLines is -1 when no line limit is set.
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
