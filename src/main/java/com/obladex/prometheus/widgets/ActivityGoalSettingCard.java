/*
 * A goal-setting card that lets the user pick an activity goal on a range bar and shows the chosen
 * value in points. Each constructor inflates the layout into the card, binds the views and
 * attaches the bar listener. initialGoal seeds the value, initialRangeBar then positions the bar
 * from it, and each bar move replaces the value with the bar length times 100.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.widgets.rangeBars.RangeBar;

public class ActivityGoalSettingCard extends AbsGoalSettingCard {
    private RangeBar seekBar;
    private TextView settingContentTv;
    private TextView titleTv;
    private TextView ptsTv;
    /**
     * Current goal in points, read by getCurrentActivityGoal and by initialRangeBar, so
     * initialGoal should run first.
     */
    private int CurrentGoalValue;
    public ActivityGoalSettingCard(Context context) {
        super(context);
        init(context);
    }

    public ActivityGoalSettingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActivityGoalSettingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public int getCurrentActivityGoal(){
        return CurrentGoalValue;
    }

    protected void init(Context context){
        View contentView;
        // Inflated with attachToRoot true, so the layout becomes this card's child and the
        // returned view is the card itself.
        contentView = ((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(R.layout.widget_setting_card_x, this, true);
        // Views must be bound before setupEvents, which attaches a listener to the bar.
        setupViews(contentView);
        setupEvents();
    }

    @Override
    public void initialGoal(int goal){
        CurrentGoalValue = goal;
        settingContentTv.setText(goal + "");
    }

    public void initialRangeBar(int start, int length){
        // Uses the stored goal, so a bar set up before initialGoal starts at 0.
        seekBar.setCurrentValue(CurrentGoalValue);
        seekBar.setSuggValue(start);
        seekBar.setAvaVaue(length);
    }

    @Override
    public void initialTitle(int color, String title){
        titleTv.setText(title);
        titleTv.setTextColor(color);
        settingContentTv.setTextColor(color);
        ptsTv.setTextColor(color);
    }

    @Override
    protected void setupEvents() {
        seekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int index, int length) {
                // Bar length is in hundreds of points: a length of 75 gives a goal of 7500.
                CurrentGoalValue = length*100;
                settingContentTv.setText(CurrentGoalValue+"");
            }
        });
    }

    @Override
    protected void setupViews(View contentView) {
        this.seekBar = ((RangeBar)contentView.findViewById(R.id.rangeSeekbar));
        this.settingContentTv = ((TextView)contentView.findViewById(R.id.textView_setting_content_hour));
        this.titleTv=((TextView)contentView.findViewById(R.id.textView_setting_title));
        this.ptsTv=((TextView)contentView.findViewById(R.id.textView_setting_content_title));
    }
}
