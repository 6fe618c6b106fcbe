/*
 * Builds a settings row by inflating a card layout into itself, setting its title once from the
 * pickupTitle XML attribute and leaving the content text to be set later through setContent. Both
 * constructors go through init, which must inflate the layout before it looks up the child views.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class SettingPickupWidget extends RelativeLayout {


    private RelativeLayout rootview;
    private TextView pickTitleTextView;
    private TextView pickContentTextView;


    public SettingPickupWidget(Context context) {
        super(context);
        init(context, null);
    }

    public SettingPickupWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PickupWidget);

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated views to this widget makes them its children, so the findViewById
        // calls below can find them; lookups made before this line would return null.
        mInflater.inflate(R.layout.widget_pickup_card, this, true);

        // The title is shown; the content attribute is read but not used
        String title = a.getString(R.styleable.PickupWidget_pickupTitle);
        a.getString(R.styleable.PickupWidget_pickupContent);

        rootview = (RelativeLayout) findViewById(R.id.pick_up_container);
        pickTitleTextView = (TextView) findViewById(R.id.pickup_title_tv);
        pickContentTextView = (TextView) findViewById(R.id.pickup_content_tv);
        pickTitleTextView.setText(title);
        // Recycled only after the last attribute read, because the TypedArray must not be used
        // once it is returned.
        a.recycle();

    }


    /**
     * Replaces whatever text the layout gives the content view; this works only after init has
     * stored pickContentTextView, which both constructors guarantee.
     */
    public void setContent(String content) {
        pickContentTextView.setText(content);
    }
}
