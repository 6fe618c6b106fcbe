/*
 * Setting row whose toggle control comes from the checkbox layout; everything besides that layout
 * is inherited from ShineSettingToggleView.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.obladex.prometheus.R;

public class ShineSettingCheckbox extends ShineSettingToggleView {

    public ShineSettingCheckbox(Context context) {
        super(context);
    }

    public ShineSettingCheckbox(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ShineSettingCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the SettingToggle attributes, inflates the checkbox layout into this view, then lets
     * the parent's setupViews read them; recycling waits until setupViews is done.
     */
    @Override
    public void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingToggle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_checkbox_layout, this, true);

        setupViews(a);
        a.recycle();
    }
}
