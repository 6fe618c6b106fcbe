/*
 * Builds a vertical list of titled rows, each holding a radio button, where any number of rows can
 * be checked at once. initWithTitles (or setGroupList) rebuilds the rows, keeping the button and
 * text lists in the same order as the rows. Tapping a row sends the Integer index stored in its
 * tag to setSelectedIndex, which flips that one button. getSelectedIndexTitles reads the checked
 * state back as the titles of the checked rows.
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

public class ShineSettingVertialCheckBoxGroup extends LinearLayout {
    /**
     * Index i in radioBtns and in radioTvs belongs to the same row, and getSelectedIndexTitles
     * depends on that pairing.
     */
    protected List<RadioButton> radioBtns = new ArrayList<>();
    protected List<TextView> radioTvs = new ArrayList<>();
    protected LinearLayout layoutHolder;
    private OnClickListener onClickOnRadioBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object originObj = v.getTag();

            // Rows carry their index as an autoboxed Integer tag, so any other tag is ignored.
            if (null != originObj && originObj instanceof Integer) {
                int index = (Integer) originObj;
                setSelectedIndex(index, true);
            }
        }
    };
    /**
     * The same list instance is cleared and refilled on each call to getSelectedIndexTitles, so a
     * list returned earlier changes too.
     */
    private ArrayList<String> selectedList = new ArrayList<>();
    private int tag = 0;

    public ShineSettingVertialCheckBoxGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupLayout(context);
    }

    public ShineSettingVertialCheckBoxGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupLayout(context);
    }

    public ShineSettingVertialCheckBoxGroup(Context context) {
        super(context);
        this.setupLayout(context);
    }

    /**
     * Toggles a single row rather than selecting it exclusively. An out-of-range index falls back
     * to row 0, and with no rows even index 0 fails inside get.
     */
    public void setSelectedIndex(int selectedIndex, boolean callback) {
        int count = this.radioBtns.size();

        if (selectedIndex < 0 || selectedIndex >= count) {
            selectedIndex = 0;
        }
        if(radioBtns.get(selectedIndex).isChecked()){
            radioBtns.get(selectedIndex).setChecked(false);
        }else {
            radioBtns.get(selectedIndex).setChecked(true);
        }
    }

    /**
     * Example: with titles A, B and C and only B and C checked, this returns [B, C], in row order.
     */
    public ArrayList<String> getSelectedIndexTitles() {
        selectedList.clear();
        for (int i = 0; i < radioBtns.size(); i++) {
            if (radioBtns.get(i).isChecked()) {
                selectedList.add(radioTvs.get(i).getText().toString());
            }
        }
        return selectedList;
    }

    public void deselectAll() {
        int count = this.radioBtns.size();
        for (int i = 0; i < count; i++) {
            RadioButton rb = this.radioBtns.get(i);
            rb.setChecked(false);
        }


    }

    /**
     * Any previous rows are removed first. Rows get no divider, and a null or empty array throws
     * after that removal, which leaves the group empty.
     */
    public void initWithTitles(String[] titles) {
        this.clear();
        int count = (null != titles ? titles.length : 0);
        if (0 == count) {
            throw new IllegalArgumentException("Can't initialize vertical radio with titles.length = 0");
        }
        Resources res = getResources();
        float height = res.getDimension(R.dimen.card_component_medium_height);
        for (int i = 0; i < count; i++) {
            this.addRadioElementWithTitle(height, titles[i], false, i);
        }

    }

    /**
     * Both lists and the views are cleared together so that indices keep matching the tags set on
     * the rows.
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
        // This is View.setTag(Object) with a boxed Integer, not the int overload declared below.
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
     * Each selected title checks the first row with an equal title; titles that are not in the
     * array are skipped. An empty array throws through initWithTitles.
     */
    public void setGroupList(ArrayList<String> array, String[] selected) {
        String[] ca = new String[array.size()];
        this.initWithTitles(array.toArray(ca));
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (array.contains(selected[i])) {
                    radioBtns.get(array.indexOf(selected[i])).setChecked(true);

                }
            }
        }

    }


    /**
     * An index outside the current rows is ignored.
     */
    public void setTextRadioBtn(String text, int idx) {
        int count = this.radioBtns.size();

        if (idx >= 0 && idx < count) {
            TextView tv = this.radioTvs.get(idx);
            tv.setText(text);
        }
    }

    /**
     * Overloads View.setTag with an int and only stores it in the field; the row tags are
     * unaffected.
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

}
