/*
 * Builds a vertical list of titled radio rows from an array of titles, where exactly one row is
 * checked at a time. Each row stores its index as an Integer tag, and a tap passes that index to
 * setSelectedIndex with notification on. setSelectedIndex checks only that button and may report
 * the new index, the old index and the tag to the listener.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用方法： 1. setOnChangedValueListener(OnChangedValueListener listener);
 * 设置事件监听器 2. 调用initWithTitles(String[] titles) 初始化控件 3. setSelectedIndex(int
 * selectedIndex, boolean callback) 设置选择状态
 */
public class ShineSettingVerticalRadioGroup extends LinearLayout {
    protected List<RadioButton> radioBtns = new ArrayList<>();
    protected List<TextView> radioTvs = new ArrayList<>();
    protected LinearLayout layoutHolder;
    /**
     * Starts at 0 before any selection; deselectAll sets it to -1, which the next notification
     * reports as the old value.
     */
    int selectedIndex;
    private OnChangedValueListener listener;
    private OnClickListener onClickOnRadioBtnListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Object originObj = v.getTag();

            if (null != originObj && originObj instanceof Integer) {
                int index = (Integer) originObj;
                setSelectedIndex(index, true);
            }
        }
    };
    private int tag = 0;

    public ShineSettingVerticalRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupLayout(context);
    }

    public ShineSettingVerticalRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupLayout(context);
    }

    public ShineSettingVerticalRadioGroup(Context context) {
        super(context);
        this.setupLayout(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * An out-of-range index falls back to 0. With no rows the loop does nothing, yet the listener
     * still receives 0 and the field becomes 0.
     */
    public void setSelectedIndex(int selectedIndex, boolean callback) {
        int count = this.radioBtns.size();

        if (selectedIndex < 0 || selectedIndex >= count) {
            selectedIndex = 0;
        }

        for (int i = 0; i < count; i++) {
            RadioButton rb = this.radioBtns.get(i);
            rb.setChecked(i == selectedIndex);
        }

        // When callback is false the selection changes silently, which suits restoring saved state
        // without firing change handling.
        if (null != this.listener && callback) {
            this.listener.onChangedValue(selectedIndex, this.selectedIndex, this.tag);
        }

        this.selectedIndex = selectedIndex;
    }

    /**
     * Does not notify the listener.
     */
    public void deselectAll() {
        int count = this.radioBtns.size();
        for (int i = 0; i < count; i++) {
            RadioButton rb = this.radioBtns.get(i);
            rb.setChecked(false);
        }
        this.selectedIndex = -1;

    }

    public void setOnChangedValueListener(OnChangedValueListener listener) {
        this.listener = listener;
    }

    /**
     * Dividers go after every row but the last: with three titles, rows 0 and 1 get a line below
     * them and row 2 does not. A null or empty array throws after the old rows have already been
     * removed.
     */
    public void initWithTitles(String[] titles) {
        this.clear();

        int count = (null != titles ? titles.length : 0);
        if (0 == count) {
            throw new IllegalArgumentException("Can't initialize vertical radio with titles.length = 0");
        }

        Resources res = getResources();
        float height = res.getDimension(R.dimen.card_component_medium_height);

        for (int i = 0; i < count - 1; i++) {
            this.addRadioElementWithTitle(height, titles[i], true, i);
        }

        this.addRadioElementWithTitle(height, titles[count - 1], false, count - 1);
    }

    /**
     * Both lists are cleared together so that row indices stay aligned with the tags of newly
     * added rows.
     */
    private void clear() {
        this.radioTvs.clear();
        this.radioBtns.clear();

        this.layoutHolder.removeAllViews();
    }

    private void addRadioElementWithTitle(float height, String title, boolean isShowBorder, int index) {
        Context context = this.getContext();

        RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.setting_radio_button_layout, null);
        TextView tv = (TextView) layout.findViewById(R.id.setting_radio_button_tv);
        RadioButton rb = (RadioButton) layout.findViewById(R.id.setting_radio_button);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) height);
        tv.setText(title);

        this.radioTvs.add(tv);
        this.radioBtns.add(rb);
        layout.setLayoutParams(params);
        // Boxed to an Integer through View.setTag(Object), which is what the click listener checks
        // with instanceof.
        layout.setTag(index);
        layout.setOnClickListener(this.onClickOnRadioBtnListener);

        this.layoutHolder.addView(layout);
        if (isShowBorder) {
            this.addBottomBorder();
        }
    }

    private void addBottomBorder() {
        Context context = this.getContext();
        View view = PrometheusUtils.getHorizontalLineView(context);
        layoutHolder.addView(view);
    }

    private void setupLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_vertical_group_layout, this, true);

        this.layoutHolder = (LinearLayout) this.findViewById(R.id.setting_vertical_group_linear_layout);
    }

    /**
     * Changes only the label; an index outside the current rows is ignored.
     */
    public void setTextRadioBtn(String text, int idx) {
        int count = this.radioBtns.size();

        if (idx >= 0 && idx < count) {
            TextView tv = this.radioTvs.get(idx);
            tv.setText(text);
        }
    }

    /**
     * Overloads View.setTag with an int that is only passed to the listener as its third argument.
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

    public interface OnChangedValueListener {
        void onChangedValue(int newValue, int oldvalue, int tag);
    }
}
