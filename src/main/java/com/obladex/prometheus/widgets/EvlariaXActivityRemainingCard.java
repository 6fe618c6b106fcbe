/*
 * Compound card that inflates its layout into itself and shows three remaining durations, for
 * walking, running and swimming. setRemains takes each value in minutes and writes it as text
 * formatted by DateUtil into its own TextView. The view lookups in init must happen after the
 * inflate, because the children only exist once it has attached them.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.DateUtil;

public class EvlariaXActivityRemainingCard extends LinearLayout{
	
	private TextView titleTV;
	
	private TextView walkingRemainingTv;
	private TextView runningRemainingTv;
	private TextView swimmingRemainningTv;
	
	public EvlariaXActivityRemainingCard(Context context){
		super(context);
		init(context,null);
	}
	
	public EvlariaXActivityRemainingCard(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context,attrs);
	}
	
	private void init(Context context,AttributeSet attrs){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true makes the inflated children direct children of this LinearLayout, which is
		// what lets the findViewById calls below find them.
		inflater.inflate(R.layout.misfitx_activity_remaining_view, this, true);
		
		titleTV=(TextView) findViewById(R.id.misfitx_remaining_layout_titile);
		walkingRemainingTv=(TextView) findViewById(R.id.misfitx_activity_remaining_walking);
		runningRemainingTv=(TextView) findViewById(R.id.misfitx_activity_remaining_running);
		swimmingRemainningTv=(TextView) findViewById(R.id.misfitx_activity_remaining_swimming);
	}
	
	/**
	 * Each argument is a count of minutes, and each becomes an hours-and-minutes string with its
	 * unit.
	 */
	public void setRemains(int walking, int running, int swimming){
		walkingRemainingTv.setText(DateUtil.convertMinutesToHoursAndMinutesWithUnit(walking));
		runningRemainingTv.setText(DateUtil.convertMinutesToHoursAndMinutesWithUnit(running));
		swimmingRemainningTv.setText(DateUtil.convertMinutesToHoursAndMinutesWithUnit(swimming));
	}
}
