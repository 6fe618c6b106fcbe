/*
 * A custom action bar that inflates its own layout, registers itself as the click listener for
 * three child views and forwards clicks and spinner selections to one delegate. Both constructors
 * run init and then setupEvents; setupEvents uses the views that init looks up, so that order is
 * required. refreshViewForTabIndex picks which child views show for tab indexes 0 to 3 and sets
 * isGraphClickable, which controls whether a click on the date-type icon does anything. onClick
 * changes currentGraphType and currentViewedDateType; setDisplayedDate reads
 * currentViewedDateType, and refreshViewForTabIndex reads it when redrawing tab 0.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ChooseDayWeekMonthOptions;
import com.obladex.prometheus.enums.EvlariaXActionBarItemIndexOptions;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.utils.DateUtil;

import java.util.Calendar;

/**
 * Implements OnClickListener itself, so one onClick method handles every child view that
 * setupEvents registers.
 */
public class EvlariaXShineActionBar extends RelativeLayout implements View.OnClickListener{

	/**
	 * onClickOnActionBarItem receives the item index chosen in onClick. onSelectSpinnerItem
	 * receives the selected position, the shown text (null when the item view is not a TextView)
	 * and the id of the item view's parent.
	 */
	public interface ShineActionBarDelegate {
		public void onClickOnActionBarItem(int itemID);
		public void onSelectSpinnerItem(int itemID,String name,int spinnerResID);
	}

	private ImageView graphTypeIv;
	private ImageView viewDateTypeIv;
	private ImageView allDeviceIv;
	private TextView chooseDateTv;
	private TextView manualInputView;
	private TextView debugView;
	private TextView firstSetupView;
	private TextView nameTv;
	private TextView handleTv;
	private TextView allDeviceTv;
	private ShineNetworkImageView smallAvatar;
	private ShineActionBarDelegate delegate;
	private ShineSpinner chooseTodayYesterdaySpinner;

	/**
	 * Read only by refreshViewForTabIndex(3). Changing it has no visible effect until that method
	 * runs again.
	 */
	private boolean isZoomed;
	/**
	 * Starts at 1, and each click on the graph icon flips it between 0 and 1.
	 */
	private int currentGraphType;
	/**
	 * True only after refreshViewForTabIndex(0). Until the first refresh it is false, so clicks on
	 * the date-type icon are ignored.
	 */
	private boolean isGraphClickable;
	/**
	 * Moves DAY to WEEK to MONTH and back to DAY, one step per allowed click on the date-type
	 * icon.
	 */
	private int currentViewedDateType;
	private boolean isInitialAvatar;

	/**
	 * init must run before setupEvents, because setupEvents calls methods on views that init
	 * finds.
	 */
	public EvlariaXShineActionBar(Context context) {
		super(context);
		init(context,null);
		setupEvents();
	}

