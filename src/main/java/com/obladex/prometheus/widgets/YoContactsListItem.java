/*
 * A list row shows a contact name with a checkbox that tracks an edit against an original checked
 * state. setOriginChecked sets both the original and the current state. Each click on the row
 * flips the current state and the box, then reports to the listener whether the row now differs
 * from the original.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class YoContactsListItem extends RelativeLayout implements View.OnClickListener {
	private TextView contactName;
	private CheckBox checkBox;
	/**
	 * originChecked is the starting state and editChecked the current one; their difference is
	 * what the listener receives as hasChange.
	 */
	private boolean originChecked = false;
	private boolean editChecked = false;
	private YoContactChangeListener listener;
	
	public interface YoContactChangeListener{
		public void OnYoContactChange(boolean hasChange, String name,
				boolean isChecked);
	}
	
	public YoContactsListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public YoContactsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	
	public YoContactsListItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		LayoutInflater layoutInflater = LayoutInflater.from(context);	
		View rootView = layoutInflater.inflate(R.layout.yo_contact_list_item, this);
		contactName = (TextView) rootView.findViewById(R.id.contact_name);
		checkBox = (CheckBox) rootView.findViewById(R.id.checkBox);
		// The row, not the box, handles clicks through onClick, so editChecked and the box change
		// together.
		checkBox.setTouchable(false);
		setOnClickListener(this);
	}
	
	public String getContactName(){
		return contactName.getText().toString();
	}
	
	/**
	 * Returns the edited state rather than the View's own selected flag, which this method
	 * overrides.
	 */
	public boolean isSelected(){
		return editChecked;
	}

	@Override
	public void onClick(View view) {
		// For example, with origin true, the first click gives editChecked false and hasChange
		// true, and a second click gives true and hasChange false.
		checkBox.setChecked(!editChecked);
		editChecked = !editChecked;
		listener.OnYoContactChange(originChecked != editChecked, getContactName(), editChecked);
	}

	public void setContactName(String name){
		this.contactName.setText(name);
	}
	
	public void setOnYoContactChangeListener(YoContactChangeListener listener){
		this.listener = listener;
	}
	
	public void setOriginChecked(boolean checked){
		originChecked = checked;
		editChecked = originChecked;
		checkBox.setChecked(originChecked);
	}
}
