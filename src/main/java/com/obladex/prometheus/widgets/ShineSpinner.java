/*
 * Spinner subclass that forwards every constructor, including the mode variants, to the platform
 * Spinner and adds no behaviour of its own.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ShineSpinner extends Spinner{

    public ShineSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public ShineSpinner(Context context) {
        super(context);
    }

    public ShineSpinner(Context context, int mode) {
        super(context, mode);
    }

    public ShineSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShineSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overridden with no extra behaviour, so the click still opens the dropdown or dialog through
     * Spinner's own handling.
     */
    @Override
    public boolean performClick() {

        return super.performClick();
    }

}
