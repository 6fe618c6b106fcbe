/*
 * Shows a card with a grid of five wearing positions, each an image with a label, and marks the
 * selected one with a circle. Each constructor runs init, which inflates the card layout, then
 * setupViews binds an adapter over the fixed position list, then setupEvents attaches the click
 * handler. lastSelectedIndex is the shared state. getView reads it to decide where the circle
 * shows, and setPosition sets it from a label string and refreshes the grid. A tap moves the
 * circle directly on the cell views, tells the listener, then stores the new index.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

import java.util.ArrayList;
import java.util.List;

public class WearingPositionCardView extends LinearLayout{
	private GridView gridView;
	private WearingPositionAdapter mAdpter;
	private Context context;
	/**
	 * -1 means nothing is selected; otherwise it is an index from 0 to 4 into the list built by
	 * buildWearingPositions.
	 */
	private int lastSelectedIndex = -1;
	private OnPositionSelectedListener listener;
	
	/**
	 * Called only after a tap on a cell other than the selected one, with that cell's index and
	 * its label as displayed.
	 */
	public interface OnPositionSelectedListener{
		public void onPositionSelected(int index, String positionValue);
	}

	private class WearingPosition {
		int positionTextResId;
		int positionImageResId;
		public WearingPosition(int textResId, int imageResId) {
			this.positionTextResId = textResId;
			this.positionImageResId = imageResId;
		}
	}

	/**
	 * Cached child views of one grid cell, stored as the cell's tag so both getView and the click
	 * handler can reach them.
	 */
	public class ViewHolder{
		public ImageView positonImage;
		public TextView positionText;
		public ImageView selectCircle;
	}

	/**
	 * Adapter over the fixed position list; item ids are simply the list indices.
	 */
	private class WearingPositionAdapter extends BaseAdapter{
		List<WearingPosition> wearingPositionList;
		Context context;


		WearingPositionAdapter(Context context, List<WearingPosition> wearingPositions) {
			this.context = context;
			this.wearingPositionList = wearingPositions;
		}
		
		public int getCount() {
			return wearingPositionList.size();
		}

		public Object getItem(int index) {
			return wearingPositionList.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		/**
		 * A recycled convertView already carries its ViewHolder as tag, so the findViewById
		 * lookups run only on fresh inflation. The circle is set visible or invisible on every
		 * call because a recycled cell may still show the circle from the position it held before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			if(convertView == null){
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.wearing_position_grid_item, null);
				viewHolder.positonImage = (ImageView) convertView.findViewById(R.id.wearing_position_iv);
				viewHolder.positionText = (TextView) convertView.findViewById(R.id.wearing_position_tv);
				viewHolder.selectCircle = (ImageView ) convertView.findViewById(R.id.wearing_position_circle_iv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			WearingPosition currentWP = wearingPositionList.get(position);
			viewHolder.positonImage.setImageResource(currentWP.positionImageResId);
			viewHolder.positionText.setText(currentWP.positionTextResId);
			if(position == lastSelectedIndex){
				viewHolder.selectCircle.setVisibility(View.VISIBLE);
			}else{
				viewHolder.selectCircle.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}
	
	public WearingPositionCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Inflates the layout and builds the grid, like the other two constructors.
	 */
	public WearingPositionCardView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}

	public WearingPositionCardView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * A null string leaves the selection unchanged, and an unknown string yields -1, which hides
	 * every circle. For example, the waist label in any letter case gives index 0. The listener is
	 * not called here.
	 */
	public void setPosition(String s){
		if(s != null){
			lastSelectedIndex = getPositionIndex(s);
			if(mAdpter != null){
				mAdpter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The order here defines the indices used by getPositionIndex and lastSelectedIndex: waist 0,
	 * ankle 1, chest 2, wrist 3, other 4. The two lists must be kept in step.
	 */
	private List<WearingPosition> buildWearingPositions(){
		List<WearingPosition> newPositions = new ArrayList<>();
		newPositions.add(new WearingPosition(R.string.wearing_position_waist, R.drawable.wearing_position_waist));
		newPositions.add(new WearingPosition(R.string.wearing_position_ankle, R.drawable.wearing_position_ankle));
		newPositions.add(new WearingPosition(R.string.wearing_position_chest, R.drawable.wearing_position_chest));
		newPositions.add(new WearingPosition(R.string.wearing_position_wrist, R.drawable.wearing_position_wrist));
		newPositions.add(new WearingPosition(R.string.wearing_position_other, R.drawable.wearing_position_other));
		return newPositions;
	}
	
	/**
	 * Compares case-insensitively against the localized string resources, in the same order as
	 * buildWearingPositions.
	 */
	private int getPositionIndex(String s){
		if(s.equalsIgnoreCase(getResources().getString(R.string.wearing_position_waist))){
			return 0;
		}else if(s.equalsIgnoreCase(getResources().getString(R.string.wearing_position_ankle))){
			return 1;
		}else if(s.equalsIgnoreCase(getResources().getString(R.string.wearing_position_chest))){
			return 2;
		}else if(s.equalsIgnoreCase(getResources().getString(R.string.wearing_position_wrist))){
			return 3;
		}else if(s.equalsIgnoreCase(getResources().getString(R.string.wearing_position_other))){
			return 4;
		}else{
			return -1;
		}	
	}

	/**
	 * The layout must be inflated into this view before setupViews can find the grid, and the grid
	 * must exist before setupEvents attaches its listener.
	 */
	private void init(Context context){
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.card_wearing_position, this, true);
		setupViews();
		setupEvents();
	}

	private void setupEvents() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the already selected cell does nothing, and the listener is not called.
				if(position == lastSelectedIndex)
					return;
				// The circles are toggled on the cell views instead of refreshing the adapter. The
				// tapped cell shows its circle, and the previously selected cell, found by its
				// index among the grid's children, hides its circle.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.selectCircle.setVisibility(View.VISIBLE);
				if(lastSelectedIndex > -1){
					ViewHolder lastHolder = (ViewHolder) gridView.getChildAt(lastSelectedIndex).getTag();
					lastHolder.selectCircle.setVisibility(View.INVISIBLE);
				}
				// The label passed is the displayed text, the same form that getPositionIndex
				// accepts through setPosition.
				listener.onPositionSelected(position, holder.positionText.getText().toString());
				lastSelectedIndex = position;
			}
		});
	}

	/**
	 * The adapter gets the context saved in init.
	 */
	private void setupViews(){
		gridView = (GridView) findViewById(R.id.wearing_position_grid_view);
		mAdpter = new WearingPositionAdapter(this.context, buildWearingPositions());
		gridView.setAdapter(mAdpter);
	}
	
	public void setPositionSelectedListener(OnPositionSelectedListener listener){
		this.listener = listener;
	}
}
