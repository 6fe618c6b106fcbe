/*
 * Settings row showing a title and a summary line, both taken from the SettingItem attributes when
 * the view is inflated from XML. Every constructor runs init, which inflates the item layout into
 * this RelativeLayout and then fills the two text views.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ShineSettingItem extends RelativeLayout {
    /**
     * Protected so subclasses can change the title and summary after construction.
     */
    protected TextView titleTv;
    protected TextView summaryTv;

    public ShineSettingItem(Context context) {
        super(context);
        init(context, null);
    }

    public ShineSettingItem(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public ShineSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Title and summary come from the SettingItem attributes. The item layout must declare
     * the setting_toggle ids looked up here.
     */
    private void setupViews(TypedArray a) {
        titleTv = (TextView) findViewById(R.id.setting_toggle_title_tv);
        summaryTv = (TextView) findViewById(R.id.setting_toggle_summary_tv);

        // title and description attributes
        String title = a.getString(R.styleable.SettingItem_itemTitle);
        String description = a.getString(R.styleable.SettingItem_itemDescription);

        titleTv.setText(title);
        summaryTv.setText(description);
    }

    /**
     * The layout must be attached before setupViews runs, because its lookups search this view's
     * children; the TypedArray is recycled after setupViews has read it.
     */
    public void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_item_layout, this, true);
        setupViews(a);
        a.recycle();
    }
}
