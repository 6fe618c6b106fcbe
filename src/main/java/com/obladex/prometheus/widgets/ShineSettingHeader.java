/*
 * Section header for settings screens. It inflates a layout with a title and a help icon, fills
 * them from the SettingHeader attributes, and exposes setters for the text, colour, capitalisation
 * and the icon's click listener.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ShineSettingHeader extends LinearLayout {

    private TextView headerTv;
    private ImageView help;

    /**
     * With no AttributeSet the attributes take their defaults, so the help icon starts hidden.
     */
    public ShineSettingHeader(Context context) {
        super(context);
        init(context, null);
    }

    public ShineSettingHeader(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public ShineSettingHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingHeader);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_header_layout, this, true);

        headerTv = (TextView) findViewById(R.id.setting_header_tv);
        // header text and whether to show the help tutorial icon
        String headerText = a.getString(R.styleable.SettingHeader_headerText);
        // The help icon is hidden by default. The header text colour attribute is not read here.
        Boolean tip = a.getBoolean(R.styleable.SettingHeader_showHelpIcon, false);
        help = (ImageView) findViewById(R.id.help_tutorial_iv);
        // Uses GONE rather than INVISIBLE, so the hidden icon takes no space in the row.
        if (tip) {
            help.setVisibility(VISIBLE);
        } else {
            help.setVisibility(GONE);
        }
        headerTv.setText(headerText);

        a.recycle();
    }

    /**
     * Replaces whatever text colour the inflated layout gives the header.
     */
    public void setColor(int color){
        headerTv.setTextColor(color);
    }

    public void setHeaderText(String headerText) {
        headerTv.setText(headerText);
    }

    /**
     * Clicks reach the listener only while the icon is visible and enabled.
     */
    public void setHelpTutorialClickListener(OnClickListener clickListener) {
        help.setOnClickListener(clickListener);
    }

    /**
     * Disabling leaves the icon's visibility unchanged; it stays shown if showHelpIcon was set.
     */
    public void disableHelpTutorial() {
        help.setEnabled(false);
    }

    public void setTitleAllCaps(boolean allCaps) {
        headerTv.setAllCaps(allCaps);
    }
}
