/*
 * Wraps a material-design Switch as a settings row. init inflates the layout, reads
 * settingToggleChecked (false when absent) into isCheck, then setupView finds the switch, attaches
 * the internal check listener and applies that starting state. Switch changes are passed on to an
 * optional OnSettingToggleViewChangeListener, and setChecked sets the switch from code.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gc.materialdesign.views.Switch;
import com.gc.materialdesign.views.Switch.OnCheckListener;
import com.obladex.prometheus.R;

public class SettingToggleView extends LinearLayout {

	private Switch toggleView;

	private boolean isCheck;

	
	public SettingToggleView(Context context,AttributeSet attrs){
		super(context, attrs);
		init(context, attrs);
	}

	public SettingToggleView(Context context) {
		super(context);
		init(context, null);
	}

	public SettingToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	@SuppressWarnings("unused")
	private void setupView(TypedArray a) {
		// Must run after the inflate in init; before it, findViewById would return null and the
		// next line would throw.
		toggleView = (Switch) findViewById(R.id.switchView);
        toggleView.setOncheckListener(onCheckListener);
        toggleView.setChecked(isCheck);
	}
	
	public void init(Context context, AttributeSet attrs){

		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.SettingToggleView);
		
		// Passing this as the root attaches the inflated children directly to the LinearLayout.
		LayoutInflater.from(context).inflate(R.layout.widget_setting_toggle_view, this);
		
		isCheck = a.getBoolean(R.styleable.SettingToggleView_settingToggleChecked, false);
		
		setupView(a);
		a.recycle();
	}
	
	public void setChecked(boolean check){
		toggleView.setChecked(check);
	}

	public void setOnSettingToggleViewChangeListener(OnSettingToggleViewChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Field initializers run before each constructor body continues, so this listener already
	 * exists when init calls setupView.
	 */
	private OnCheckListener onCheckListener = new OnCheckListener() {
		@Override
		public void onCheck(boolean check) {
			// No callback is made until a listener has been registered; switch changes before that
			// are dropped.
			if( listener != null ) {
				listener.onCheckedChange(check);
			}
		}
	};
		
	protected OnSettingToggleViewChangeListener listener;
	
	/**
	 * Implemented by callers that want the new checked state each time the switch fires its check
	 * event.
	 */
	public interface OnSettingToggleViewChangeListener {
		public void onCheckedChange(boolean isChecked);
	}

}
