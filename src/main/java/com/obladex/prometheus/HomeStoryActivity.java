/*
 * Hosts the app's main paged home screen, keeping a view pager, a bottom navigation bar and a
 * custom toolbar showing the same tab. A pager swipe or a tab tap both update the toolbar, the
 * action bar background and the onboarding or setup views for the chosen index. Event-bus
 * subscribers handle jumping to the profile tab, restyling the navigation bar and sliding the
 * pull-to-refresh layout as content scrolls. The activity also keeps a reference-counted
 * pull-to-refresh loading indicator. Background sync and alarm scheduling start in onCreate, and
 * social data pulls run on every resume.
 */
package com.obladex.prometheus;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.event.NaviToProfileEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.ScrollEvent;
import com.obladex.prometheus.event.ZoomNaviEvent;
import com.obladex.prometheus.fragment.social.MisfitxOnbroadingFragment;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.story.DeviceFragment;
import com.obladex.prometheus.story.FirstSetupProfileDetailFragment;
import com.obladex.prometheus.story.HomeFragmentPagerAdapter;
import com.obladex.prometheus.story.HomeFragmentX;
import com.obladex.prometheus.story.ProfileDashboardFragment;
import com.obladex.prometheus.story.ProfileDetailFragmentX;
import com.obladex.prometheus.story.ProfileSetupFragment;
import com.obladex.prometheus.story.SocialDashboardFragmentX;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.LinkedViewPager;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;
import com.obladex.prometheus.widgets.EvlariaXShineToolBar;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicInteger;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class HomeStoryActivity extends BaseActionBarActivity implements OnRefreshListener {

    HomeFragmentPagerAdapter mHomeFragmentPagerAdapter;
    LinkedViewPager mViewPager;
    private EvlariaNavigationBar navigationBar;
    // member variables
    private int currentReavealRadius;
    private Point currentNaviPoint;
    /**
     * Holds the pager's force-drag flag from when tab 0 was last left, so it can be put back on
     * return to tab 0.
     */
    private boolean forceDragState = false;
    public static final String TAG = "HomeStoryActivity";
    private PullToRefreshLayout loadingIndicator;
    private EvlariaXShineToolBar toolBar;
    private int currentIndex;
    /**
     * Counts outstanding showLoadingProgress calls, so the indicator only stops once every caller
     * has hidden it.
     */
    private AtomicInteger loadingStatus = new AtomicInteger(0);
    public static final String NAVIGAION_ZOOMED_STATE = "NAVIGAION_ZOOMED_STATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "HomeStoryActivity==onCreate()");

        // Window features must be requested before super.onCreate and setContentView; a later
        // request throws.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_story);
        // Order matters: setupView and initializeView both use toolBar, and initializeView also
        // needs navigationBar and mViewPager from setupView.
        setUpToolbar();
        setupView();
        initializeView();

        // Registered only after the views exist, because the bus handlers touch navigationBar,
        // toolBar and loadingIndicator.
        PrometheusBus.main.register(this);
        // Periodic sync and the boot receiver start only on supported devices; the midnight alarm
        // below is scheduled on every device.
        if (VersionCheckService.hasBTLEAndOSSupport(this)) {
            BackgroundJobsHelper.startSchedulingBackgroundSyncing(this);
            BackgroundJobsHelper.startReceiveBootEvent(this);
        }
        BackgroundJobsHelper.scheduleMidnightClockAlarm(this);
    }

    private void initializeView() {
        toolBar.setDelegate(new EvlariaXShineToolBar.ShineToolBarDelegate() {

            @Override
            public void onSelectSpinnerItem(int index, String selectedOption, int layoutId) {
            }

            @Override
            public void onClickOnActionBarItem(int id) {
                // Takes the first fragment in the support fragment manager's list and casts it to
                // HomeFragmentX; only action id 2 does anything, switching that fragment to the
                // toolbar's current graph type.
                HomeFragmentX todayFragmet = (HomeFragmentX) getSupportFragmentManager().getFragments().get(0);
                switch (id) {
                    case 2:
                        todayFragmet.switchToGraphView(toolBar.getCurrentGraphType());
                        break;

                    default:
                        break;
                }
            }
        });

        navigationBar.setListener(new EvlariaNavigationBar.EvlariaNavigationTabListener() {

            @Override
            public void onTabSelected(int position) {
                Log.d(TAG, "onTabSelected " + position);
                mViewPager.setCurrentItem(position);
                toolBar.refreshViewForTabIndex(position);
                setActionBarVisibility(position);
                checkShowingSetupText(position);
                // Example: on tab 0 with force drag true, tapping tab 2 saves true and disables
                // it; tapping tab 1 from tab 2 leaves the saved value alone because currentIndex
                // is 2; tapping tab 0 restores true.
                if (position != 0) {
                    if (currentIndex == 0) {
                        forceDragState = getHomeViewPager().getForceDrag();
                    }
                    getHomeViewPager().setForceDrag(false);
                } else if (position == 0) {
                    getHomeViewPager().setForceDrag(forceDragState);
                }
            }

            @Override
            public void onPointSelected(Point point, int reavealRadius, int radiusWithBlackEdge) {
                int[] cord = { point.x, point.y };
                // Only the tapped point and reveal radius are kept; the edge radius is not used.
                currentNaviPoint = point;
                currentReavealRadius = reavealRadius;
            }
        });

        // An intent extra "position" of 2 opens on the devices tab; a missing extra (-1) or any
        // other value opens tab 0.
        if (getIntent().getIntExtra("position", -1) == 2) {
            naviToDeviceFragment();
        } else {
            toolBar.refreshViewForTabIndex(0);
            navigationBar.setTabIndex(0);
        }
    }

    private void setUpToolbar() {
        toolBar = (EvlariaXShineToolBar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolBar);
    }

    private void setupView() {
        currentNaviPoint = new Point();
        navigationBar = (EvlariaNavigationBar) findViewById(R.id.misfitx_navigation_tab);
        mHomeFragmentPagerAdapter = new HomeFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager = (LinkedViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive instead of destroying them
        // on swipe.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mHomeFragmentPagerAdapter);
        mViewPager.setOnPageChangeListener(new LinkedViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                navigationBar.setTabIndex(position);
                toolBar.refreshViewForTabIndex(position);
                setActionBarVisibility(position);
                checkShowingSetupText(position);
                // Runs after setActionBarVisibility, so on tab 1 its choice of social text or
                // spinner is the one that stays visible.
                setReavealVisibility(position);
                changeActionbarBackgroundColor(position);
                // currentIndex is set after the UI updates, and onTabSelected reads it to know
                // which tab was left.
                currentIndex = position;
                postFlurryEvents(position);
            }
        });

        loadingIndicator = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // A setup failure is only printed; loadingIndicator stays assigned, so the progress
        // methods can still call it.
        try {
            ActionBarPullToRefresh.from(this)
                                  .allChildrenArePullable()
                                  .listener(this)
                                  .setup(loadingIndicator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postFlurryEvents(int position) {
        // Only the profile (1) and devices (2) pages log a user event; other positions log
        // nothing.
        switch (position) {
            case 1:
                UserEventManager.sharedInstance().logEvent("m_evlaria_profile");
                break;
            case 2:
                UserEventManager.sharedInstance().logEvent("m_evlaria_devices");
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrometheusBus.main.unregister(this);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "current index is " + getCurrentPageIndex());
        // Page 0 closes the activity; on page 2 an alias edit in progress gets the back press
        // first; every other page returns to page 0.
        if (getCurrentPageIndex() == 0) {
            finish();
        } else if (getCurrentPageIndex() == 2) {
            DeviceFragment deviceFragmet = (DeviceFragment) mHomeFragmentPagerAdapter.getItem(2);
            if (deviceFragmet.isEditingAlias()) {
                deviceFragmet.onBackPressed();
            } else {
                naviToHomeFragment();
            }
        } else {
            naviToHomeFragment();
        }
    }

    protected void changeRevealBackgroud(int position) {
        switch (position) {
            case 0:
                break;
            case 1: {
                break;
            }
            case 2:
                break;
            case 3:
                break;
        }
    }

    public SocialDashboardFragmentX.ChangeCurrentFragmentInSocialDelegate changeFragmentDelegate =
            new SocialDashboardFragmentX.ChangeCurrentFragmentInSocialDelegate() {

                @Override
                public void changeCurrentFragment(int fragmentIndex) {
                    Fragment currentFragment = ((SocialDashboardFragmentX) mHomeFragmentPagerAdapter.getItem(1)).getCurrentFragment();
                }
            };

    private void setActionBarVisibility(int position) {
        // Only tab 1 is handled. With no current child fragment the bars stay as they were; the
        // onboarding fragment shows the social text and any other child shows the spinner.
        if (position == 1) {
            SocialDashboardFragmentX socialFragment =
                    (SocialDashboardFragmentX) mHomeFragmentPagerAdapter.getItem(1);
            Fragment currentFragment = socialFragment.getCurrentFragment();
            // The delegate is set again on every visit to tab 1.
            socialFragment.setDelegate(changeFragmentDelegate);
            if (currentFragment != null) {
                if (currentFragment.getClass().equals(MisfitxOnbroadingFragment.class)) {
                    showSocailOnboardingBars(false);
                } else {
                    showSocailOnboardingBars(true);
                }
            }
        }
    }

    private void naviToDeviceFragment() {
        Log.d(TAG, "navigate to device fragment");
        toolBar.refreshViewForTabIndex(2);
        navigationBar.setTabIndex(2);
        changeActionbarBackgroundColor(2);
    }

    private void naviToHomeFragment() {
        // Returning home moves the pager itself, unlike naviToDeviceFragment and
        // naviToProfileFragment, which only update the bars and backgrounds.
        mViewPager.setCurrentItem(0);
        toolBar.refreshViewForTabIndex(0);
        navigationBar.setTabIndex(0);
        changeActionbarBackgroundColor(0);
    }

    private void naviToProfileFragment() {
        navigationBar.setTabIndex(3);
        toolBar.refreshViewForTabIndex(3);
        setActionBarVisibility(3);
        checkShowingSetupText(3);
        setReavealVisibility(3);
        changeActionbarBackgroundColor(3);
    }

    @Subscribe
    public void handleNaviToProfileEvent(NaviToProfileEvent event) {
        naviToProfileFragment();
    }

    @Subscribe
    public void handleZoomNavigationbar(ZoomNaviEvent event) {
        boolean zoomout = event.isZoomOut();
        Point point = event.getPoint();
        // Zooming out applies the tab_indicator_ab_misfitx style; zooming in applies the white
        // style. The event's point is read but not used.
        if (zoomout) {
            navigationBar.changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);
        } else {
            navigationBar.changeTabStyle(R.drawable.tab_indicator_ab_white, R.color.misfitx_tab_white_text_color_selector);
        }
    }

    private void changeActionbarBackgroundColor(int index) {
        // Tabs 0 and 1 get a transparent bar and tab 2 gets white. Tab 3 is transparent only when
        // the onboarding config is 0 and white otherwise; any other index leaves the background
        // unchanged.
        int result = SocialProfileService.getDefault().getOnboardingConfig();
        switch (index) {
            case 0:
            case 1:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                break;
            case 2:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.white));
                break;
            case 3:
                if (checkOnboarding(result)) {
                    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                } else {
                    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.white));
                }
                break;

            default:
                break;
        }
    }

    protected void setReavealVisibility(int position) {
        int result = SocialProfileService.getDefault().getOnboardingConfig();

        // On tab 1, config 0 shows the spinner (flag true); any other config shows the social
        // text.
        if (position == 1) {
            if (!checkOnboarding(result)) {
                showSocailOnboardingBars(false);
            } else {
                showSocailOnboardingBars(true);
            }
        }
    }

    private void showSocailOnboardingBars(boolean flag) {
        // Exactly one of the two views is visible afterwards: true shows the today/yesterday
        // spinner and false shows the social text view.
        if (flag) {
            toolBar.getTodaySocialTv().setVisibility(View.GONE);
            toolBar.getChooseTodayYesterdaySpinner().setVisibility(View.VISIBLE);
        } else {
            toolBar.getTodaySocialTv().setVisibility(View.VISIBLE);
            toolBar.getChooseTodayYesterdaySpinner().setVisibility(View.GONE);
        }
    }

    private boolean checkOnboarding(int result) {
        // Only config 0 counts as true; 1, 2 and every other value give false.
        switch (result) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return false;
            default:
                return false;
        }
    }

    private void checkShowingSetupText(int index) {
        if (index == 3) {
            ProfileDashboardFragment profileDashboard = (ProfileDashboardFragment) mHomeFragmentPagerAdapter.getItem(3);
            Fragment current = profileDashboard.getCurrentFragment(getSupportFragmentManager());

            if (current != null) {
                // Classes are compared exactly, so subclasses do not match; a null or other
                // fragment leaves the toolbar's setup view unchanged. The three setup fragments
                // map to 0, 1 and 2.
                if (current.getClass().equals(ProfileSetupFragment.class)) {

                    toolBar.setFirstSetupViewVisibility(0);
                } else if ((current.getClass().equals(FirstSetupProfileDetailFragment.class))) {
                    toolBar.setFirstSetupViewVisibility(1);
                } else if ((current.getClass().equals(ProfileDetailFragmentX.class))) {
                    toolBar.setFirstSetupViewVisibility(2);
                }
            }
        }
    }

    /*
     * OnRefreshListener's onRefreshStarted method implement
     */
    @Override
    public void onRefreshStarted(View view) {
    }

    public LinkedViewPager getHomeViewPager() {
        return mViewPager;
    }

    public int getCurrentPageIndex() {
        return mViewPager.getCurrentItem();
    }

    public void showLoadingProgress() {
        Log.d(TAG, "show progress");
        loadingStatus.incrementAndGet();
        loadingIndicator.setRefreshing(true);
    }

    public void hideLoadingProgress() {
        Log.d(TAG, "hide progress: loading status " + loadingStatus.get());
        // Calling hide with the count at 0 returns without decrementing, so the count never goes
        // negative.
        if (loadingStatus.get() == 0) {
            return;
        }
        // Example: two shows make the count 2; the first hide leaves 1 and the indicator keeps
        // spinning; the second hide reaches 0 and completes the refresh.
        if (loadingStatus.decrementAndGet() != 0) {
            return;
        }
        loadingIndicator.setRefreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Current-day values are reset on every resume, and the two SocialAPI pulls run only when
        // a network is available.
        PrometheusUtils.resetTheCurrentDayValues();
        if (PrometheusUtils.isNetworkAvailable()) {
            APIClientX.SocialAPI.pullRunkeeperData();
            APIClientX.SocialAPI.pullMapMyFitnessData();
        }
    }

    public void animateActionbar(int y) {
        // Skips when the layout is already at y. Otherwise it animates translationY from its
        // current value to y over 500 ms, hiding the toolbar while the value is negative. Example:
        // animating to -100 hides it as soon as the value drops below 0.
        if (ViewHelper.getTranslationY(loadingIndicator) != y) {
            ValueAnimator animatorY = ValueAnimator.ofFloat(ViewHelper.getTranslationY(loadingIndicator), y).setDuration(500);
            animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewHelper.setTranslationY(loadingIndicator, value);
                    if (value < 0) {
                        toolBar.setVisibility(View.GONE);
                    } else {
                        toolBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            animatorY.start();
        }
    }

    protected int getScreenHeight() {
        View homeContainer = findViewById(android.R.id.content);
        // Returns 0 until the content view has been laid out.
        return homeContainer.getHeight();
    }

    public EvlariaXShineToolBar getCustomActionBar() {
        return toolBar;
    }

    public PullToRefreshLayout getPullToRefreshLayout() {
        return loadingIndicator;
    }

    public EvlariaNavigationBar getNavigationBar() {
        return navigationBar;
    }

    @Subscribe
    public void handleScorllActionbarEvent(ScrollEvent event) {
        // The float scroll offset is truncated toward zero before animating.
        animateActionbar((int) event.getScrollY());
    }
}
