/*
 * Same as the checkbox row except that its toggle comes from the switch layout; setup is inherited
 * from ShineSettingToggleView.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.obladex.prometheus.R;

public class ShineSettingSwitch extends ShineSettingToggleView {
    public ShineSettingSwitch(Context context) {
        super(context);
    }

    public ShineSettingSwitch(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ShineSettingSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The layout is attached to this view before setupViews receives the SettingToggle attributes,
     * and the TypedArray is recycled once setupViews returns.
     */
    @Override
    public void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingToggle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_switch_layout, this, true);

        setupViews(a);
        a.recycle();
    }
}
