/*
 * Lets the user pick a height on two wheels, whole metres plus centimetres, or feet plus inches,
 * and reports the result to the listener stored at creation. The stored height is taken in inches
 * and converted to metres for metric mode. setUserProfileForPicker splits it into the two wheel
 * positions and keeps the part that does not fit in remainder. onClick adds that remainder back,
 * so pressing Set without moving a wheel returns the starting height. onCreateDialog must set the
 * picker ranges before it places the values.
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

public class HeightDialogFragment  extends SettingDialogFragment implements ShineDialogBuilder.OnClickOnShineDialog {
	/**
	 * Metric shows 0 to 2 whole metres and .00 to .99; US shows 1' to 8' and 0" to 11". For each
	 * wheel, row i is labelled i plus that wheel's minimum.
	 */
	public static final int NUMBER_OF_ROW_FRACTIONAL_M = 100;
	public static final int NUMBER_OF_ROW_INTEGRAL_M = 3;
	public static final int NUMBER_OF_ROW_FRACTIONAL_FTIN = 12;
	public static final int NUMBER_OF_ROW_INTEGRAL_FTIN = 8;
	public static final int MIN_INTEGRAL_M = 0;
	public static final int MIN_FRACTIONAL_M = 0;
	public static final int MIN_INTEGRAL_FTIN = 1;
	public static final int MIN_FRACTIONAL_FTIN = 0;
	/**
	 * Height left over below the wheels' precision, in inches or metres by mode; it is recomputed
	 * every time the dialog is created.
	 */
	private double remainder = 0d;
	private double userHeight;
	private TextView unitTextView;
	private ShineNumberPicker numberPickerForIntegral;
	private ShineNumberPicker numberPickerForFractional;
	private int viewMode;

	/**
	 * The listener is checked by the superclass and the height and unit mode are stored on the new
	 * instance. The height is in inches whatever viewMode is.
	 */
	public static HeightDialogFragment newInstance(Object listener, double userHeight, int viewMode) {
		HeightDialogFragment fragment = new HeightDialogFragment();
		fragment.checkListener(listener);
		fragment.userHeight = userHeight;
		fragment.viewMode = viewMode;
		return fragment;
	}
 
	/**
	 * Each label array has one entry per row, numbered from the wheel's minimum, so the labels
	 * line up with the values the pickers return.
	 */
	private String[] displayedValuesForFTINFractionalPicker() {
		String[] valuesArray = new String[NUMBER_OF_ROW_FRACTIONAL_FTIN];
		for (int i = 0; i < NUMBER_OF_ROW_FRACTIONAL_FTIN; i++) {
			valuesArray[i] = String.valueOf(i + MIN_FRACTIONAL_FTIN) + "\"";
		}
		return valuesArray;
	}
	
	private String[] displayedValuesForFTINIntegralPicker() {
		String[] valuesArray = new String[NUMBER_OF_ROW_INTEGRAL_FTIN];
		for (int i = 0; i < NUMBER_OF_ROW_INTEGRAL_FTIN; i++) {
			valuesArray[i] = String.valueOf(i + MIN_INTEGRAL_FTIN) + "'";
		}
		return valuesArray;
	}
	
	private String[] displayedValuesForMFractionalPicker() {
		String[] valuesArray = new String[NUMBER_OF_ROW_FRACTIONAL_M];
		for (int i = 0; i < NUMBER_OF_ROW_FRACTIONAL_M; i++) {
			valuesArray[i] = String.format(".%02d", i + MIN_FRACTIONAL_M);
		}
		return valuesArray;
	}
	
	private String[] displayedValuesForMIntegralPicker() {
		String[] valuesArray = new String[NUMBER_OF_ROW_INTEGRAL_M];
		for (int i = 0; i < NUMBER_OF_ROW_INTEGRAL_M; i++) {
			valuesArray[i] = String.valueOf(i + MIN_INTEGRAL_M);
		}
		return valuesArray;
	}
	
	private void initFractionalPicker(boolean isUsSystem) {
		if (isUsSystem) {
			numberPickerForFractional.setMaxValue(NUMBER_OF_ROW_FRACTIONAL_FTIN-1);
			numberPickerForFractional.setMinValue(MIN_FRACTIONAL_FTIN);
			numberPickerForFractional.setDisplayedValues(displayedValuesForFTINFractionalPicker());
		}else {
			numberPickerForFractional.setMaxValue(NUMBER_OF_ROW_FRACTIONAL_M-1);
			numberPickerForFractional.setMinValue(MIN_FRACTIONAL_M);
			numberPickerForFractional.setDisplayedValues(displayedValuesForMFractionalPicker());
		}
	}

	/**
	 * In US mode the wheel runs 0 to 7 but is labelled 1' to 8', so its value is feet minus
	 * MIN_INTEGRAL_FTIN.
	 */
	private void initIntegralPicker(boolean isUsSystem) {
		if (isUsSystem) {
			numberPickerForIntegral.setMinValue(MIN_INTEGRAL_FTIN-1);
			numberPickerForIntegral.setMaxValue(NUMBER_OF_ROW_INTEGRAL_FTIN-1);
			numberPickerForIntegral.setDisplayedValues(this.displayedValuesForFTINIntegralPicker());
		}else {
			numberPickerForIntegral.setMinValue(MIN_INTEGRAL_M);
			numberPickerForIntegral.setMaxValue(NUMBER_OF_ROW_INTEGRAL_M-1);
			numberPickerForIntegral.setDisplayedValues(this.displayedValuesForMIntegralPicker());
		}
	}
 
	/**
	 * Example, US mode with 70.4 inches: feet 5, inch round(10.4) = 10, remainder 0.4; the wheels
	 * are set to 4 (shown 5') and 10.
	 */
	private void setUserProfileForPicker(){
		int feet, inch, meter;
		if (viewMode == Constants.UNIT_SYSTEM_METRIC) {
			//Meter
			double meterDouble = UnitConverter.convertInchToMeter(this.userHeight);
			meter = (int)(meterDouble);
			inch = (int)(Math.round((meterDouble-meter)*100));
			// Rounding can reach a full unit. For example, 1.996 m gives round(99.6) = 100, which
			// carries to 2 m and .00; likewise 71.6 inches becomes 6' 0" with a remainder of -0.4.
			if (inch >= NUMBER_OF_ROW_FRACTIONAL_M) {
				meter++;
				inch = 0;
			}
			// The remainder can be negative after rounding up. The float cast means it can also
			// carry a small float rounding error.
			remainder = meterDouble - (meter + (float)inch/100);
			this.numberPickerForIntegral.setValue(meter - MIN_INTEGRAL_M);
	    	this.numberPickerForFractional.setValue(inch + MIN_FRACTIONAL_M);
		}else {
			//Ft. In.
			feet = (int)(this.userHeight/12);
	    	inch = (int)(Math.round(this.userHeight-feet*12));
	    	if (inch >= NUMBER_OF_ROW_FRACTIONAL_FTIN) {
	    		feet++;
	    		inch = 0;
	    	}
	    	remainder = this.userHeight - (feet*12 + inch);
			this.numberPickerForIntegral.setValue(feet-MIN_INTEGRAL_FTIN);
	    	this.numberPickerForFractional.setValue(inch+MIN_FRACTIONAL_FTIN);
		}
	}
	
	/**
	 * Any button closes the dialog, but only the positive button reports a value.
	 */
	@Override 
	public void onClick(TextView v, int index, int tag) {
		if (index == ShineDialogBuilder.POSITIVE_INDEX) {
			int integral = this.numberPickerForIntegral.getValue();
			int fractional = this.numberPickerForFractional.getValue();
			double heightNumber = 0;
			if (viewMode == Constants.UNIT_SYSTEM_US) {
				// The US result is in inches and the metric result is in metres. For example,
				// wheels 4 and 10 with remainder 0.4 give (4+1)*12 + 10 + 0.4 = 70.4.
				heightNumber = ((integral+MIN_INTEGRAL_FTIN)*12) + (fractional+MIN_FRACTIONAL_FTIN)+ remainder;
			}else {
				heightNumber = integral+MIN_INTEGRAL_M + (float)(fractional+MIN_FRACTIONAL_M)/100 + remainder;
			}
			Bundle bundle = new Bundle();
            bundle.putDouble(HEIGHT_KEY, heightNumber);
            // The layout id tells the shared listener callback which dialog the bundle came from.
            bundle.putInt(ID_KEY, R.layout.dialog_change_height);
            bundle.putInt(UNIT_MODE, viewMode);
            listener.pickerDidChanged(bundle);
		}
		this.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.customView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_change_height, null, false);
		numberPickerForIntegral = (ShineNumberPicker) this.customView.findViewById(R.id.integral_height_picker);
		// Blocking descendant focus keeps child views of the picker, such as an inner text field,
		// from taking focus.
		this.numberPickerForIntegral.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPickerForFractional = (ShineNumberPicker) this.customView.findViewById(com.obladex.prometheus.R.id.fractional_height_picker);
		this.numberPickerForFractional.setDescendantFocusability(ShineNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The ranges and labels are set before setUserProfileForPicker, so the values it places
		// fall inside the ranges for the current unit mode.
		this.initIntegralPicker(viewMode == Constants.UNIT_SYSTEM_US);
		this.initFractionalPicker(viewMode == Constants.UNIT_SYSTEM_US);
		
		unitTextView = (TextView) this.customView.findViewById(R.id.unit_height_tv);
		if (viewMode == Constants.UNIT_SYSTEM_US) {
			this.unitTextView.setText(getString(R.string.ft_in));
		}else {
			this.unitTextView.setText(getString(R.string.m));
		}

		setUserProfileForPicker();
		// When DialogUtils says no alert should be shown, null is returned and no dialog is built.
		if(! DialogUtils.shouldShowAlert(this.getActivity()))
			return null;

		ShineDialogBuilder dialog = new ShineDialogBuilder(this.getActivity(), new String[] {getString(R.string.alert_cancel), getString(R.string.alert_set)});
		dialog.setTitle(R.string.alert_set_height);
		dialog.setCustomView(this.customView);
		dialog.setDelegate(this);
		return dialog.create();
	}
}
