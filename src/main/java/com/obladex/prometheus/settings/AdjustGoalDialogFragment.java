/*
 * Dialog that lets the user pick a goal in steps of 100, from 100 to 9900, on a single number
 * picker. When Set is pressed and the value differs from the starting goal, it reports the new
 * value to the hosting GoalSettingsActivity. The starting goal is kept both in a field and in the
 * fragment arguments, so it survives the fragment being recreated. Each picker movement logs an
 * "EditGoal" user event.
 */
package com.obladex.prometheus.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obladex.prometheus.GoalSettingsActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNumberPicker;

public class AdjustGoalDialogFragment extends SettingDialogFragment implements ShineDialogBuilder.OnClickOnShineDialog {

	/**
	 * Filled once by the static block: index i holds (i+1)*100, so entry 0 is "100" and entry 98
	 * is "9900".
	 */
	private static String[] displayValues = new String[99]; 
	private ShineNumberPicker adjustGoalPicker;
	private int originGoalValue;
	
	public static final int MAX_ITEMS_NUMBER_PICKER = 99;
	public static final int MUTIPLIER = 100;
	private static final String ARG_ORIGIN_GOAL = "origin_goal_value";
	
	static {
		for (int i = 0; i< MAX_ITEMS_NUMBER_PICKER; i++) {
			displayValues[i] = String.valueOf((i+1) * MUTIPLIER);
		}
	}
	
	public static AdjustGoalDialogFragment newInstance(int originGoalValue) {
		AdjustGoalDialogFragment fragment = new AdjustGoalDialogFragment();
		fragment.originGoalValue = originGoalValue;
		Bundle args = new Bundle();
		args.putInt(ARG_ORIGIN_GOAL, originGoalValue);
		fragment.setArguments(args);
		return fragment;
	}
	
	ShineNumberPicker.OnValueChangeListener onValueChangedListener = new ShineNumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChange(ShineNumberPicker picker, int oldVal, int newVal) {
			UserEventManager.sharedInstance().logEvent("EditGoal");
		}
	};
	
	protected void notifyUpdateGoalUI(int oldGoalValue, int newGoalValue) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		// The cast requires the host to be a GoalSettingsActivity; any other host throws
		// ClassCastException.
		GoalSettingsActivity goalSettingsActivity = (GoalSettingsActivity) activity;
		goalSettingsActivity.updateGoalUIAfterSettingGoal(oldGoalValue, newGoalValue);
	}

	@Override
	public void onClick(TextView target, int index, int tag) {
		if (index == ShineDialogBuilder.POSITIVE_INDEX) {
			// Set
			int goalValue = (adjustGoalPicker.getValue()) * MUTIPLIER;
            if (goalValue != originGoalValue) {
                 notifyUpdateGoalUI(originGoalValue, goalValue);
             }
		}
		dismiss();		
	}


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            // Arguments take precedence over the field, because the field is lost when the system
            // recreates the fragment with the default constructor.
            originGoalValue = getArguments().getInt(ARG_ORIGIN_GOAL, originGoalValue);
        }
        customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_adjust_goal, null, false);
        adjustGoalPicker = (ShineNumberPicker) customView.findViewById(R.id.adjust_goal_picker);
        adjustGoalPicker.setMinValue(1);
        adjustGoalPicker.setMaxValue(MAX_ITEMS_NUMBER_PICKER);
        adjustGoalPicker.setDisplayedValues(displayValues);
        // Integer division drops the remainder. For example, an origin of 2550 selects 25 and
        // shows 2500, so pressing Set without touching the picker reports 2500 as a change from
        // 2550. An origin below 100 gives 0, which is under the picker minimum of 1.
        adjustGoalPicker.setValue(originGoalValue / MUTIPLIER);
        adjustGoalPicker.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        adjustGoalPicker.setOnValueChangedListener(onValueChangedListener);
        // The picker is configured before this check, but no dialog is returned when DialogUtils
        // says alerts should not be shown.
        if (!DialogUtils.shouldShowAlert(getActivity()))
        {
            return null;
        }
        return new ShineDialogBuilder(getActivity(), getString(R.string.alert_cancel),
                getString(R.string.alert_set)).setTitle(R.string.alert_adjust_goal).setCustomView(customView)
                .setDelegate(this).create();
    }


}
