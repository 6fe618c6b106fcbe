/*
 * Shows two fixed options, inflated from one layout, as an exclusive choice. Their texts and the
 * starting index come from ShineRadioGroup attributes. Tapping either row routes through
 * setSelectedIndex, which checks one button, unchecks the other, tells the listener the new and
 * old index with the stored tag, and then records the new index.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ShineSettingVerticalNoGapRadioGroup extends LinearLayout {
    protected RadioButton radioBtn1;
    protected RadioButton radioBtn2;
    /**
     * Starts at 0 even when no button is checked, because a missing selectedIndex attribute
     * becomes -1 and is rejected.
     */
    int selectedIndex;
    private TextView radioTv1;
    private TextView radioTv2;
    private OnChangedValueListener listener;
    private OnClickListener onClickOnRadioBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view with neither row id is treated as the first option.
            int index = 0;
            if (v.getId() == R.id.radio_vertical_relative_layout_1) {
                index = 0;
            } else if ((v.getId() == R.id.radio_vertical_relative_layout_2)) {
                index = 1;
            }
            setSelectedIndex(index);
        }
    };
    private int tag = 0;

    public ShineSettingVerticalNoGapRadioGroup(Context context) {
        super(context);
        this.init(context, null);
        this.setupEvents();
    }

    public ShineSettingVerticalNoGapRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
        this.setupEvents();
    }

    /**
     * Inflates the layout and wires the row clicks, like the other constructors.
     */
    public ShineSettingVerticalNoGapRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
        this.setupEvents();
    }

    /**
     * No listener can be set yet, so the initial selection never reaches a listener.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShineRadioGroup);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_vertical_no_gap_radio_group_layout, this, true);

        this.radioBtn1 = (RadioButton) this.findViewById(R.id.setting_radio_button_1);
        this.radioBtn2 = (RadioButton) this.findViewById(R.id.setting_radio_button_2);
        this.radioTv1 = (TextView) this.findViewById(R.id.setting_radio_button_1_tv);
        this.radioTv2 = (TextView) this.findViewById(R.id.setting_radio_button_2_tv);

        String text1 = a.getString(R.styleable.ShineRadioGroup_firstOptionText);
        String text2 = a.getString(R.styleable.ShineRadioGroup_secondOptionText);
        // A default of -1 makes setSelectedIndex return early, which leaves both buttons
        // unchecked.
        int selectedIndex = a.getInt(R.styleable.ShineRadioGroup_selectedIndex, -1);

        this.radioTv1.setText(text1);
        this.radioTv2.setText(text2);

        this.setSelectedIndex(selectedIndex);

        // Recycled only after every attribute has been read.
        a.recycle();
    }

    private void setupEvents() {
        RelativeLayout layout1 = (RelativeLayout) this.findViewById(R.id.radio_vertical_relative_layout_1);
        RelativeLayout layout2 = (RelativeLayout) this.findViewById(R.id.radio_vertical_relative_layout_2);

        layout1.setOnClickListener(onClickOnRadioBtnListener);
        layout2.setOnClickListener(onClickOnRadioBtnListener);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Indices below 0 or above 2 are ignored without notification; 2 matches no case, so both
     * buttons keep their state. The listener is called even when the index is unchanged.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index > 2) {
            return;
        }

        switch (index) {
            case 0: {
                this.radioBtn1.setChecked(true);
                this.radioBtn2.setChecked(false);
            }
            break;
            case 1: {
                this.radioBtn1.setChecked(false);
                this.radioBtn2.setChecked(true);
            }
            break;
        }

        // Runs before the field is updated, so oldvalue is still the previous index; for example,
        // tapping row 1 after row 0 reports (1, 0, tag).
        if (null != this.listener) {
            this.listener.onChangedValue(index, this.selectedIndex, this.tag);
        }

        this.selectedIndex = index;
    }


    public void setOnChangedValueListener(OnChangedValueListener listener) {
        this.listener = listener;
    }

    /**
     * Any index other than 0 or 1 is ignored.
     */
    public void setTextRadioBtn(String text, int index) {
        if (index == 0) {
            this.radioTv1.setText(text);
        } else if (index == 1) {
            this.radioTv2.setText(text);
        }
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public interface OnChangedValueListener {
        void onChangedValue(int newValue, int oldvalue, int tag);
    }
}
