/*
 * A toolbar view that inflates its own layout and holds four spinners, a two-part sync/badge state
 * view, a date label and a graph-type toggle image, then reports user actions to one delegate.
 * Callers set the delegate, choose which controls show with refreshViewForTabIndex or
 * refreshViewForFragment, and fill the date menu through setDisplayedDate. Clicks go through
 * onClick and all spinner selections through one shared OnItemSelectedListener. Each forwards to
 * the delegate only when one is set. Tapping the date label opens the date spinner, and after each
 * real date choice the spinner goes back to its hidden first entry.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActionBarItemIndexOptions;
import com.obladex.prometheus.enums.ChooseDateOptions;

import java.util.ArrayList;

public class ShineActionBar extends RelativeLayout implements OnClickListener {

	private ThreeStateView syncThreeStateView;
	private ImageView rightImageView;
	private ShineSpinner chooseDateSpinner;
	private ShineSpinner chooseActivitySleepSpinner;
	private ShineSpinner chooseDayWeekMonthSpinner;
	private ShineSpinner chooseTodayYesterdaySpinner;
	private TextView chooseDateTv;
	private TextView manualInputView;

	private TextView debugView;
	private ShineActionBarDelegate delegate;
	private static short DEFAULT_INVISIBLE_ITEM;
	/**
	 * Flips between 1 and 0 on each tap of the right image; init starts it at 1, so the first tap
	 * shows the bar-graph icon and reports 0.
	 */
	private int currentGraphType ;

	public ShineActionBar(Context context) {
		super(context);
		// Both constructors must run init before setupEvents, because setupEvents attaches
		// listeners to the child views that init looks up.
		init(context, null);
		setupEvents();
	}

	public ShineActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
		setupEvents();
	}

	/**
	 * Sets the icon for the new type: 1 becomes 0 with the bar-graph icon, and any other value
	 * becomes 1 with the circle-graph icon.
	 */
	private void changeRightImage(){
		if (currentGraphType == 1) {
			rightImageView.setImageResource(R.drawable.ic_menu_bar_graph);
			currentGraphType = 0;
		}else {
			rightImageView.setImageResource(R.drawable.ic_menu_circle_graph);
			currentGraphType = 1;
		}
	}

	private void init(Context context, AttributeSet attr) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this bar, so the
		// findViewById calls below can reach them.
		inflater.inflate(R.layout.shine_action_bar_layout, this, true);

		manualInputView = (TextView) findViewById(R.id.action_manual_input_view);
		debugView = (TextView) findViewById(R.id.action_debug_input_view);
		chooseDateTv = (TextView) findViewById(R.id.action_choose_date_tv);

		chooseDateSpinner = (ShineSpinner) findViewById(R.id.action_choose_date_spinner);
		chooseActivitySleepSpinner = (ShineSpinner) findViewById(R.id.action_choose_activity_sleep_spinner);
		chooseDayWeekMonthSpinner = (ShineSpinner) findViewById(R.id.action_choose_day_week_month_spinner);
		chooseTodayYesterdaySpinner = (ShineSpinner) findViewById(R.id.action_choose_today_yesterday_spinner);

		syncThreeStateView = (ThreeStateView) findViewById(R.id.action_three_state_imageview);
		rightImageView = (ImageView) findViewById(R.id.action_right_imageview);

		currentGraphType = 1;
		
		// Each of the three fixed-choice spinners takes its entries from a string array resource;
		// the date spinner gets its entries later, from setChooseDateSpinnerValue.
		ArrayAdapter<CharSequence> activitySleepSpinnerAdapter = ArrayAdapter
				.createFromResource(getContext(),
						R.array.action_bar_choose_activity_sleep,
						android.R.layout.simple_spinner_item);

		activitySleepSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		chooseActivitySleepSpinner.setAdapter(activitySleepSpinnerAdapter);

		ArrayAdapter<CharSequence> dayWeekMonthSpinnerAdapter = ArrayAdapter
				.createFromResource(getContext(),
						R.array.action_bar_choose_day_week_month,
						android.R.layout.simple_spinner_item);

		dayWeekMonthSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooseDayWeekMonthSpinner.setAdapter(dayWeekMonthSpinnerAdapter);
		
		ArrayAdapter<CharSequence> todayYesterdaySpinnerAdapter = ArrayAdapter
				.createFromResource(getContext(),
						R.array.action_bar_choose_today_yesterday,
						android.R.layout.simple_spinner_item);

		todayYesterdaySpinnerAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooseTodayYesterdaySpinner.setAdapter(todayYesterdaySpinnerAdapter);

	}

	/**
	 * Builds a new adapter on every call; the list comes from setDisplayedDate, and its element 0
	 * is the empty placeholder.
	 */
	private void setChooseDateSpinnerValue(ArrayList<String> list) {

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_dropdown_item,
				list) {

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v = null;
				// the first entry is an empty placeholder, shown with zero height
				if (position == 0) {
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					v = tv;
				} else {
					// Passes null instead of convertView, so a recycled zero-height placeholder
					// view is never reused for a real entry.
					v = super.getDropDownView(position, null, parent);
				}

				// Turns off the drop-down list's scroll bar each time a row is built.
				parent.setVerticalScrollBarEnabled(false);
				return v;

			}
		};
		chooseDateSpinner.setAdapter(spinnerAdapter);
	}

	private void setupEvents() {
		syncThreeStateView.setOnClickListener(this);
		chooseDateTv.setOnClickListener(this);
		rightImageView.setOnClickListener(this);
		// The manual-input and debug labels start hidden; refreshViewForTabIndex case 3 is the
		// only other place that sets them, and it also hides them.
		manualInputView.setVisibility(GONE);
		debugView.setVisibility(GONE);


		// All four spinners share one listener, which tells them apart by the spinner's view id.
		chooseDateSpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);

		chooseActivitySleepSpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);

		chooseDayWeekMonthSpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);

		chooseTodayYesterdaySpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);

	}

	@Override
	public void onClick(View v) {

		// Stays -1 for sync and graph-type clicks, which use their own delegate callbacks instead
		// of onClickOnActionBarItem.
		int clickItem = -1;

		if (v.getId() == R.id.action_manual_input_view) {
			clickItem = ActionBarItemIndexOptions.MANUAL;


		} else if (v.getId() == R.id.action_three_state_imageview) {

			if (delegate != null) {
				delegate.onClickOnSyncItem(syncThreeStateView.getRightViewState());
			}


		} else if(v.getId() == R.id.action_choose_date_tv) {
			clickItem = ActionBarItemIndexOptions.CHOOSE_DATE;

			chooseDateSpinner.performClick();
		}
		else if(v.getId()== R.id.action_debug_input_view) {
			clickItem = ActionBarItemIndexOptions.DEBUG;

		} else if(v.getId() == R.id.action_right_imageview) {
			changeRightImage();
			if (delegate != null) {
				// Reports the type after the flip, so the first tap reports 0.
				delegate.onClickOnGraphTypeItem(currentGraphType);
			}
		} 

		if (clickItem != -1 && delegate != null) {
			delegate.onClickOnActionBarItem(clickItem);
		}

	}

	/**
	 * The badge state is the left half of the three-state view, and the sync state is the right
	 * half.
	 */
	public int getBadgeItemState() {
		return syncThreeStateView.getLeftViewState();
	}

	public int getSyncItemState() {
		return syncThreeStateView.getRightViewState();
	}

	public int getDayWeekMonthSpinnerIndex() {
		return chooseDayWeekMonthSpinner.getSelectedItemPosition();
	}
	public int getActivitySleepSpinnerIndex() {
		return chooseActivitySleepSpinner.getSelectedItemPosition();
	}

	/**
	 * Returns the position of the today/yesterday spinner.
	 */
	public int getSocialSpinnerIndex() {
		return chooseTodayYesterdaySpinner.getSelectedItemPosition();
	}

	public void setBadgeItemState(int state) {
		syncThreeStateView.setLeftViewState( state);
	}

	public void setSyncItemState(int state) {
		syncThreeStateView.setRightViewState(state);
	}





	/**
	 * Tab 0 shows only the day/week/month spinner, tab 1 only the today/yesterday spinner, and tab
	 * 2 none of the switchable controls; these three cases leave the right image as it was. Tab 3
	 * hides every child control but does not change the bar's own visibility. Any other index
	 * changes nothing.
	 */
	public void refreshViewForTabIndex(int mSelectedTabIndex) {

		switch(mSelectedTabIndex) {
		case 0 : {
			setVisibility(VISIBLE);
			
			chooseActivitySleepSpinner.setVisibility(GONE);
			chooseDayWeekMonthSpinner.setVisibility(VISIBLE);
			chooseTodayYesterdaySpinner.setVisibility(GONE);

			chooseDateSpinner.setVisibility(GONE);
			chooseDateTv.setVisibility(GONE);
			syncThreeStateView.setVisibility(GONE);

		} break;
		case 1 : {
			setVisibility(VISIBLE);
			
			chooseTodayYesterdaySpinner.setVisibility(VISIBLE);
			chooseActivitySleepSpinner.setVisibility(GONE);
			chooseDayWeekMonthSpinner.setVisibility(GONE);

			chooseDateSpinner.setVisibility(GONE);
			chooseDateTv.setVisibility(GONE);
			syncThreeStateView.setVisibility(GONE);
		} break;
		case 2 : {
			setVisibility(VISIBLE);
			
			chooseTodayYesterdaySpinner.setVisibility(GONE);
			chooseActivitySleepSpinner.setVisibility(GONE);
			chooseDayWeekMonthSpinner.setVisibility(GONE);

			chooseDateSpinner.setVisibility(GONE);
			chooseDateTv.setVisibility(GONE);
			syncThreeStateView.setVisibility(GONE);
		}break;
		case 3 : {
			chooseTodayYesterdaySpinner.setVisibility(GONE);
			chooseActivitySleepSpinner.setVisibility(GONE);
			chooseDayWeekMonthSpinner.setVisibility(GONE);

			chooseDateSpinner.setVisibility(GONE);
			chooseDateTv.setVisibility(GONE);
			syncThreeStateView.setVisibility(GONE);
			rightImageView.setVisibility(GONE);
			manualInputView.setVisibility(GONE);
			debugView.setVisibility(GONE);
		}break;
		default :
		}
	}

	/**
	 * Fragment 0 shows the date label and date spinner and hides the other three spinners.
	 * Fragment 3 shows the activity/sleep and day/week/month spinners and hides the rest. Other
	 * indexes change nothing, and neither case touches the sync view or the right image.
	 */
	public void refreshViewForFragment(int fragmentIndex) {

		switch (fragmentIndex) {
		case 0 :
		{
			chooseActivitySleepSpinner.setVisibility(GONE);
			chooseDayWeekMonthSpinner.setVisibility(GONE);
			chooseTodayYesterdaySpinner.setVisibility(GONE);

			chooseDateSpinner.setVisibility(VISIBLE);
			chooseDateTv.setVisibility(VISIBLE);
		}break;
		case 3 :
		{
			chooseActivitySleepSpinner.setVisibility(VISIBLE);
			chooseDayWeekMonthSpinner.setVisibility(VISIBLE);

			chooseDateSpinner.setVisibility(GONE);
			chooseDateTv.setVisibility(GONE);
			chooseTodayYesterdaySpinner.setVisibility(GONE);
		}
		}
	}



	/**
	 * Hands the four flags to the three-state view to refresh its left half.
	 */
	public void refreshLeftViewState(boolean isModuleAvailable, boolean isSendTagToDeviceSuccess, boolean isBadgeItemExpired, boolean needsToSyncTagsData) {
		syncThreeStateView.refreshLeftViewState(isModuleAvailable, isSendTagToDeviceSuccess, isBadgeItemExpired, needsToSyncTagsData);
	}




	public void setDelegate(ShineActionBarDelegate delegate) {
		// A null delegate is ignored, and the current one is kept.
		if (!(delegate instanceof ShineActionBarDelegate) || delegate == null) {
			return;
		}
		this.delegate = delegate;
	}

	/**
	 * Sets the label to the current choice and rebuilds the date menu in this order: the empty
	 * placeholder, then the choices other than the current one, then Choose date. For TODAY the
	 * menu is placeholder, yesterday, Choose date. For SPECIFIC_DATE it is placeholder, today,
	 * yesterday, Choose date, and the label shows dateString. An unknown option leaves the label
	 * unchanged and gives only the placeholder and Choose date.
	 */
	public void setDisplayedDate(int currentSelectedDate, String dateString) {
		Context context = getContext();
		ArrayList<String> choiceList = new ArrayList<String>();

		choiceList.add("");
		switch (currentSelectedDate) {
		case ChooseDateOptions.TODAY:
			choiceList.add(context.getString(R.string.yesterday));
			chooseDateTv.setText(context.getString(R.string.today));
			break;
		case ChooseDateOptions.YESTERDAY:
			choiceList.add(context.getString(R.string.today));
			chooseDateTv.setText(context.getString(R.string.yesterday));
			break;
		case ChooseDateOptions.SPECIFIC_DATE:
			choiceList.add(context.getString(R.string.today));
			choiceList.add(context.getString(R.string.yesterday));
			chooseDateTv.setText(dateString);
			break;
		case ChooseDateOptions.WORLD:
			choiceList.add(context.getString(R.string.world));
			chooseDateTv.setText(context.getString(R.string.world));
			break;
		default:
			break;
		}

		choiceList.add(context.getString(R.string.Choose_date)); 
		setChooseDateSpinnerValue(choiceList);
	}

	/**
	 * onSelectSpinnerItem gets the spinner's view id as action. onClickOnActionBarItem gets an
	 * ActionBarItemIndexOptions value, onClickOnSyncItem gets the right-half state, and
	 * onClickOnGraphTypeItem gets the graph type after the flip.
	 */
	public interface ShineActionBarDelegate {
		public void onSelectSpinnerItem(int position, String itemName, int action);
		public void onClickOnActionBarItem(int itemType);
		public void onClickOnSyncItem(int syncState);
		public void onClickOnGraphTypeItem(int itemType);

	}


	private OnItemSelectedListener onClickOnSpinnerItemListener = new OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			if (delegate == null) {
				return;
			}

			// The spinner is identified by the id of the selected row's parent; when there is no
			// row view, the selection is not reported.
			if (view != null && view.getParent() != null) {
				boolean isDateSpinner = ((View)view.getParent()).getId() == R.id.action_choose_date_spinner;
				int action = ((View)view.getParent()).getId();

				// the date spinner's first entry is the hidden placeholder
				if (isDateSpinner && position == 0) {
				} else {

					String currentSelectedItem = null;

					// Item text is read only from TextView rows; any other row sends null.
					if (view instanceof TextView) {
						currentSelectedItem = ((TextView)view).getText().toString();
					} 

					delegate.onSelectSpinnerItem(position, currentSelectedItem, action);

					if (isDateSpinner) {

						// Going back to the placeholder lets the same date entry be chosen again;
						// if this call fires the listener, position 0 is skipped by the check
						// above.
						chooseDateSpinner.setSelection(0);

					}
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Theme changes only swap the bar's background color and leave the child views as they are.
	 */
	public void changeToDarkTheme() {
		setBackgroundColor(getResources().getColor(R.color.transparent));

	}

	public void changeToLightTheme() {
		setBackgroundColor(getResources().getColor(R.color.white));

	}
}
