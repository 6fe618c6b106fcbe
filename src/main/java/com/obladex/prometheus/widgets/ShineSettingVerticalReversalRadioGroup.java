/*
 * Two-option setting row: each option is a RadioButton with a separate TextView label inside a
 * clickable RelativeLayout row from an inflated layout. The constructors inflate the layout, read
 * the option texts and initial selection from the ShineRadioGroup attributes, then attach one
 * shared click listener to both rows. Every selection, whether from a click or from code, goes
 * through setSelectedIndex. That method checks the buttons, reports the new and previous index
 * plus the caller-set tag to the listener, and stores the index.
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

public class ShineSettingVerticalReversalRadioGroup extends LinearLayout {

    protected RadioButton radioBtn1;
    protected RadioButton radioBtn2;
    private TextView radioTv1;
    private TextView radioTv2;
    /**
     * Last index accepted by setSelectedIndex. It starts at Java's default of 0 and stays there
     * when the XML attribute is absent, because the -1 default is rejected.
     */
    int selectedIndex;
    /**
     * Caller-chosen value passed as the third listener argument. It is separate from View's Object
     * tag, since setTag(int) is only an overload of setTag(Object).
     */
    private int tag = 0;

    private OnChangedValueListener listener;

    public interface OnChangedValueListener {
        public abstract void onChangedValue(int newValue, int oldValue, int tag);
    }

    /**
     * Inflates the layout, reads the XML attributes and wires the row clicks, like the other
     * constructors.
     */
    public ShineSettingVerticalReversalRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        setupEvents();
    }

    public ShineSettingVerticalReversalRadioGroup(Context context) {
        super(context);
        init(context, null);
        setupEvents();
    }

    public ShineSettingVerticalReversalRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        setupEvents();
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShineRadioGroup);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.setting_vertical_reversal_radio_group_layout, this, true);

        radioBtn1 = (RadioButton)findViewById(R.id.setting_radio_button_1);
        radioBtn2 = (RadioButton)findViewById(R.id.setting_radio_button_2);
        radioTv1=(TextView)findViewById(R.id.setting_radio_button_1_tv);
        radioTv2=(TextView)findViewById(R.id.setting_radio_button_2_tv);
        String text1 = a.getString(R.styleable.ShineRadioGroup_firstOptionText);
        String text2 = a.getString(R.styleable.ShineRadioGroup_secondOptionText);
        // Gives -1 when the attribute is missing. setSelectedIndex rejects that value, so
        // selectedIndex stays 0 and this code checks neither button.
        int selectIndex = a.getInt(R.styleable.ShineRadioGroup_selectedIndex, -1);
        radioTv1.setText(text1);
        radioTv2.setText(text2);
        // Runs inside the constructor, before a listener can be registered, so the initial
        // selection never triggers onChangedValue.
        setSelectedIndex(selectIndex);

        a.recycle();
    }

    private void setupEvents() {
        RelativeLayout r1 = (RelativeLayout)findViewById(R.id.radio_vertical_relative_layout_1);
        RelativeLayout r2 = (RelativeLayout)findViewById(R.id.radio_vertical_relative_layout_2);

        r1.setOnClickListener(onClickOnRadioBtnListener);
        r2.setOnClickListener(onClickOnRadioBtnListener);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
    public void setOnChangedValueListener(OnChangedValueListener onChangedValueListener) {
        listener = onChangedValueListener;
    }

    public void setSelectedIndex(int index) {

        // Out-of-range values return here without touching the buttons, selectedIndex or the
        // listener.
        if (index < 0 || index > 2) {
            /// index is invalid
            return;
        }

        switch (index) {
            case 0:
                radioBtn1.setChecked(true);
                radioBtn2.setChecked(false);
                break;
            case 1:
                radioBtn1.setChecked(false);
                radioBtn2.setChecked(true);
                break;
            default:
                break;
        }
        // Fired before selectedIndex is overwritten, so oldValue is the previous selection. It
        // fires on every accepted call, even when the index does not change: clicking the already
        // selected first row reports (0, 0, tag).
        if (listener != null) {
            listener.onChangedValue(index, selectedIndex, tag);
        }
        selectedIndex = index;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    private OnClickListener onClickOnRadioBtnListener = new OnClickListener() {
        public void onClick(View view) {

            // Any view other than the two rows falls back to index 0.
            int clickedIndex = 0;
            if (view.getId() == R.id.radio_vertical_relative_layout_1) {
                clickedIndex = 0;
            } else if (view.getId() == R.id.radio_vertical_relative_layout_2) {
                clickedIndex = 1;
            }

            setSelectedIndex(clickedIndex);
        }
    };
    /**
     * Here tag picks the label: 0 for the first, 1 for the second. Other values change nothing,
     * and neither the tag field nor the selection is affected.
     */
    public void setTextRadioBtn(String name ,int tag){
        if(tag==0)
            radioTv1.setText(name);
        if(tag==1)
            radioTv2.setText(name);

    }


}
