/*
 * Shows an icon next to a text label in a horizontal row that fills its parent's width. Both
 * constructors run init, which inflates the footer layout into this view and keeps the two child
 * views, so setValues can fill them any time after construction.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class EvlariaXStoryFooter extends LinearLayout
{
    private ImageView sourceIcon;
    private TextView sourceTv;

    public EvlariaXStoryFooter(Context context)
    {
        super(context);
        init(context, null);
    }

    public EvlariaXStoryFooter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.misfitx_story_card_footer, this, true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.LEFT);

        sourceIcon = (ImageView) findViewById(R.id.story_card_footer_icon);
        sourceTv = (TextView) findViewById(R.id.story_card_footer_tv);
    }

    /**
     * Sets the icon from a drawable resource id and the label text. Both views are looked up in
     * init, so the inflated layout must contain the two footer ids for this call to work.
     */
    public void setValues(int resid, String source)
    {
        sourceIcon.setImageResource(resid);
        sourceTv.setText(source);
    }
}
