/*
 * Custom Toolbar that inflates its own action bar layout, then switches which child views and
 * which logo are shown for each page index passed to refreshViewForTabIndex. Construction runs
 * init, which finds the views, sets the starting graph and date type and fills the two spinners
 * from string arrays, then setupEvents, which wires the click and selection listeners. Clicks on
 * the wired views go through onClick, which turns the view id into an action tag and passes it to
 * the delegate set by setDelegate. The zoom flags, avatar drawable and current date type are
 * fields set by public methods and read back when a page is refreshed, so they should be set
 * before refreshViewForTabIndex for the change to show.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ChooseDayWeekMonthOptions;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.story.HomeSpinnerAdapter;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class EvlariaXShineToolBar extends Toolbar implements View.OnClickListener {
	private Spinner detailInfoSpinner;
	// spinner used in home view.
	private Spinner chooseStoryTypeSpinner;
	/**
	 * Today/yesterday spinner, made visible only on page 1; its selections go to
	 * onClickOnSocialSpinnerItemListener.
	 */
	private Spinner chooseTodayYesterdaySpinner;
	/**
	 * Receives action tags from onClick; it stays null until setDelegate gets a non-null value,
	 * and both places that call into it check for null first.
	 */
	private ShineToolBarDelegate delegate;
	private TextView manualInputView;
	private TextView debugView;
	private TextView chooseDateTv;
	private ImageView graphTypeIv;
	private TextView nameTv;
	private TextView handleTv;
	private TextView firstSetupView;
	private TextView allDeviceTv;
	private TextView firstNameView;
	private TextView todaySocialTv;
	private boolean isInitalSpinnerView;
	/**
	 * True only while page 0 is shown; it gates action tag 1 in onClick.
	 */
	private boolean isGraphClickable;
	/**
	 * Chooses between the dark and light date icons in changeGraphIconType; updated by
	 * setHomeZoomed and by every changeGraphIconType call.
	 */
	private boolean isHomeZoomed;
	/**
	 * On page 3, true shows smallAvatarDrawable as the logo together with the handle, and false
	 * shows the white profile icon together with the name.
	 */
	private boolean isProfileZoomed;
	private Drawable smallAvatarDrawable;
	/**
	 * Flipped between 1 and 0 by changeRightImage; init starts it at 1.
	 */
	private int currentGraphType;
	/**
	 * One of the ChooseDayWeekMonthOptions values; set by changeViewDateTypeImage and read when
	 * page 0 is refreshed to pick the right icon and the logo.
	 */
	private int currentViewedDateType;
	/**
	 * Field initializers run after the Toolbar super constructor has returned, so getContext()
	 * already returns the context here.
	 */
	private HomeSpinnerAdapter socialSpinnerAdapter = new HomeSpinnerAdapter(getContext(), 2, new ArrayList<String>());
	private HomeSpinnerAdapter homeSpinnerAdapter = new HomeSpinnerAdapter(getContext(), 0, new ArrayList<String>());
	private HomeSpinnerAdapter homeDetailAdapter = new HomeSpinnerAdapter(getContext(), 1, new ArrayList<String>());

	/**
	 * Callback for the host; onClickOnActionBarItem gets the tag chosen in onClick: 0 for the
	 * manual input view, 1 for the view date type item, 2 for the right image view and 3 for the
	 * debug view.
	 */
	public interface ShineToolBarDelegate {
		public void onClickOnActionBarItem(int actionTag);

		public void onSelectSpinnerItem(int selectedItemPosition, String selectedItemDetail, int spinnerPositionIndicator);
	}

	/**
	 * init must run before setupEvents, because setupEvents attaches listeners to the views that
	 * init looks up.
	 */
	public EvlariaXShineToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		setupEvents();
	}

	public EvlariaXShineToolBar(Context context) {
		super(context);
		init(context, null);
		setupEvents();
	}

	/**
	 * Attached to chooseTodayYesterdaySpinner in setupEvents.
	 */
	private AdapterView.OnItemSelectedListener onClickOnSocialSpinnerItemListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        	if(delegate != null && view != null) {
        		if(view.getParent() != null) {
        		}
			}
			
			parent.setSelection(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

	private AdapterView.OnItemSelectedListener onClickOnHomeSpinnerItemListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views descendants of this toolbar,
		// which is why the findViewById calls below, made on this view, find them.
		inflater.inflate(R.layout.toolbar_actionbar, this, true);

		// initView
		manualInputView = (TextView) findViewById(R.id.action_manual_input_view);
		debugView = (TextView) findViewById(R.id.action_debug_input_view);
		chooseDateTv = (TextView) findViewById(R.id.action_choose_date_tv);
		todaySocialTv = (TextView) findViewById(R.id.actionbar_today_tv);
		firstSetupView = (TextView) findViewById(R.id.actionbar_first_setup_tv);
		firstNameView = (TextView) findViewById(R.id.profile_first_username_tv);
		nameTv = (TextView) findViewById(R.id.actionbar_username_tv);
		handleTv = (TextView) findViewById(R.id.actionbar_handlename_tv);
		graphTypeIv = (ImageView) findViewById(R.id.action_right_imageview);
		allDeviceTv = (TextView) findViewById(R.id.action_all_device_tv);
		chooseTodayYesterdaySpinner = (Spinner) findViewById(R.id.action_choose_today_yesterday_spinner);
		chooseStoryTypeSpinner = (Spinner) findViewById(R.id.action_choose_graph_type_spinner);
		detailInfoSpinner = (Spinner) findViewById(R.id.action_show_detail_spinner);

		// With graph type 1 the first changeRightImage call shows the circle graph icon, and with
		// the day view page 0 first shows the right icon.
		currentGraphType = 1;
		currentViewedDateType = ChooseDayWeekMonthOptions.DAY;

		// Both spinner setups use views found above, so these calls must stay after the lookups.
		initHomeSpinner();
		initSocialSpinner();
	}

	/**
	 * A null or empty handle on the current profile counts as first setup; StringUtils.isEmpty
	 * treats both the same.
	 */
	private boolean isFirstSetup() {
		return StringUtils.isEmpty(ProfileService.getInstance().getCurrentProfile().getHandle());
	}

	private void setProfileIconVisibility() {
		// During first setup only the generic profile logo is set and name and handle visibility
		// are left as they were; otherwise the zoom flag decides between the avatar with the
		// handle and the white icon with the name.
		if(isFirstSetup()) {
			setLogo(R.drawable.shine_ic_menu_profile);
		} else {
			if(isProfileZoomed) {
				setLogo(smallAvatarDrawable);
				nameTv.setVisibility(View.GONE);
				handleTv.setVisibility(View.VISIBLE);
			} else {
				if(!isProfileZoomed) {
					setLogo(R.drawable.ic_menu_profile_white);
					handleTv.setVisibility(View.GONE);
					nameTv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Set the right icon visibility.
	 * If type0 is day view, icon is set as visible.
	 * In type1 and type2, icon is hidden.
	 */
	private void setRightIconVisibility() {
		// Date types other than day, week or month leave the icon's visibility as it was.
		switch(currentViewedDateType) {
		case ChooseDayWeekMonthOptions.DAY:
			graphTypeIv.setVisibility(View.VISIBLE);
			break;
		case ChooseDayWeekMonthOptions.WEEK:
		case ChooseDayWeekMonthOptions.MONTH:
			graphTypeIv.setVisibility(View.GONE);
			break;
		}
	}

	private void setupEvents() {
		chooseDateTv.setOnClickListener(this);
		graphTypeIv.setOnClickListener(this);
		// The manual input and debug views start hidden, and no page in refreshViewForTabIndex
		// makes them visible.
		manualInputView.setVisibility(View.GONE);
		debugView.setVisibility(View.GONE);
		chooseTodayYesterdaySpinner.setOnItemSelectedListener(onClickOnSocialSpinnerItemListener); 
		// This listener replaces the one set on chooseDateTv above, so a tap on the date text
		// opens the story type spinner's dropdown and does not reach onClick.
		chooseDateTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseStoryTypeSpinner.performClick();
			}
		});
	}



	/**
	 * Sets the logo for the given graph type, using the dark icons
	 * when home is zoomed and the light icons otherwise.
	 * @param type
	 * @param isHomeZoomed
	 */
	public void changeGraphIconType(int type, boolean isHomeZoomed) {
		// Storing the flag lets a later refreshViewForTabIndex(0) reuse it; types other than 0, 1
		// or 2 leave the logo unchanged.
		this.isHomeZoomed = isHomeZoomed;
		if(this.isHomeZoomed) {
			switch(type){
			case 0:
				setLogo(R.drawable.ic_menu_today);
				break;
			case 1:
				setLogo(R.drawable.ic_menu_week_dark);
				break;
			case 2:
				setLogo(R.drawable.ic_menu_month_dark);
				break;
			}
		} else {
			switch(type){
			case 0:
				setLogo(R.drawable.ic_menu_day_light);
				break;
			case 1:
				setLogo(R.drawable.ic_menu_week_light);
				break;
			case 2:
				setLogo(R.drawable.ic_menu_month_light);
				break;
			}
		}
	}

	/**
	 *
	 * 改变主页Spinner颜色
	 *
	 * @param isBlack
	 */
	public void changeHomeSpinnerColor(boolean isBlack) {
		// Only the date text is recoloured.
		if(isBlack) {
			chooseDateTv.setTextColor(getResources().getColor(R.color.black));
		} else {
			chooseDateTv.setTextColor(getResources().getColor(R.color.white));
		}
	}

	public void changeRightImage() {
		// Each call flips both icon and type: with type 1 the circle graph icon is set and the
		// type becomes 0; any other value sets the bar graph icon and type 1.
		if(currentGraphType == 1) {
			graphTypeIv.setImageResource(R.drawable.ic_menu_circle_graph);
			currentGraphType = 0;
		} else {
			graphTypeIv.setImageResource(R.drawable.ic_menu_bar_graph);
			currentGraphType = 1;
		}
	}

	public void changeToDarkTheme(){
		// Used for page 0 by refreshViewForTabIndex; a transparent background lets the content
		// behind the toolbar show through.
		setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	public void changeToLightTheme(){
		setBackgroundColor(getResources().getColor(R.color.white));
	}

	public void changeViewDateTypeImage(int type){

		// Unlike changeGraphIconType this always uses the light icons and also records the type;
		// an unknown type changes neither the logo nor currentViewedDateType.
		switch(type){
		case ChooseDayWeekMonthOptions.DAY:
			setLogo(R.drawable.ic_menu_day_light);
			currentViewedDateType = ChooseDayWeekMonthOptions.DAY;
			break;
		case ChooseDayWeekMonthOptions.WEEK:
			setLogo(R.drawable.ic_menu_week_light);
			currentViewedDateType = ChooseDayWeekMonthOptions.WEEK;
			break;
		case ChooseDayWeekMonthOptions.MONTH:
			setLogo(R.drawable.ic_menu_month_light);
			currentViewedDateType = ChooseDayWeekMonthOptions.MONTH;
			break;
		}
	}

	public TextView getChooseDateTv() {
		return chooseDateTv;
	}

	public Spinner getChooseTodayYesterdaySpinner() {
		return chooseTodayYesterdaySpinner;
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

	public ImageView getLogoView() {
		// Scans only direct children and returns the first ImageView found, or null when there is
		// none; Toolbar adds its logo ImageView as a child only once a logo has been set.
		for(int i = 0; i < getChildCount(); i++){
			View v = getChildAt(i);
			if(v instanceof ImageView) {
				return (ImageView) v;
			}
		}
		return null;
	}
	public TextView getNameTv() {
		return nameTv;
	}
	public HomeSpinnerAdapter getSocialSpinnerAdapter() {
		return socialSpinnerAdapter;
	}

	public TextView getTodaySocialTv() {
		return todaySocialTv;
	}
	
	public void initHomeSpinner() {
		 // Fills chooseStoryTypeSpinner from the day/week/month string array; calling it again
		 // replaces the adapter.
		 ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(),
				 	R.array.action_bar_choose_day_week_month,
				 	R.layout.home_spinner_item_actionbar);
		 adapter.setDropDownViewResource(R.layout.home_spinner_item_dropdown);
		 chooseStoryTypeSpinner.setAdapter(adapter);
	}
	
	public void initSocialSpinner() {
		 // Same setup for the today/yesterday spinner, with its own item layout but the shared
		 // dropdown layout.
		 ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(), 
				 R.array.action_bar_choose_today_yesterday,
				 R.layout.social_spinner_item_actionbar);
		 adapter.setDropDownViewResource(R.layout.home_spinner_item_dropdown);
		 chooseTodayYesterdaySpinner.setAdapter(adapter);
	}

	public void initialHandleTextview(String handlename){
		handleTv.setText(handlename);
	}

	public void initialNameTextView(String name){
		nameTv.setText(name);
	}

	@Override
	public void onClick(View view) {
		// -1 marks an id with no action, and the delegate is then not called.
		int actionTag = -1;
		int id = view.getId();
		if(id == R.id.action_manual_input_view) {
			actionTag = 0;
		} else if(id == R.id.action_debug_input_view) {
			actionTag = 3;
		} else if(id == R.id.action_right_imageview) {
			// Icon and currentGraphType flip before the delegate hears tag 2, so the delegate can
			// read the new value through getCurrentGraphType.
			changeRightImage();
			actionTag = 2;
		} else if(id == R.id.action_view_date_type){
			// Tag 1 is reported only while page 0 is shown, the one page that sets
			// isGraphClickable to true.
			if(isGraphClickable) {
				actionTag = 1;
			}
		}
		if(actionTag != -1 && delegate != null) {
			delegate.onClickOnActionBarItem(actionTag);
		}
	}


	public void refreshSpinnerIcons(int position) {
		// Positions 0, 1 and 2 map to the today, yesterday and world feed logos; any other
		// position keeps the current logo.
		switch (position) {
		case 0:{
			setLogo(R.drawable.ic_menu_today);
			break;
		}
		case 1:{
			setLogo(R.drawable.ic_menu_yesterday);
			break;
		}
		case 2:{
			setLogo(R.drawable.ic_menu_worldfeed);
			break;
		}

		default:
			break;
		}
	}

	public void refreshViewForTabIndex(int pageIndex) {
		SocialProfileService.getDefault().getOnboardingConfig();
		// Indexes 0 to 3 each choose a set of visible children and a logo, and any other index
		// changes nothing; only page 0 sets the background, so the other pages keep whichever
		// background was set last.
		switch(pageIndex){
		case 0:
			isGraphClickable = true;
			this.setVisibility(View.VISIBLE);
			chooseDateTv.setVisibility(View.VISIBLE);
			todaySocialTv.setVisibility(View.GONE);

			detailInfoSpinner.setVisibility(View.GONE);
			chooseTodayYesterdaySpinner.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the story type spinner laid out while chooseDateTv
			// stands in for it and opens it through performClick.
			chooseStoryTypeSpinner.setVisibility(View.INVISIBLE);

			changeToDarkTheme();
			handleTv.setVisibility(View.GONE);
			firstSetupView.setVisibility(View.GONE);
			firstNameView.setVisibility(View.GONE);
			nameTv.setVisibility(View.GONE);

			// Uses the last type recorded by changeViewDateTypeImage, which is DAY until that
			// method is called.
			setRightIconVisibility();
			allDeviceTv.setVisibility(View.GONE);
			// currentViewedDateType picks the day, week or month logo.
			changeGraphIconType(currentViewedDateType, isHomeZoomed);

			break;
		case 1:
			isGraphClickable = false;

			this.setVisibility(View.VISIBLE);
			chooseDateTv.setVisibility(View.GONE);
			todaySocialTv.setVisibility(View.GONE);
			firstSetupView.setVisibility(View.GONE);

			detailInfoSpinner.setVisibility(View.GONE);
			chooseTodayYesterdaySpinner.setVisibility(View.VISIBLE);
			chooseStoryTypeSpinner.setVisibility(View.GONE);
			graphTypeIv.setVisibility(View.GONE);
			nameTv.setVisibility(View.GONE);
			firstNameView.setVisibility(View.GONE);
			handleTv.setVisibility(View.GONE);
			setLogo(R.drawable.ic_memu_today);

			allDeviceTv.setVisibility(View.GONE);
			break;
		case 2:
			isGraphClickable = false;

			this.setVisibility(View.VISIBLE);
			chooseDateTv.setVisibility(View.GONE);
			todaySocialTv.setVisibility(View.GONE);

			graphTypeIv.setVisibility(View.GONE);
			handleTv.setVisibility(View.GONE);
			firstSetupView.setVisibility(View.GONE);
			firstNameView.setVisibility(View.GONE);
			nameTv.setVisibility(View.GONE);
			setLogo(R.drawable.ic_add_device);

			chooseTodayYesterdaySpinner.setVisibility(View.GONE);
			detailInfoSpinner.setVisibility(View.GONE);
			chooseStoryTypeSpinner.setVisibility(View.GONE);
			allDeviceTv.setVisibility(View.VISIBLE);

			break;
		case 3:
			isGraphClickable = false;

			chooseTodayYesterdaySpinner.setVisibility(View.GONE);
			chooseStoryTypeSpinner.setVisibility(View.GONE);
			todaySocialTv.setVisibility(View.GONE);
			detailInfoSpinner.setVisibility(View.GONE);
			chooseDateTv.setVisibility(View.GONE);
			graphTypeIv.setVisibility(View.GONE);
			manualInputView.setVisibility(View.GONE);
			debugView.setVisibility(View.GONE);

			nameTv.setVisibility(View.VISIBLE);
			firstSetupView.setVisibility(View.VISIBLE);
			firstNameView.setVisibility(View.VISIBLE);

			allDeviceTv.setVisibility(View.GONE);

			// This runs after nameTv was made visible, so it has the last word: with a handle set
			// and isProfileZoomed true, nameTv ends GONE and handleTv VISIBLE.
			setProfileIconVisibility();
			break;
		}
	}

	public void setDelegate(ShineToolBarDelegate delegate) {
		// A null argument is ignored, so an existing delegate cannot be cleared through this
		// method.
		if(delegate != null) this.delegate = delegate;
	}

	public void setFirstSetupViewVisibility(int type) {
		// 0 shows the first setup prompt, 1 the first name, 2 neither; other values leave both as
		// they were.
		switch (type) {
		case 0:
			firstSetupView.setVisibility(View.VISIBLE);
			firstNameView.setVisibility(View.GONE);
			break;
		case 1:
			firstSetupView.setVisibility(View.GONE);
			firstNameView.setVisibility(View.VISIBLE);
			break;
		case 2:
			firstSetupView.setVisibility(View.GONE);
			firstNameView.setVisibility(View.GONE);
		}
	}

	public void setFirstUserName(String username) {
		firstNameView.setText(username);
	}

	public void setHomeZoomed(boolean isHomeZoomed) {
		// Only stores the flag; it takes effect the next time page 0 is refreshed.
		this.isHomeZoomed = isHomeZoomed;
	}

	public void setItemVisibility(int itemId, boolean visibility) {
		// The date type item is accepted but changes nothing, and ids other than the three listed
		// are ignored.
		switch (itemId) {
		case R.id.action_view_date_type:
			break;
		case R.id.actionbar_username_tv:
			if (visibility) {
				nameTv.setVisibility(View.VISIBLE);
			} else {
				nameTv.setVisibility(View.GONE);
			}
			break;
		case R.id.actionbar_handlename_tv:
			if (visibility) {
				handleTv.setVisibility(View.VISIBLE);
			} else {
				handleTv.setVisibility(View.GONE);
			}
			break;
		}
	}
	public void setProfileZoomed(boolean isProfileZoomed) {
		// Read only by setProfileIconVisibility, so the change shows after the next
		// refreshViewForTabIndex(3).
		this.isProfileZoomed = isProfileZoomed;
	}

	public void setSmallAvatarDrawable(Drawable smallAvatarDrawable) {
		// Becomes the logo in the zoomed profile state, but only when page 3 is next refreshed.
		this.smallAvatarDrawable = smallAvatarDrawable;
	}
}
