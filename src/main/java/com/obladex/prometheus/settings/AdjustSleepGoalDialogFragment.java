/*
 * Dialog for choosing a sleep goal as whole hours plus quarter hours on two number pickers, with
 * the goal held in minutes. The hour picker runs from 1 to 16 and the quarter picker from 0 to 3,
 * shown as 0, 15, 30 and 45. Their combined total is capped at 16 hours: whenever a change
 * overshoots, the other picker is corrected. On Set, a changed total is passed to the hosting
 * GoalSettingsActivity, and the dialog closes either way.
 */
package com.obladex.prometheus.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obladex.prometheus.GoalSettingsActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNumberPicker;

public class AdjustSleepGoalDialogFragment extends SettingDialogFragment implements ShineDialogBuilder.OnClickOnShineDialog, ShineNumberPicker.OnValueChangeListener
{
    private ShineNumberPicker numberPickerForFractional;
    private ShineNumberPicker numberPickerForIntegral;
    /**
     * Starting goal in minutes. It is also kept in the arguments so onCreateDialog can restore it
     * after recreation.
     */
    private int userSleepGoalInMinutes; 
    private static final String ARG_SLEEP_GOAL = "arg_sleep_goal";

    public final static int NUMBER_OF_COMPONENT_FRACTIONAL = 4;
    public final static int NUMBER_OF_COMPONENT_INTEGRAL = 16;
    public final static int MAX_SLEEP_GOAL = 16 * 60; // 16 hours
    public final static int MIN_INTEGRAL = 1;
    public final static int MIN_FRACTIONAL = 0;

    private String[] displayedValuesForFractionalPicker()
    {
        String[] result = new String[NUMBER_OF_COMPONENT_FRACTIONAL];
        for (int i = 0; i < NUMBER_OF_COMPONENT_FRACTIONAL; i++)
        {
            // Index i shows i*15, which is the number of minutes getCurrentPickerValueInMinutes
            // adds for that index.
            result[i] = String.valueOf(i * 15);
        }
        return result;
    }

    private String[] displayedValuesForIntegralPicker()
    {
        String[] result = new String[NUMBER_OF_COMPONENT_INTEGRAL];
        for (int i = 0; i < NUMBER_OF_COMPONENT_INTEGRAL; i++)
        {
            // Hour values start at 1, so value v sits at index v-1 and shows v.
            result[i] = String.valueOf(i + 1);
        }
        return result;
    }
    
    private void initFractionalPicker() {
        // The range 0 to 3 gives exactly one value for each of the four quarter labels.
        numberPickerForFractional.setMaxValue(NUMBER_OF_COMPONENT_FRACTIONAL - 1); 
        numberPickerForFractional.setMinValue(MIN_FRACTIONAL);
        numberPickerForFractional.setDisplayedValues(displayedValuesForFractionalPicker());
        numberPickerForFractional.setOnValueChangedListener(this);
    }
    
    private void initIntegralPicker() {
        // The range 1 to 16 gives sixteen values, one for each label from
        // displayedValuesForIntegralPicker.
        numberPickerForIntegral.setMaxValue(NUMBER_OF_COMPONENT_INTEGRAL);
        numberPickerForIntegral.setMinValue(MIN_INTEGRAL);
        numberPickerForIntegral.setDisplayedValues(displayedValuesForIntegralPicker());
        numberPickerForIntegral.setOnValueChangedListener(this);
    }

    public static AdjustSleepGoalDialogFragment newInstance(int sleepGoal)
    {
        AdjustSleepGoalDialogFragment fragment = new AdjustSleepGoalDialogFragment();
        fragment.userSleepGoalInMinutes = sleepGoal;
        Bundle args = new Bundle();
        args.putInt(ARG_SLEEP_GOAL, sleepGoal);
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyUpdateSleepGoalUI(int oldSleepGoalInMinutes, int newSleepGoalInMinutes)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // Requires a GoalSettingsActivity host; any other host throws ClassCastException.
        GoalSettingsActivity goalSettingsActivity = (GoalSettingsActivity) activity;
        goalSettingsActivity.updateSleepGoalUIAfterSettingGoal(oldSleepGoalInMinutes, newSleepGoalInMinutes);
    }

    @Override
    public void onClick(TextView target, int index, int tag)
    {
        if (index == ShineDialogBuilder.POSITIVE_INDEX)
        {
            int sleepGoal = getCurrentPickerValueInMinutes();
            if (sleepGoal != userSleepGoalInMinutes)
            {
                notifyUpdateSleepGoalUI(userSleepGoalInMinutes, sleepGoal);
            }
        }
        dismiss();
    }

    private int getCurrentPickerValueInMinutes() {
        // Example: hour 7 and quarter index 2 give 7*60 + 2*15 = 450 minutes.
        return numberPickerForIntegral.getValue() * 60 + numberPickerForFractional.getValue() * 15;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_sleep_goal, null, false);

        numberPickerForIntegral = (ShineNumberPicker) customView.findViewById(R.id.integral_sleep_goal_picker);
        numberPickerForIntegral.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        numberPickerForFractional = (ShineNumberPicker) customView.findViewById(R.id.fractional_sleep_goal_picker);
        numberPickerForFractional.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        // Both pickers receive their ranges and labels before setPickerValue runs below, so the
        // stored goal is applied to fully configured pickers.
        initIntegralPicker();
        initFractionalPicker();
        
        if (getArguments() != null)
        {
            userSleepGoalInMinutes = getArguments().getInt(ARG_SLEEP_GOAL, userSleepGoalInMinutes);
        }
        setPickerValue(userSleepGoalInMinutes);
        
        if (!DialogUtils.shouldShowAlert(getActivity()))
        {
            return null;
        }
        return new ShineDialogBuilder(getActivity(), getString(R.string.alert_cancel),
                getString(R.string.alert_set)).setTitle(R.string.sleep_goal).setCustomView(customView)
                .setDelegate(this).create();
    }

    private void setPickerValue(int sleepGoal)
    {
        int sleepGoalInIntegral = sleepGoal / 60; 
        // Example: 450 minutes gives 7 hours and (450-420)/15 = 2, which is 7:30. Minutes that do
        // not fall on a quarter are dropped, so 455 also gives 7:30. A goal under 60 gives hour 0,
        // which is below the picker minimum of 1.
        int sleepGoalInFractional = (sleepGoal - sleepGoalInIntegral * 60) / 15;
        numberPickerForIntegral.setValue(sleepGoalInIntegral);
        numberPickerForFractional.setValue(sleepGoalInFractional);
    }

    @Override
    public void onValueChange(ShineNumberPicker picker, int oldVal, int newVal)
    {
        int currentValueInMinutes = getCurrentPickerValueInMinutes();
        // Only 16 hours with a non-zero quarter exceeds 960 minutes. Moving the hours to 16 resets
        // the quarter to zero. Moving the quarter while at 16 calls changeValueByOne(false) on the
        // hour picker instead; for example, 16 hours plus index 2 (990 minutes) triggers that
        // call.
        if (currentValueInMinutes > MAX_SLEEP_GOAL) {
            if (picker != numberPickerForFractional) {
                numberPickerForFractional.changeValueToZero();
            } else {
                numberPickerForIntegral.changeValueByOne(false);
            }
        }
    }
}
