/*
 * Builds a setting toggle that reuses ShineSettingToggleView's attribute handling but inflates its
 * own switch layout. The overriding init reads the SettingToggle styled attributes, inflates
 * setting_switch_layout into this view and passes the attributes to setupViews.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.obladex.prometheus.R;

public class EvlariaXSwitch extends ShineSettingToggleView
{

    public EvlariaXSwitch(Context context)
    {
        super(context);
    }

    public EvlariaXSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EvlariaXSwitch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingToggle);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.setting_switch_layout, this, true);
        // setupViews has to read the TypedArray before recycle, because a recycled array can no
        // longer be read.
        setupViews(a);
        a.recycle();
    };
}
