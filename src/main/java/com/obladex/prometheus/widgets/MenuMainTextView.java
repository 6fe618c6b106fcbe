/*
 * A menu TextView where setGrayOut switches between the disabled and normal text colors, and
 * selection is shown only through the typeface: bold sans-serif when selected, light sans-serif
 * otherwise.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class MenuMainTextView extends TextView {

    public MenuMainTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrayOut(final boolean isGrayOut) {
        final Resources res = getContext().getResources();
        if (isGrayOut) {
            this.setTextColor(res.getColor(R.color.disable_text_color));
        } else {
            this.setTextColor(res.getColor(R.color.home_normal_text_color));
        }
    }

    @Override
    public void setSelected(final boolean isSelected) {
        if (isSelected) {
            this.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        } else {
            this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
    }
}
