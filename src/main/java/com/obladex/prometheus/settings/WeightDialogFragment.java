/*
 * Shows a dialog with two number pickers for choosing a body weight, whole units and tenths, in
 * pounds or kilograms depending on viewMode, and hands the chosen value back to the listener.
 * newInstance stores the weight in pounds and the unit mode. onCreateDialog configures the picker
 * ranges and labels, then setUserProfileForPicker turns the weight into picker indices. The part
 * lost to rounding to one decimal is kept in remainder. onClick rebuilds the value from the
 * indices, adds remainder back and sends it in a Bundle.
 */
package com.obladex.prometheus.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNumberPicker;

public class WeightDialogFragment extends SettingDialogFragment implements
		ShineDialogBuilder.OnClickOnShineDialog {

	/**
	 * Each picker index i stands for MIN + i, so the kilogram picker covers 10 to 634 (625
	 * entries) and the pound picker covers 22 to 1399 (1378 entries).
	 */
	public static final int MIN_INTEGRAL_KG = 10;
	public static final int MIN_INTEGRAL_LBS = 22;
	public static final int NUMBER_OF_COMPONENT_INTEGRAL_KG = 625;
	public static final int NUMBER_OF_COMPONENT_INTEGRAL_LBS = 1378;
	/**
	 * The fractional picker has 10 entries starting at 0, i.e. tenths from .0 to .9, and is shared
	 * by both unit systems.
	 */
	public static final int MIN_FRACTIONAL_LBS_KG = 0;
	public static final int NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG = 10;

	private ShineNumberPicker numberPickerForIntegral;
	private ShineNumberPicker numberPickerForFractional;
	private TextView unitTextView;

	/**
	 * User's profile weight, in pounds.
	 */
	private double userWeight;

	/**
	 * View mode, here's should be metric or US.
	 */
	private int viewMode;

	/** The remainder of weight. (user profile weight) - (displayed weight) */
	private double remainder = 0;

	/**
	 * Builds the labels ".0" to ".9", so the fractional picker's index equals the tenth digit.
	 */
	private String[] displayedValuesForFractionalPicker() {
		String[] displayedValues = new String[NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG];
		for (int i = 0; i < NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG; i++) {
			displayedValues[i] = "." + String.valueOf(MIN_FRACTIONAL_LBS_KG+i);
		}
		return displayedValues;
	}

	private String[] displayedValuesForKgIntegralPicker() {
		String[] displayedValues = new String[NUMBER_OF_COMPONENT_INTEGRAL_KG];
		for (int i = 0; i < NUMBER_OF_COMPONENT_INTEGRAL_KG; i++) {
			displayedValues[i] = String.valueOf(MIN_INTEGRAL_KG + i);
		}
		return displayedValues;
	}

	private String[] displayedValuesForLbsIntegralPicker() {
		String[] displayedValues = new String[NUMBER_OF_COMPONENT_INTEGRAL_LBS];
		for (int i = 0; i < NUMBER_OF_COMPONENT_INTEGRAL_LBS; i++) {
			displayedValues[i] = String.valueOf(MIN_INTEGRAL_LBS + i);
		}
		return displayedValues;
	}

	/**
	 * The range is 0..9 and matches the labels array, so getValue returns the tenth digit
	 * directly.
	 */
	private void initFractionalPicker() {
		numberPickerForFractional.setMaxValue(NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG - 1);
		numberPickerForFractional.setMinValue(0);
		numberPickerForFractional
				.setDisplayedValues(displayedValuesForFractionalPicker());
	}

	/**
	 * Uses index ranges starting at 0 and shows MIN_INTEGRAL + index as the label, so a stored
	 * index must always be offset by the matching minimum.
	 */
	private void initIntegralPicker(boolean isImperial) {
		if (isImperial) {
			numberPickerForIntegral.setMaxValue(NUMBER_OF_COMPONENT_INTEGRAL_LBS - 1);
			numberPickerForIntegral.setMinValue(0);
			numberPickerForIntegral
					.setDisplayedValues(displayedValuesForLbsIntegralPicker());
		} else {
			numberPickerForIntegral.setMaxValue(NUMBER_OF_COMPONENT_INTEGRAL_KG - 1);
			numberPickerForIntegral.setMinValue(0);
			numberPickerForIntegral
					.setDisplayedValues(displayedValuesForKgIntegralPicker());
		}
	}

	/**
	 * The weight (in pounds) and the unit mode are kept as fields rather than dialog arguments,
	 * and onCreateDialog reads them. checkListener from the superclass takes the listener.
	 */
	public static WeightDialogFragment newInstance(Object listener,
			double weight, int viewMode) {
		WeightDialogFragment newDialogFragment = new WeightDialogFragment();
		newDialogFragment.checkListener(listener);
		newDialogFragment.userWeight = weight;
		newDialogFragment.viewMode = viewMode;
		return newDialogFragment;
	}

	private void setUserProfileForPicker() {
		// Starts from pounds with the pound offset. Only the metric mode converts to kilograms and
		// switches to the kilogram offset.
		float decimalNumber = (float) userWeight;
		int startOfIntegral = MIN_INTEGRAL_LBS;
		if (viewMode == Constants.UNIT_SYSTEM_METRIC) {
			decimalNumber = (float) UnitConverter
					.convertPoundToKg((float) userWeight);
			startOfIntegral = MIN_INTEGRAL_KG;
		}

		numberPickerForIntegral.setValue((int) userWeight);
		int integralValue = (int) decimalNumber;
		float fractionalValueDecimal = decimalNumber - integralValue;
		// The tenths digit is rounded, and rounding can reach 10. For example, 150.96 lbs gives
		// integral 150 and 9.6 rounds to 10, so the value carries to 151 with fraction 0.
		int fractionalValue = Math.round(fractionalValueDecimal * NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG);
		if (fractionalValue == NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG) {
			integralValue++;
			fractionalValue = 0;
		}
		// Keeps what rounding dropped so that confirming without changes returns the original
		// weight. In the 150.96 example, the remainder is 150.96 - 151.0 ≈ -0.04.
		remainder = decimalNumber
				- (integralValue + fractionalValue
                / (float) NUMBER_OF_COMPONENT_FRACTIONAL_LBS_KG);
		// Converts the displayed number back to a picker index. 151 lbs becomes index 151 - 22 =
		// 129.
		numberPickerForIntegral.setValue(integralValue - startOfIntegral);
		numberPickerForFractional.setValue(fractionalValue - MIN_FRACTIONAL_LBS_KG);
	}

	@Override
	public void onClick(TextView v, int index, int tag) {
		// Only the positive button reports a value. Any other button just closes the dialog.
		if (index == ShineDialogBuilder.POSITIVE_INDEX) {
			int integralIndex = numberPickerForIntegral.getValue();
			int fractionalIndex = numberPickerForFractional.getValue();
			double result = 0.0;
			// Reverses setUserProfileForPicker. Index 129 with tenth 0 in US mode gives 129 + 22 +
			// 0.0 = 151.0, and adding the remainder of -0.04 gives back about 150.96. In the other
			// modes the result is in kilograms, not pounds.
			if (viewMode == Constants.UNIT_SYSTEM_US) {
				result = integralIndex + MIN_INTEGRAL_LBS + fractionalIndex
						/ 10.0f;
			} else {
				result = integralIndex + MIN_INTEGRAL_KG + fractionalIndex
						/ 10.0f;
			}
			result += remainder;

			// The unit mode goes with the weight so that the listener can tell whether the value
			// is in pounds or kilograms.
			Bundle bundle = new Bundle();
			bundle.putInt(ID_KEY, R.layout.dialog_change_weight);
			bundle.putDouble(WEIGHT_KEY, result);
			bundle.putInt(UNIT_MODE, viewMode);
			listener.pickerDidChanged(bundle);
		}
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		customView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_change_weight, null, false);
		numberPickerForIntegral = (ShineNumberPicker) customView.findViewById(R.id.integral_weight_picker);
		numberPickerForIntegral.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPickerForFractional = (ShineNumberPicker) customView.findViewById(R.id.fractional_weight_picker);
		numberPickerForFractional.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Ranges and labels must be set before setUserProfileForPicker writes indices into them.
		initIntegralPicker(viewMode == Constants.UNIT_SYSTEM_US);
		initFractionalPicker();
		unitTextView = (TextView) customView.findViewById(R.id.unit_weight_tv);
		if (viewMode == Constants.UNIT_SYSTEM_US) {
			unitTextView.setText(getString(R.string.lbs));
		} else {
			unitTextView.setText(getString(R.string.kg));
		}
		setUserProfileForPicker();

		// The picker views are already configured at this point, but no dialog is built when
		// DialogUtils decides that no alert should be shown.
		if (!DialogUtils.shouldShowAlert(getActivity())) {
			return null;
		}
		return new ShineDialogBuilder(
				getActivity(), new String[] { getString(R.string.alert_cancel),
						getString(R.string.alert_set) })
				.setTitle(R.string.alert_set_weight).setCustomView(customView)
				.setDelegate(this).create();
	}

}
