/*
 * A four-tab navigation bar that inflates its layout into itself and sends every tab click through
 * setTabIndex. For the chosen tab, setTabIndex marks that tab selected, sets the bar background
 * and the drawable and text colors of all tabs, records the tab's on-screen center and
 * half-height, and reports to the listener. The home and profile styles depend on the
 * zoom-revealed flags set from outside. The profile style also depends on the onboarding state and
 * on whether the current profile has a handle. A listener must be set before any tab is selected,
 * because setTabIndex calls it directly.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.OnbroadingStateOptions;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.services.SocialProfileService;

@SuppressLint("ResourceAsColor")
public class EvlariaNavigationBar extends LinearLayout implements OnClickListener {
	private TextView homeTab;
	private TextView socialTab;
	private TextView deviceTab;
	private TextView profileTab;
	private View     navBar;

	/**
	 * Half the height of the last selected tab, set together with touchPoint in setTabIndex; it
	 * stays 0 until a tab is first selected.
	 */
	private int currentRadius;
	private int currentTabIndex;
	/**
	 * Screen-coordinate center of the last selected tab; null until setTabIndex first handles an
	 * index from 0 to 3.
	 */
	private Point touchPoint;
	private EvlariaNavigationTabListener listener;
	/**
	 * When true, selecting home uses the misfitx indicator and color selector instead of the white
	 * ones.
	 */
	private boolean isHomeZoomReaveled;
	/**
	 * Same choice as for home, but for the profile tab, and it only counts when onboarding is
	 * complete and the profile has a handle.
	 */
	private boolean isProfileZoomReaveled;

	public boolean isProfileZoomReaveled() {
		return isProfileZoomReaveled;
	}

	public void setProfileZoomReaveled(final boolean isProfileZoomReaveled) {
		this.isProfileZoomReaveled = isProfileZoomReaveled;
	}

	public EvlariaNavigationBar(final Context context) {
		super(context);
		init(context, null);
		setupEvents();
	}

	public EvlariaNavigationBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		setupEvents();
	}

	/**
	 * The second argument is never read. The layout is attached to this view so findViewById can
	 * reach the tabs, and this must run before setupEvents, which uses those fields.
	 */
	private void init(final Context context, final Object object) {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.misfitx_navigation_tab, this, true);

		homeTab = (TextView) findViewById(R.id.misfitx_nav_home);
		socialTab = (TextView) findViewById(R.id.misfitx_nav_social);
		deviceTab = (TextView) findViewById(R.id.misfitx_nav_device);
		profileTab = (TextView) findViewById(R.id.misfitx_nav_profile);
		navBar = findViewById(R.id.misfitx_nav_bar);
	}

	private void setupEvents() {
		homeTab.setOnClickListener(this);
		socialTab.setOnClickListener(this);
		deviceTab.setOnClickListener(this);
		profileTab.setOnClickListener(this);

	}

	/**
	 * Gives all four tabs the same background and color-state list, so the selected flag set in
	 * setTabIndex decides which state each tab shows.
	 */
	public void changeTabStyle(final int drawableID, final int colorID) {
		homeTab.setBackgroundResource(drawableID);
		socialTab.setBackgroundResource(drawableID);
		deviceTab.setBackgroundResource(drawableID);
		profileTab.setBackgroundResource(drawableID);

		homeTab.setTextColor(getResources().getColorStateList(colorID));
		socialTab.setTextColor(getResources().getColorStateList(colorID));
		deviceTab.setTextColor(getResources().getColorStateList(colorID));
		profileTab.setTextColor(getResources().getColorStateList(colorID));
	}

	public int getCurrentRadius() {
		return currentRadius;
	}

	public int getCurrentTabIndex() {
		return currentTabIndex;
	}

	public TextView getHomeTab() {
		return homeTab;
	}

	public int getHomeTabRadius() {
		// Before layout the height is 0, so the radius is 0 too.
		return homeTab.getHeight() / 2;
	}

	public Point getHomeTabTouchPoint() {
		return new Point(getCurrentPoint(homeTab));
	}

	public View getNavBar() {
		return navBar;
	}

	public Point getTouchPoint() {
		return touchPoint;
	}

	@Override
	public void onClick(final View v) {
		// An unrecognized view id falls through to default and selects home (index 0).
		int tabIndex = 0;
		switch (v.getId()) {
			case R.id.misfitx_nav_home:
				tabIndex = 0;
				break;
			case R.id.misfitx_nav_social:
				tabIndex = 1;
				break;
			case R.id.misfitx_nav_device:
				tabIndex = 2;
				break;
			case R.id.misfitx_nav_profile:
				tabIndex = 3;
				break;
			default:
				break;
		}
		setTabIndex(tabIndex);
	}

	private Point getCurrentPoint(final View targetView) {
		final int[] currentScreenPosition = new int[2];
		targetView.getLocationOnScreen(currentScreenPosition);
		// Example: a tab at screen (100, 1800) that is 200 wide and 120 tall gives the center
		// (200, 1860).
		currentScreenPosition[0] = currentScreenPosition[0] + targetView.getWidth() / 2;
		currentScreenPosition[1] = currentScreenPosition[1] + targetView.getHeight() / 2;
		return new Point(currentScreenPosition[0], currentScreenPosition[1]);
	}

	// Onboarding states 0 and 2 count as completed, 1 and any other value do not
	private boolean checkOnboarding(final int onboardingConfig) {
		boolean isCompleted = false;
		switch (onboardingConfig) {
			case 0:
				isCompleted = true;
				break;
			case OnbroadingStateOptions.DO_NOT_CONNECTED:
				isCompleted = false;
				break;
			case OnbroadingStateOptions.ALREADY_CONNECTED:
				isCompleted = true;
				break;
			default:
				break;
		}
		return isCompleted;
	}

	public void setHomeZoomReaveled(final boolean isHomeZoomReaveled) {
		this.isHomeZoomReaveled = isHomeZoomReaveled;
	}

	public void setListener(final EvlariaNavigationTabListener listener) {
		this.listener = listener;
	}

	/**
	 * The index is stored before the switch, so a value outside 0–3 still becomes currentTabIndex
	 * but changes no view and calls no listener. The onboarding config and the profile handle are
	 * read on every call, even for tabs that ignore them.
	 */
	public void setTabIndex(final int tabIndex) {
		currentTabIndex = tabIndex;
		final int onboardingConfig = SocialProfileService.getDefault().getOnboardingConfig();
		final String handle = ProfileService.getInstance().getCurrentProfile().getHandle();
		switch (tabIndex) {
			case 0:
				homeTab.setSelected(true);
				socialTab.setSelected(false);
				deviceTab.setSelected(false);
				profileTab.setSelected(false);

				navBar.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (isHomeZoomReaveled) {
					changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);
				} else {
					changeTabStyle(R.drawable.tab_indicator_ab_white, R.color.misfitx_tab_white_text_color_selector);
				}

				// This uses the tab's current on-screen position, so it is only meaningful after
				// layout.
				touchPoint = new Point(getCurrentPoint(homeTab));
				currentRadius = homeTab.getHeight() / 2;
				listener.onTabSelected(tabIndex);
				// Direction 0 is reported for home and device, and -1 for social.
				listener.onPointSelected(touchPoint, currentRadius, 0);
				break;
			case 1:
				homeTab.setSelected(false);
				socialTab.setSelected(true);
				deviceTab.setSelected(false);
				profileTab.setSelected(false);

				navBar.setBackgroundColor(getResources().getColor(R.color.transparent));
				changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);

				touchPoint = new Point(getCurrentPoint(socialTab));
				currentRadius = socialTab.getHeight() / 2;

				listener.onTabSelected(tabIndex);
				// Social reports its point only when onboarding counts as completed. The tab is
				// still selected either way.
				if (checkOnboarding(onboardingConfig)) {
					listener.onPointSelected(touchPoint, currentRadius, -1);
				}
				break;
			case 2:
				homeTab.setSelected(false);
				socialTab.setSelected(false);
				deviceTab.setSelected(true);
				profileTab.setSelected(false);

				// The device tab always gets a white bar with the colored tab style.
				navBar.setBackgroundColor(getResources().getColor(R.color.white));
				changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);

				touchPoint = new Point(getCurrentPoint(deviceTab));
				currentRadius = deviceTab.getHeight() / 2;
				listener.onTabSelected(tabIndex);
				listener.onPointSelected(touchPoint, currentRadius, 0);
				break;
			case 3:
				homeTab.setSelected(false);
				socialTab.setSelected(false);
				deviceTab.setSelected(false);
				profileTab.setSelected(true);

				// The profile uses the transparent bar only when onboarding is completed and a
				// handle exists. Otherwise it falls back to the white bar with colored tabs.
				if (checkOnboarding(onboardingConfig) && handle != null) {
					navBar.setBackgroundColor(getResources().getColor(R.color.transparent));
					if (isProfileZoomReaveled) {
						changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);
					} else {
						changeTabStyle(R.drawable.tab_indicator_ab_white, R.color.misfitx_tab_white_text_color_selector);
					}
				} else {
					navBar.setBackgroundColor(getResources().getColor(R.color.white));
					changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);
				}

				touchPoint = new Point(getCurrentPoint(profileTab));
				currentRadius = profileTab.getHeight() / 2;
				// Profile reports only the tab change and never calls onPointSelected.
				listener.onTabSelected(tabIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * Listener for user interaction with the navigation bar element when he click on it.
	 */
	public interface EvlariaNavigationTabListener {
		void onTabSelected(int index);

		void onPointSelected(Point touchPoint, int radius, int direction);
	}
}