	public EvlariaXShineActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
		setupEvents();
	}

	/**
	 * A value of 1 becomes 0 and shows the circle icon. Any other value becomes 1 and shows the
	 * bar icon. Example: 1 then 0 then 1 over two clicks.
	 */
	private void changeRightImage() {
		if(currentGraphType == 1) {
			graphTypeIv.setImageResource(R.drawable.ic_menu_circle_graph);//Display Circle
			currentGraphType = 0;
		} else {
			graphTypeIv.setImageResource(R.drawable.ic_menu_bar_graph); //display Bar graph
			currentGraphType = 1;
		}
	}

	/**
	 * Each branch shows the icon of the mode it moves to. A value that matches none of the three
	 * constants leaves the icon and the mode unchanged.
	 */
	private void changeViewDateTypeImage() {
		if (currentViewedDateType == ChooseDayWeekMonthOptions.DAY) {
			viewDateTypeIv.setImageResource(R.drawable.ic_menu_week_light);
			currentViewedDateType ++;
		} else if(currentViewedDateType == ChooseDayWeekMonthOptions.WEEK) {
			viewDateTypeIv.setImageResource(R.drawable.ic_menu_month_light);
			currentViewedDateType ++;
		} else if(currentViewedDateType == ChooseDayWeekMonthOptions.MONTH) {
			viewDateTypeIv.setImageResource(R.drawable.ic_menu_day_light);
			currentViewedDateType = ChooseDayWeekMonthOptions.DAY;
		}
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.shinex_action_bar_layout, this, true);

		manualInputView = (TextView) findViewById(R.id.action_manual_input_view);
		debugView= (TextView) findViewById(R.id.action_debug_input_view);
		chooseDateTv = (TextView) findViewById(R.id.action_choose_date_tv);
		firstSetupView = (TextView) findViewById(R.id.actionbar_first_setup_tv);
		viewDateTypeIv = (ImageView) findViewById(R.id.action_view_date_type);
		nameTv = (TextView) findViewById(R.id.actionbar_username_tv);
		handleTv = (TextView) findViewById(R.id.actionbar_handlename_tv);
		smallAvatar = (ShineNetworkImageView) findViewById(R.id.actionbar_small_avatar_niv);
		graphTypeIv = (ImageView) findViewById(R.id.action_right_imageview);
		allDeviceTv = (TextView)findViewById(R.id.action_all_device_tv);
		allDeviceIv = (ImageView)findViewById(R.id.action_all_device_iv);
		chooseTodayYesterdaySpinner = (ShineSpinner) findViewById(R.id.action_choose_today_yesterday_spinner);

		// Starting state: graph type 1 and day mode. These match the icons that
		// refreshViewForTabIndex(0) shows.
		currentGraphType = 1;
		currentViewedDateType = ChooseDayWeekMonthOptions.DAY;

		smallAvatar.setDefaultImageResId(R.drawable.ic_avatar_default);
		
		// create an array adapter and pass the required parameter in our case pass the context, drop down layout , and array.
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getContext(),
				R.array.action_bar_choose_today_yesterday, android.R.layout.simple_spinner_item);
		// The closed spinner uses simple_spinner_item, and the open list uses this dropdown
		// layout.
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooseTodayYesterdaySpinner.setAdapter(arrayAdapter);
	}

	private void setupEvents() {
		
		chooseDateTv.setOnClickListener(this);
		graphTypeIv.setOnClickListener(this);
		viewDateTypeIv.setOnClickListener(this);
		// The manual-input and debug views are hidden here, and refreshViewForTabIndex(3) hides
		// them again.
		manualInputView.setVisibility(View.GONE);
		debugView.setVisibility(View.GONE);
		chooseTodayYesterdaySpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);
	}

	public void changeToDarkTheme() {
		this.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	public void changeToLightTheme() {
		this.setBackgroundColor(getResources().getColor(R.color.white));
	}

	public int getCurrentGraphType() {
		return currentGraphType;
	}

	public int getCurrentViewedDateType() {
		return currentViewedDateType;
	}

	public ImageView getGraphTypeIv() {
		return graphTypeIv;
	}

	public TextView getHandleTv() {
		return handleTv;
	}

	public TextView getNameTv() {
		return nameTv;
	}

	public ImageView getViewDateTypeIv() {
		return viewDateTypeIv;
	}

	/**
	 * A non-null bitmap takes priority. Otherwise the URL is loaded through the disk-cache image
	 * loader.
	 */
	public void initialAvatar(String avatarUrl,Bitmap avatarBitmap) {
		if (avatarBitmap != null) {
			smallAvatar.setLocalImageBitmap(avatarBitmap);
		} else {
			smallAvatar.setImageUrl(avatarUrl,
					EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
		}
	}

	public void initialHandleTextview(String handleString) {
		this.handleTv.setText(handleString);
	}

	public void initialNameTextView(String nameString) {
		this.nameTv.setText(nameString);
	}

	@Override
	public void onClick(View v) {
		// -1 means no delegate call. It stays -1 for unknown views and for date-type clicks while
		// isGraphClickable is false.
		int itemID = -1;

		int idOfView = v.getId();

		// item ids: 0 manual input, 1 view date type, 2 graph type, 3 debug
		if (idOfView == R.id.action_manual_input_view) {
			itemID = 0;
		} else if(idOfView == R.id.action_debug_input_view) {
			itemID = EvlariaXActionBarItemIndexOptions.DEBUG;
		} else if(idOfView == R.id.action_right_imageview) {
			itemID = EvlariaXActionBarItemIndexOptions.GRAPH_TYPE;
			// The image and currentGraphType change before the delegate is told. A delegate that
			// calls getCurrentGraphType therefore already sees the new value.
			changeRightImage();
		} else if(idOfView == R.id.action_view_date_type) {
			if (isGraphClickable) {
				// Example: in DAY mode, a click on tab 0 shows the week icon, moves to WEEK and
				// sends CHANGE_DATE_TYPE.
				changeViewDateTypeImage();
				itemID = EvlariaXActionBarItemIndexOptions.CHANGE_DATE_TYPE;
			}
		}

		if (itemID == -1) {
			return ;
		} else {
			if (delegate != null) {
				delegate.onClickOnActionBarItem(itemID);
			}
		}
	}

	/**
	 * Maps spinner positions 0, 1 and 2 to icons. Any other value keeps the current icon.
	 */
	public void refreshSpinnerIcons(int spinnerResId) {
		switch (spinnerResId) {
		case 0:
			viewDateTypeIv.setImageResource(R.drawable.ic_menu_today);
			break;
		case 1:
			viewDateTypeIv.setImageResource(R.drawable.ic_menu_yesterday);
			break;
		case 2:
			viewDateTypeIv.setImageResource(R.drawable.ic_menu_worldfeed);
			break;
		default:
			break;
		}
	}

	/**
	 * Cases 0 to 3 each set every child view they care about, so the result does not depend on the
	 * previous tab. Other indexes change nothing.
	 */
	public void refreshViewForTabIndex(int index) {
		SocialProfileService profileService = SocialProfileService.getDefault();
		profileService.getOnboardingConfig();
		switch (index) {
		case 0:
			isGraphClickable = true;
			this.setVisibility(View.VISIBLE);
			this.chooseDateTv.setVisibility(View.VISIBLE);
			smallAvatar.setVisibility(View.GONE);
			chooseTodayYesterdaySpinner.setVisibility(View.GONE);
			changeToDarkTheme();
			this.viewDateTypeIv.setVisibility(View.VISIBLE);
			this.graphTypeIv.setVisibility(View.VISIBLE);
			handleTv.setVisibility(View.GONE);
			nameTv.setVisibility(View.GONE);
			// Redraws the icon for the current mode, because other tabs replace the image in
			// viewDateTypeIv.
			if (currentViewedDateType == ChooseDayWeekMonthOptions.WEEK) {
				this.viewDateTypeIv.setImageResource(R.drawable.ic_menu_week_light);
			} else if (currentViewedDateType == ChooseDayWeekMonthOptions.MONTH) {
				this.viewDateTypeIv.setImageResource(R.drawable.ic_menu_month_light);
			} else {
				this.viewDateTypeIv.setImageResource(R.drawable.ic_menu_day_light);
			}
			allDeviceIv.setVisibility(View.GONE);
			allDeviceTv.setVisibility(View.GONE);
			break;
		case 1:
			// The today icon stays visible here, but with isGraphClickable false, clicks on it are
			// not sent to the delegate.
			isGraphClickable = false;
			this.setVisibility(View.VISIBLE);
			smallAvatar.setVisibility(View.GONE);
			this.chooseDateTv.setVisibility(View.GONE);
			chooseTodayYesterdaySpinner.setVisibility(View.VISIBLE);
			this.graphTypeIv.setVisibility(View.GONE);
			nameTv.setVisibility(View.GONE);
			handleTv.setVisibility(View.GONE);
			this.viewDateTypeIv.setImageResource(R.drawable.ic_memu_today);
			this.viewDateTypeIv.setVisibility(View.VISIBLE);
			allDeviceIv.setVisibility(View.GONE);
			allDeviceTv.setVisibility(View.GONE);
			break;
		case 2:
			isGraphClickable = false;
			this.setVisibility(View.VISIBLE);
			smallAvatar.setVisibility(View.GONE);
			this.chooseDateTv.setVisibility(View.GONE);  
			this.graphTypeIv.setVisibility(View.GONE);
			handleTv.setVisibility(View.GONE);
			nameTv.setVisibility(View.GONE);
			chooseTodayYesterdaySpinner.setVisibility(View.GONE);
			this.viewDateTypeIv.setVisibility(View.GONE);
			allDeviceIv.setVisibility(View.VISIBLE);
			allDeviceTv.setVisibility(View.VISIBLE);
			break;
		case 3:
			// Unlike cases 0 to 2, this case does not change the visibility of the bar itself.
			isGraphClickable = false;
			chooseTodayYesterdaySpinner.setVisibility(View.GONE);
			this.chooseDateTv.setVisibility(View.GONE);
			this.graphTypeIv.setVisibility(View.GONE);
			manualInputView.setVisibility(View.GONE);
			debugView.setVisibility(View.GONE);
			this.viewDateTypeIv.setVisibility(View.VISIBLE);
			nameTv.setVisibility(View.VISIBLE);
			allDeviceIv.setVisibility(View.GONE);
			allDeviceTv.setVisibility(View.GONE);
			this.viewDateTypeIv.setImageResource(R.drawable.shine_ic_menu_profile);
			// When zoomed, the avatar and handle replace the profile icon and the name.
			if (isZoomed) {
				this.viewDateTypeIv.setVisibility(View.GONE);
				smallAvatar.setVisibility(View.VISIBLE);
				handleTv.setVisibility(View.VISIBLE);
				nameTv.setVisibility(View.GONE);
			} else {
				this.viewDateTypeIv.setVisibility(View.VISIBLE);
				smallAvatar.setVisibility(View.GONE);
				handleTv.setVisibility(View.GONE);
				nameTv.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null argument is ignored, so this method cannot clear a delegate that is already set.
	 */
	public void setDelegate(ShineActionBarDelegate delegate) {
		if (delegate != null && delegate instanceof ShineActionBarDelegate) {
			this.delegate = delegate;
		}
	}

	/**
	 * daysBetweenCurrentDate counts units of the current mode back from now: days in DAY, weeks in
	 * WEEK, months in MONTH. customdt is used only in DAY mode when the value is 2 or more.
	 */
	public void setDisplayedDate(int daysBetweenCurrentDate,String customdt) {
		Context context = this.getContext();
		switch (currentViewedDateType) {
		case ChooseDayWeekMonthOptions.DAY:
			//Choose mode: one day;
			if (daysBetweenCurrentDate == 0) {
				this.chooseDateTv.setText(context.getString(R.string.today));
			} else if (daysBetweenCurrentDate == 1) {
				this.chooseDateTv.setText(context.getString(R.string.yesterday));
			} else {
				this.chooseDateTv.setText(customdt);
			}
			break;
		case ChooseDayWeekMonthOptions.WEEK:
			//Choose mode: one week;
			if (daysBetweenCurrentDate == 0) {
				this.chooseDateTv.setText(context.getString(R.string.this_week));
			} else {
				Calendar calendar = Calendar.getInstance();
				// Negated, so a positive count moves back in time. Example: in WEEK mode, 2 moves
				// the calendar back two weeks, and DateUtil gives that week's start and end, shown
				// as "start - end".
				int weekCount = - daysBetweenCurrentDate;

				calendar.add(Calendar.WEEK_OF_YEAR, weekCount);
				String[] startAndEnd = DateUtil.getSpecificWeekStartAndEndDay(calendar);
				this.chooseDateTv.setText(String.format("%s - %s", startAndEnd[0],startAndEnd[1]));
			}

			break;
		case ChooseDayWeekMonthOptions.MONTH:
			//Choose mode: one month;
			if (daysBetweenCurrentDate == 0) {
				this.chooseDateTv.setText(context.getString(R.string.this_month));
			} else {
				Calendar calendar = Calendar.getInstance();
				// Example: in MONTH mode, 3 moves the calendar back three months before DateUtil
				// gives that month's range.
				int monthCount = - daysBetweenCurrentDate;

				calendar.add(Calendar.MONTH, monthCount);
				String[] startAndEnd = DateUtil.getSpecificMonthStartAndEndDay(calendar);
				this.chooseDateTv.setText(String.format("%s - %s", startAndEnd[0],startAndEnd[1]));
			}
			break;
		default:
			break;
		}
	}

	public void setFirstSetupViewVisibility(boolean isShouldVisiblity) {
		if (isShouldVisiblity) {
			firstSetupView.setVisibility(View.VISIBLE);
		} else {
			firstSetupView.setVisibility(View.GONE);
		}
	}

	/**
	 * itemID is a view resource id here, not an item index from the delegate. Only the date-type
	 * icon and the name view respond.
	 */
	public void setItemVisibility(int itemID,boolean shouldVisiable) {
		switch (itemID) {
		case R.id.action_view_date_type:
			if (shouldVisiable) {
				viewDateTypeIv.setVisibility(View.VISIBLE);
			} else {
				viewDateTypeIv.setVisibility(View.GONE);
			}
			break;
		case R.id.actionbar_username_tv:
			if (shouldVisiable) {
				nameTv.setVisibility(View.VISIBLE);
			} else {
				nameTv.setVisibility(View.GONE);
			}
			break;
		}

	}

	/**
	 * Only stores the flag. Call refreshViewForTabIndex(3) afterwards to show the change.
	 */
	public void setZoomed(boolean isZoomed) {
		this.isZoomed = isZoomed;
	}

	/** Forwards spinner selections to the delegate */
	private AdapterView.OnItemSelectedListener onClickOnSpinnerItemListener = new AdapterView.OnItemSelectedListener() {

		// Nothing is sent without a delegate, an item view or a parent. The id passed on is the id
		// of the item view's parent.
		public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex,long id) {
			if (EvlariaXShineActionBar.this.delegate != null && view != null && view.getParent() != null) {
				int  spinnerResid = ((View)view.getParent()).getId();
				String itemName = null;
				if (view instanceof TextView) {
					itemName = ((TextView) view).getText().toString();
				}
				EvlariaXShineActionBar.this.delegate.onSelectSpinnerItem(itemIndex,itemName,spinnerResid);
			}
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}

	};
}
