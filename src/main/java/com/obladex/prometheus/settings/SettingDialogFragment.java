/*
 * Base class for the settings picker dialogs: it names the Bundle keys a picker uses to report a
 * value and holds the host that receives that Bundle through pickerDidChanged.
 */
package com.obladex.prometheus.settings;

import android.os.Bundle;

import com.obladex.prometheus.wrapper.DialogFragmentWrapper;

public class SettingDialogFragment extends DialogFragmentWrapper {

    public static final String ID_KEY = "id_layout";
    public static final String DATE_KEY = "date";
    public static final String TIME_KEY = "time";
    public static final String HEIGHT_KEY = "height";
    public static final String WEIGHT_KEY = "weight";
    public static final String SLEEP_GOAL_KEY = "sleep_goal";
    public static final String GOAL_KEY = "goal";
    public static final String UNIT_MODE = "unit_mode";
    public static final String GOAL_LEVEL_KEY = "goal_level";
    public static final String GOAL_LEVEL_DESCRIPTION_KEY = "goal_level_description";
    protected PickerChangedListener listener;

    public interface PickerChangedListener {
        public void pickerDidChanged(Bundle bundle);
    }

    /**
     * Anything not implementing PickerChangedListener raises ClassCastException, so a factory
     * fails when the dialog is created rather than when a value is picked.
     */
    protected void checkListener(Object activity) {
        if (activity instanceof PickerChangedListener) {
            listener = (PickerChangedListener) activity;
            return;
        }
        throw new ClassCastException(activity.toString() + "must implement PickerChangedListener");
    }

}
