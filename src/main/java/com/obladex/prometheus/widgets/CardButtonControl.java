/*
 * Inflates a two-button bar into this layout and offers setters for both labels, a shared text
 * color and one click listener. Both buttons are looked up once at construction, so every setter
 * relies on the layout holding both ids.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class CardButtonControl extends LinearLayout{

    
    private TextView leftButton;
    private TextView rightButton;
   
    
	public CardButtonControl(Context context) {
		super(context);
		init(context, null);
	}

	public CardButtonControl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Every constructor inflates the layout and finds both buttons, which every setter below
	 * dereferences.
	 */
	public CardButtonControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * Inflates through getContext() rather than the parameter; attrs is accepted but not read.
	 */
	private void init(Context context, AttributeSet attrs){
		ViewGroup self = (ViewGroup) ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_button_control_layout, this, true);
		
		leftButton = (TextView) self.findViewById(R.id.card_left_button);
		rightButton = (TextView) self.findViewById(R.id.card_right_button);
		
	}
	
	public void setLeftButtonTitle(String title){
		leftButton.setText(title);
	}
	
	public void setRightButtonTitle(String title){
		rightButton.setText(title);
	}
	
	public void setTintColor(int color){
		rightButton.setTextColor(color);
		leftButton.setTextColor(color);
	}
	
	/**
	 * One listener serves both buttons, so it has to tell them apart by view id, card_left_button
	 * or card_right_button.
	 */
	public void setDelegate(View.OnClickListener listener){
		leftButton.setOnClickListener(listener);
		rightButton.setOnClickListener(listener);
	}
}
