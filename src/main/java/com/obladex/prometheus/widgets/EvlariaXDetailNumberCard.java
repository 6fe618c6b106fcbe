/*
 * Card with three rows, each a value with a label, whose content depends on the card type (0
 * activity, 1 sleep, 2 weight), the day count type and the graph type. numberData holds one row of
 * three strings for each card type. refreshUnits sets the labels, the dot icons and whether the
 * third block is shown. refreshNumbers copies the matching row into the value views. For activity,
 * the first value is stored in miles and is converted to kilometers when the current profile's
 * distance unit is not 0.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.chart.Tools;
import com.obladex.prometheus.R;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.MathUtils;

import java.math.RoundingMode;

public class EvlariaXDetailNumberCard extends LinearLayout {
    private static final String TAG = "EvlariaXDetailNumberCard";
    
    /**
     * Kept so refreshUnits can resolve string resources.
     */
    private Context mContext;

	// 0 = activity, 1 = sleep, 2 = weight
	private int mCardType = 0;
	/**
	 * 0 shows all three sleep values, and any other value shows two averages and hides the third
	 * block.
	 */
	private int mDayCountType = 0;
	/**
	 * 0 adds colored dot icons beside the sleep labels, and any other value clears them.
	 */
	private int mGraphType = 1;

	private View block3;
	private TextView tv_11, tv_12;
	private TextView tv_21, tv_22;
	private TextView tv_31, tv_32;

	private int displayedDistanceUnit;

	/**
	 * Every cell starts as "-", which getDistanceDataFromSetting checks for before it parses
	 * anything as a number.
	 */
	private String[][] numberData = { { "-", "-", "-" }, { "-", "-", "-" },
			{ "-", "-", "-" } };

	public EvlariaXDetailNumberCard(Context context) {
		super(context);
		init(context, null);
		setupEvents();
	}

	public EvlariaXDetailNumberCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		setupEvents();
	}

	/**
	 * Unit 0 returns the stored miles unchanged, and any other unit parses the string and converts
	 * it to kilometers with 2 decimals, rounding half up. "-" passes through as is, while any
	 * other non-numeric text makes Double.valueOf throw NumberFormatException.
	 */
	private String getDistanceDataFromSetting() {
		// distance unit 0 = miles
		if (ProfileService.getInstance().getCurrentProfile()
				.getDisplayedDistanceUnit() == 0) {
			return numberData[0][0];
		} else {
			if (!numberData[0][0].equals("-")) {
				return MathUtils
						.roundStr(UnitConverter.convertMileToKm(Double
								.valueOf(numberData[0][0])), 2,
								RoundingMode.HALF_UP);
			} else {
				return numberData[0][0];
			}
		}

	}

	/**
	 * Returns the string resource id that matches the unit choice in getDistanceDataFromSetting.
	 */
	private int getDistanceUnitFromSetting() {
		if (ProfileService.getInstance().getCurrentProfile()
				.getDisplayedDistanceUnit() == 0) {
			return R.string.miles;
		} else {
			return R.string.kilomiters;
		}

	}

	private void init(Context context, Object attrs) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		inflater.inflate(R.layout.misfitx_number_card, this, true);

		this.block3 = this.findViewById(R.id.misfitx_number_card_block_3);
		this.tv_11 = (TextView) this
				.findViewById(R.id.misfitx_number_card_text_11);
		this.tv_12 = (TextView) this
				.findViewById(R.id.misfitx_number_card_text_12);
		this.tv_21 = (TextView) this
				.findViewById(R.id.misfitx_number_card_text_21);
		this.tv_22 = (TextView) this
				.findViewById(R.id.misfitx_number_card_text_22);
		this.tv_31 = (TextView) this
				.findViewById(R.id.misfitx_number_card_text_31);
		this.tv_32 = (TextView) this
				.findViewById(R.id.misfitx_number_card_text_32);

		// Runs with the default card type 0, so construction already reads the current profile for
		// the distance label.
		refreshUnits();
	}

	private void refreshUnits() {

		// Every branch sets or clears all the compound drawables it touches, so that switching
		// card types leaves no dot icon from a previous sleep view.
		if (mCardType == 0) {

			tv_12.setText(mContext.getResources().getString(
					getDistanceUnitFromSetting()));
			tv_22.setText(R.string.calories);
			tv_32.setText(R.string.steps);
			tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_22.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_32.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			block3.setVisibility(View.VISIBLE);
		} else if (mCardType == 1) {

			if (mDayCountType != 0) {
				tv_12.setText(R.string.avg_restful);
				tv_22.setText(R.string.avg_light);

				tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tv_22.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				// The third row is hidden for multi-day sleep, so tv_32 keeps whatever label it
				// had before.
				block3.setVisibility(View.GONE);
			} else {

				tv_12.setText(R.string.awake);
				tv_22.setText(R.string.light);
				tv_32.setText(R.string.restful);

				if (mGraphType == 0) {

					tv_12.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_sleep_awake_dot, 0, 0, 0);
					// The 2 dp gap is set even on tv_22 and tv_32, whose icons are set just after.
					tv_12.setCompoundDrawablePadding((int) Tools
							.fromDpToPx(2));
					tv_22.setCompoundDrawablePadding((int) Tools
							.fromDpToPx(2));
					tv_32.setCompoundDrawablePadding((int) Tools
							.fromDpToPx(2));
					tv_22.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_sleep_light_dot, 0, 0, 0);
					tv_32.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_sleep_deep_dot, 0, 0, 0);
				} else {
					tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tv_22.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tv_32.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				block3.setVisibility(View.VISIBLE);
			}
		} else if (mCardType == 2) {
			tv_12.setText(R.string.lowest);
			tv_22.setText(R.string.avg);
			tv_32.setText(R.string.highest);
			tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_22.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_32.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			block3.setVisibility(View.VISIBLE);
		}
	}

	private void setupEvents() {
	}

	public void refresh() {
		refreshNumbers();
		refreshUnits();
	}

	/**
	 * Changes the card type and graph type but keeps mDayCountType, then rewrites the values and
	 * labels.
	 */
	public void refresh(int p_type, int p_graphType) {
	    Log.d(TAG, "refresh");
		mCardType = p_type;
		mGraphType = p_graphType;
		refreshNumbers();
		refreshUnits();
	}

	public void refreshNumbers() {
		if (mCardType == 0) {
			tv_11.setText(getDistanceDataFromSetting());
			tv_21.setText(numberData[0][1]);
			tv_31.setText(numberData[0][2]);
		} else if (mCardType == 1) {
			tv_11.setText(numberData[1][0]);
			tv_21.setText(numberData[1][1]);
			// For multi-day sleep tv_31 is left unchanged, because its block is hidden.
			if (mDayCountType == 0) {
				tv_31.setText(numberData[1][2]);
			}
		} else if (mCardType == 2) {
			// The unit is appended even to placeholders, so "-" is shown as "-" followed by the
			// pound label.
			String unit = getResources().getString(R.string.lbs);
			tv_11.setText(numberData[2][0] + unit);
			tv_21.setText(numberData[2][1] + unit);
			tv_31.setText(numberData[2][2] + unit);
		}
	}

	/**
	 * Null is replaced by an all "-" table. Any other array is used as given and must hold at
	 * least 3 rows of 3 strings, or the indexing in refreshNumbers throws.
	 */
	public void setData(String[][] newData) {
	    Log.d(TAG, "set data");
		numberData = newData;
		if (newData == null) {
			numberData = new String[][] { { "-", "-", "-" }, { "-", "-", "-" },
					{ "-", "-", "-" } };

		}
		refresh();
	}

	/**
	 * Both values are stored before the refresh, so refreshUnits and refreshNumbers see the same
	 * day count when they decide whether the third row is used.
	 */
	public void setType(int p_type, int p_dayCount) {
		mCardType = p_type;
		mDayCountType = p_dayCount;
		refreshUnits();
		refreshNumbers();
	}
}
