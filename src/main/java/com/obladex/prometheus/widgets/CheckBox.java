package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * CheckBox that can be made deaf to touches, so that a tap falls through to the row that holds
 * it and only setChecked changes it.
 */
public class CheckBox extends android.widget.CheckBox {

    private boolean touchable = true;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        setClickable(touchable);
        setFocusable(touchable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchable && super.onTouchEvent(event);
    }
}
