/*
 * Drives a scrollable home screen that shows activity or sleep data for one day, week or month at
 * a time, each in its own horizontal pager with a linked story pager beneath it. onCreate
 * registers with two event buses, and onCreateView binds views from the layout and the hosting
 * HomeStoryActivity before initialize builds every adapter from the date lists of HomeDataLoader
 * and SummaryService. Three shared fields (currentActivityType, currentSummaryViewType,
 * currentGraphViewType) and one position per period decide which pagers are visible, what the
 * number card shows and whether pull-to-refresh is on. Bus handlers reload loader data and refresh
 * cached child fragments after syncs, session edits, goal changes and day changes, while scroll
 * callbacks drive parallax and the navigation bar zoom.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.chart.Tools;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.common.BusProvider;
import com.obladex.prometheus.domain.deletesession.DeleteActivitySessionEvent;
import com.obladex.prometheus.domain.deletesession.DeleteSleepSessionEvent;
import com.obladex.prometheus.domain.savesession.SaveActivitySessionEvent;
import com.obladex.prometheus.domain.savesession.SaveSleepSessionEvent;
import com.obladex.prometheus.event.AddNewDayEvent;
import com.obladex.prometheus.event.EnablePullToSyncEvent;
import com.obladex.prometheus.event.HighlightViewEvent;
import com.obladex.prometheus.event.MoreDailyDataLoadFinishEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.event.StopRippleEvent;
import com.obladex.prometheus.event.UnitChangeEvent;
import com.obladex.prometheus.event.ZoomNaviEvent;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.presenter.TimezonePresenter;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.story.enums.ActivityType;
import com.obladex.prometheus.story.enums.SummaryViewType;
import com.obladex.prometheus.story.event.MonthlySummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.event.SettingGoalChangeEvent;
import com.obladex.prometheus.story.event.SummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.event.SyncDataFinishedEvent;
import com.obladex.prometheus.story.event.WeeklySummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.model.ui.DailyActivityUIData;
import com.obladex.prometheus.story.model.ui.DailySleepUIData;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.model.ui.SummaryGraphData;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DeviceUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.WidgetUtils;
import com.obladex.prometheus.view.TimezoneDetectedView;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.LinkedViewPager;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;
import com.obladex.prometheus.widgets.EvlariaXDetailNumberCard;
import com.obladex.prometheus.widgets.EvlariaXShineToolBar;
import com.obladex.prometheus.widgets.ObservableScrollView;
import com.obladex.prometheus.widgets.RevealColorView;
import com.obladex.prometheus.widgets.RippleBackground;
import com.obladex.prometheus.widgets.StretchViewPager;
import com.obladex.prometheus.widgets.tutorialview.ShowTutorialBuilder;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Handles clicks on the two tabs, receives scroll callbacks from the observable scroll view, and
 * is the view side of the timezone presenter created in onCreate.
 */
public class HomeFragmentX extends Fragment implements View.OnClickListener, ObservableScrollView.Callbacks, TimezoneDetectedView {
    private static final String TAG = "HomeFragmentX";
    /**
     * This constant and the next hold the same value and are passed as the two key arguments to
     * the shared-preferences getBoolean and saveBoolean calls in showTutorial.
     */
    public static final String TUTORIAL_JSON_KEY = "tutorial_viewed";
    public static final String TAG_AND_REF = "tutorial_viewed";

    private EvlariaNavigationBar evlariaNavigationBar;
    private EvlariaXShineToolBar evlariaXShineActionBar;

    private SwipeRefreshLayout mHomeStoryFragmentContainer;
    private FrameLayout mHomeScrollViewChild;
    private FrameLayout mSessionPhotoContainer;
    private LinearLayout mDetailsContainer;
    private FixedHeightListView storyListView;
    /**
     * The ring pager and both bar graph pagers are indexed by progressDates, so one index means
     * the same day in all three; weeklyVp and monthlyVp are indexed by the weekly and monthly
     * start dates.
     */
    private LinkedViewPager progressVp, weeklyVp, monthlyVp, activityBarGraphVp, sleepBarGraphVp;
    /**
     * Story pagers are moved along with a graph pager through setFollowViewPager; which graph
     * pager each one follows is changed in switchStory, switchToGraphView and
     * switchGraphUnderBarType.
     */
    private StretchViewPager dailyStoryVp,
            weeklyActivityStoryVp, weeklySleepStoryVp,
            monthlyActivityStoryVp, monthlySleepStoryVp;

    private HomeProgressPagerAdapter homeProgressPagerAdapter;
    private ActivityBarGraphPagerAdapter activityGraphAdapter;
    private SleepBarGraphPagerAdapter sleepBarGraphPagerAdater;
    private CurveGraphPagerAdapter weeklyCurveAdapter, monthlyCurveAdapter;
    private DailyStoryAdapter dailyStoryAdapter;
    private StorySummaryAdapter weeklyActivityStoryAdapter, weeklySleepStoryAdapter,
    monthlyActivityStoryAdapter, monthlySleepStoryAdapter;
    private SleepSummaryStoryAdapter sleepSummaryStoryAdapter;
    private ActivitySummaryStoryAdapter activitySummaryStoryAdapter;
    private StoryListAdapter storyListAdapter;

    private View activityTabView, sleepTabView;
    private View activityTriangle, sleepTriangle;
    private ImageView activityTabIv, sleepTabIv;
    private TextView activityTabTv, sleepTabTv;
    private EvlariaXDetailNumberCard numberCard;

    private ObservableScrollView mHomeScrollView;
    private int mMinHeaderHeight;
    private int mHeaderHeight;
    /**
     * Scroll distance at which the header counts as fully collapsed; set in initializeScorll and
     * used both as the scroll target of the home tab and as the cap in onScrollChanged.
     */
    private int mMinHeaderTranslation;
    private ImageView logoIv;
    private int actionBarHeight;
    private TextView storyTitleTv;
    /**
     * Holds an ActivityType value; it picks the ring type, the bar pager, the curve data, the
     * story pager and the ripple color.
     */
    private int currentActivityType;
    /**
     * 1 shows the circular progress pager; any other value shows the bar graph pager of the
     * current activity type (0 is the value tested elsewhere).
     */
    private int currentGraphViewType;
    /**
     * Holds a SummaryViewType value; DAY uses the progress-date pagers, WEEK and MONTH use the
     * curve pagers and their start-date lists.
     */
    private int currentSummaryViewType;
    private Context context;

    private boolean isShowActionbar;

    private RippleBackground rippleBackground;

    private View.OnClickListener changeUpperViewPagerListener;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private View.OnTouchListener disableVerticalScrollListner;
    GestureDetector tapGestureDetector;

    /**
     * Index into progressDates of the day on screen; onPositionChange sets it from the ring and
     * bar pagers, and the last index is the newest day.
     */
    private int currentPosition = 0;
    /**
     * Index into weeklyStartDates and monthlyStartDates respectively, updated by the pagers'
     * onPageSelected and reset to the last index on a date-type switch.
     */
    private int currentWeekPosition = 0;
    private int currentMonthPosition = 0;

    private TextView homeNavTv;
    private int navigationbarHeight;

    private View homeBackContainer;
    private RevealColorView revealColorView;
    /**
     * True while the header is expanded and zoomNavibar(false) was the last zoom applied; false
     * after zoomNavibar(true). The scroll handler and the home tab listener both flip it.
     */
    private boolean isNaviZoomed = true;
    private boolean isChangeViewPagerMargin;
    private float currentSlidingoffset;


    private ImageView homeBgIv;

    private HomeDataLoader homeDataLoader;
    private SummaryService summaryService;
    private SyncShineCommunicator service;

    private String currentDayString;
    /**
     * Set in onResume and cleared in onStop, so dayChangedHandler only rebuilds the screen while
     * the fragment is started.
     */
    private boolean isUIVisible = false;

    private Spinner graphTypeSpinner;

    /**
     * References taken from the loader and the summary service at init; the position fields above
     * index these lists, so an index must be below the matching size before any get call.
     */
    private List<String> progressDates;
    private List<String> weeklyStartDates;
    private List<String> monthlyStartDates;

    private View.OnClickListener autoScrollListner;
    private View footerView;

    private boolean isTutorialView = false;

    private TimezonePresenter timezonePresenter;

    /**
     * The listeners are built here, before any view exists, so each one reads the view fields only
     * when an event fires, after onCreateView has assigned them.
     */
    public HomeFragmentX() {
        // Toggles the action bar's right image and then switches to whatever graph type the action
        // bar now reports, so the image and the visible pager change together.
        changeUpperViewPagerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evlariaXShineActionBar.changeRightImage();
                switchToGraphView(evlariaXShineActionBar.getCurrentGraphType());
            }
        };
        // The spinner is stopped at once and the ripple serves as the progress indicator; the
        // ripple starts only when the manual sync request is accepted and is stopped again by the
        // sync-finished or stop-ripple events.
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (DeviceUtils.getInstance(getActivity()).startManualSync()) {
                    rippleBackground.startRippleAnimation();
                }
                mHomeStoryFragmentContainer.setRefreshing(false);
                // judgeFromCurrentActivityType returns a color resource id chosen by the current
                // tab.
                rippleBackground.setRippleColor(judgeFromCurrentActivityType());
            }
        };
        // Disables pull-to-refresh while a pager is dragged and treats a touch without movement as a click
        disableVerticalScrollListner = new View.OnTouchListener() {
            // Records whether any ACTION_MOVE arrived since the last ACTION_DOWN, so a touch that
            // never moved can be treated as a tap.
            private boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moved = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A touch released without movement is forwarded as a click on the ring
                        // pager.
                        if (!moved) {
                            progressVp.performClick();
                        }
                        // Pull-to-refresh comes back only in day mode with the ring view on the
                        // last (newest) page, the same rule setRefreshLayoutAbility applies.
                        if (currentGraphViewType == 1 && currentSummaryViewType == SummaryViewType.DAY
                                && currentPosition == homeProgressPagerAdapter.getCount() - 1) {
                            mHomeStoryFragmentContainer.setEnabled(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Refresh is switched off while the finger moves so the swipe-refresh
                        // layout does not take a horizontal drag as a pull.
                        mHomeStoryFragmentContainer.setEnabled(false);
                        moved = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture gets the same treatment as a release, with the
                        // refresh check done before the tap forwarding.
                        if (currentGraphViewType == 1 && currentSummaryViewType == SummaryViewType.DAY
                                && currentPosition == homeProgressPagerAdapter.getCount() - 1) {
                            mHomeStoryFragmentContainer.setEnabled(true);
                        }
                        if (!moved) {
                            progressVp.performClick();
                        }
                        break;
                    default:
                        break;
                }
                // Every event is also fed to the tap detector; returning false leaves the event to
                // the pager so swiping keeps working.
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        };
        // Listener on the home tab: when that tab is already selected it toggles the scroll view
        // between the top and the collapsed offset, zooming the navigation bar to match; otherwise
        // it only selects the home tab.
        autoScrollListner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (evlariaNavigationBar.getCurrentTabIndex() == 0) {
                    if (!isNaviZoomed) {
                        mHomeScrollView.scrollTo(0, 0);
                        zoomNavibar(false);
                        isNaviZoomed = true;
                    } else {
                        mHomeScrollView.scrollTo(0, mMinHeaderTranslation);
                        zoomNavibar(true);
                        isNaviZoomed = false;
                    }
                } else {
                    evlariaNavigationBar.setTabIndex(0);
                }
            }
        };
        // A confirmed single tap does the same as changeUpperViewPagerListener; waiting for
        // confirmation keeps a double tap from toggling the graph twice.
        tapGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                evlariaXShineActionBar.changeRightImage();
                switchToGraphView(evlariaXShineActionBar.getCurrentGraphType());
                return false;
            }
        });
    }

    /**
     * Requires the host to be a HomeStoryActivity, since the navigation bar, action bar and
     * graph-type spinner come from it; must run before initialize, which uses every field assigned
     * here.
     */
    private void assignViews(View fragmentView, LayoutInflater inflater) {
        context = getActivity();
        evlariaNavigationBar = ((HomeStoryActivity)getActivity()).getNavigationBar();
        evlariaXShineActionBar = ((HomeStoryActivity) getActivity()).getCustomActionBar();
        logoIv = evlariaXShineActionBar.getLogoView();
        homeNavTv = evlariaNavigationBar.getHomeTab();
        // The navigation bar background is made transparent so the home header shows through it
        // until the reveal view paints behind it.
        evlariaNavigationBar.getNavBar().setBackgroundColor(getResources().getColor(R.color.transparent));
        mHomeStoryFragmentContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.home_story_fragment_container);
        mHomeScrollView = (ObservableScrollView) fragmentView.findViewById(R.id.home_scroll_view);
        mHomeScrollViewChild = (FrameLayout) fragmentView.findViewById(R.id.home_scroll_view_child);
        mSessionPhotoContainer = (FrameLayout) fragmentView.findViewById(R.id.session_photo_container);
        homeBackContainer = fragmentView.findViewById(R.id.home_detail_info_container);
        homeBgIv = (ImageView) fragmentView.findViewById(R.id.home_background_iw);

        mDetailsContainer = (LinearLayout) fragmentView.findViewById(R.id.details_container);

        storyListView = (FixedHeightListView) fragmentView.findViewById(R.id.misfitx_story_lv);

        rippleBackground = (RippleBackground) fragmentView.findViewById(R.id.home_ripple_background);

        progressVp = (LinkedViewPager) fragmentView.findViewById(R.id.home_progress_vp);
        activityBarGraphVp = (LinkedViewPager) fragmentView.findViewById(R.id.home_bar_graph_vp);
        sleepBarGraphVp = (LinkedViewPager) fragmentView.findViewById(R.id.home_sleep_bar_graph_vp);
        weeklyVp = (LinkedViewPager)fragmentView.findViewById(R.id.home_weekly_summary_vp);
        monthlyVp = (LinkedViewPager) fragmentView.findViewById(R.id.home_monthly_summary_vp);
        dailyStoryVp = (StretchViewPager) fragmentView.findViewById(R.id.home_story_vp);
        weeklyActivityStoryVp = (StretchViewPager)fragmentView.findViewById(R.id.home_story_week_activity_vp);
        weeklySleepStoryVp = (StretchViewPager)fragmentView.findViewById(R.id.home_story_week_sleep_vp);
        monthlyActivityStoryVp = (StretchViewPager)fragmentView.findViewById(R.id.home_story_month_activity_vp);
        monthlySleepStoryVp = (StretchViewPager)fragmentView.findViewById(R.id.home_story_month_sleep_vp);

        activityTabView = fragmentView.findViewById(R.id.activity_tab);
        sleepTabView = fragmentView.findViewById(R.id.sleep_tab);
        sleepTriangle = fragmentView.findViewById(R.id.sleep_tab_triangle);
        activityTriangle = fragmentView.findViewById(R.id.activity_tab_triangle);
        activityTabIv = (ImageView) fragmentView.findViewById(R.id.home_activity_tab_iv);
        sleepTabIv = (ImageView) fragmentView.findViewById(R.id.home_sleep_tab_iv);
        activityTabTv = (TextView) fragmentView.findViewById(R.id.home_activity_tab_tv);
        sleepTabTv = (TextView) fragmentView.findViewById(R.id.home_sleep_tab_tv);

        numberCard = (EvlariaXDetailNumberCard) fragmentView.findViewById(R.id.misfitx_number_card);

        graphTypeSpinner = (Spinner) evlariaXShineActionBar.findViewById(R.id.action_choose_graph_type_spinner);

        revealColorView = (RevealColorView) fragmentView.findViewById(R.id.mifsitx_home_revealview);
        // The reveal view starts transparent; zoomNavibar later reveals white over it or hides it
        // again.
        revealColorView.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Takes the header collapse fraction from onScrollChanged, clamped to 0..1. At 1 it zooms the
     * bar and turns refresh off; between 0 and 1 it undoes a zoom once and keeps refresh off; at 0
     * it restores refresh only in day ring mode. For example, 0.5 after a full collapse calls
     * zoomNavibar(false) and sets isNaviZoomed to true.
     */
    private void changeReippleView(float homeOffset) {
        if (homeOffset == 1) {
            zoomNavibar(true);
            isNaviZoomed = false;
            mHomeStoryFragmentContainer.setEnabled(false);
        } else if (0 < homeOffset && homeOffset < 1) {
            if (!isNaviZoomed) {
                zoomNavibar(false);
                isNaviZoomed = true;
            }
            mHomeStoryFragmentContainer.setEnabled(false);
        } else if (0 == homeOffset) {
            // At the top, refresh is decided only in day ring mode; in week or month mode, or with
            // bar graphs, the enabled state is left as it was.
            if (currentSummaryViewType == SummaryViewType.DAY && currentGraphViewType == 1) {
                if (currentPosition == homeProgressPagerAdapter.getCount()-1) {
                    mHomeStoryFragmentContainer.setEnabled(true);

                } else {
                    mHomeStoryFragmentContainer.setEnabled(false);

                }
            }
        }
    }


    /**
     * Limits value to [min, max]: clamp(1.4f, 0, 1) gives 1 and clamp(-0.2f, 0, 1) gives 0.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Runs when the monthly pager reaches index 0 and the service can load more. Each monthly
     * adapter gets the new start dates before any pager is moved, so the target index exists in
     * every adapter when setCurrentItem is called.
     */
    private void expandMonthlyViewPager() {
        summaryService.expandMonthlyViewPager();
        monthlyCurveAdapter.setStartGraphDates(summaryService.getMonthlySummaryStartDates());
        monthlyCurveAdapter.notifyDataSetChanged();
        monthlyActivityStoryAdapter.setStartDates(summaryService.getMonthlySummaryStartDates());
        monthlyActivityStoryAdapter.notifyDataSetChanged();
        monthlySleepStoryAdapter.setStartDates(summaryService.getMonthlySummaryStartDates());
        monthlySleepStoryAdapter.notifyDataSetChanged();
        // All three monthly pagers are moved to the same index so the curve and both story pagers
        // stay on the same month.
        monthlyVp.setCurrentItem(summaryService.getExpandMonthCounts());
        monthlyActivityStoryVp.setCurrentItem(summaryService.getExpandMonthCounts());
        monthlySleepStoryVp.setCurrentItem(summaryService.getExpandMonthCounts());

    }

    /**
     * Asks the loader to extend the day range, then gives the same date list to the ring, both bar
     * and daily story adapters and moves each pager to the same index, keeping every day pager on
     * one date. Each adapter is updated before its pager moves so the index is in range.
     */
    private void expandViewPager() {
        homeDataLoader.expandViewPager();
        homeProgressPagerAdapter.setProgressDates(homeDataLoader.getProgessDates());
        homeProgressPagerAdapter.notifyDataSetChanged();
        progressVp.setCurrentItem(homeDataLoader.getExpandCounts());
        activityGraphAdapter.setActivityGraphDates(homeDataLoader.getProgessDates());
        activityGraphAdapter.notifyDataSetChanged();
        activityBarGraphVp.setCurrentItem(homeDataLoader.getExpandCounts());
        sleepBarGraphPagerAdater.setSleepGraphDates(homeDataLoader.getProgessDates());
        sleepBarGraphPagerAdater.notifyDataSetChanged();
        sleepBarGraphVp.setCurrentItem(homeDataLoader.getExpandCounts());
        dailyStoryAdapter.setStartDates(homeDataLoader.getProgessDates());
        dailyStoryAdapter.notifyDataSetChanged();
        dailyStoryVp.setCurrentItem(homeDataLoader.getExpandCounts());
    }

    /**
     * Weekly variant of the expansion: the adapters are only notified, with no new start-date list
     * passed, then all three weekly pagers go to the index from the service and the date text is
     * rebuilt for currentWeekPosition.
     */
    private void expandWeeklyViewPager() {
        Log.d(TAG, "expandWeeklyViewPager");
        summaryService.expandWeeklyViewPager();
        weeklyCurveAdapter.notifyDataSetChanged();
        weeklyVp.setCurrentItem(summaryService.getExpandWeekCounts());
        weeklyActivityStoryAdapter.notifyDataSetChanged();
        weeklyActivityStoryVp.setCurrentItem(summaryService.getExpandWeekCounts());
        weeklySleepStoryAdapter.notifyDataSetChanged();
        weeklySleepStoryVp.setCurrentItem(summaryService.getExpandWeekCounts());
        // Offset counts back from the newest week: with 12 start dates and position 9 it is 2,
        // which setDisplayedDate renders as a dated week label.
        switchActionBarDateText(weeklyStartDates.size() - 1 - currentWeekPosition, weeklyStartDates.get(currentWeekPosition));
    }

    /**
     * Builds both bar graph pagers on the progress dates, starting on the newest page. Their
     * selection handlers share onPositionChange with the ring pager and expand the range at index
     * 0 while the loader can load more.
     */
    private void initGraphAdapter() {
        activityGraphAdapter = new ActivityBarGraphPagerAdapter(getChildFragmentManager(), progressDates);
        activityBarGraphVp.setAdapter(activityGraphAdapter);
        // Starts on the last page, the newest day, matching the ring pager's start position.
        activityBarGraphVp.setCurrentItem(activityGraphAdapter.getCount() - 1);
        activityBarGraphVp.setOnTouchListener(disableVerticalScrollListner);
        activityBarGraphVp.setOnPageChangeListener(new LinkedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "graph adapter page selected position " + position);
                onPositionChange(position);
                if (position == 0 && homeDataLoader.isCanLoadMore()) {
                    expandViewPager();
                }
                // The host pager gets setForceDrag(true) only on the newest page and false
                // anywhere else; the same rule is repeated in the other pagers' handlers.
                if(position == activityGraphAdapter.getCount()-1) {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(true);
                } else {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The daily story pager follows the bar pager as well; switchGraphUnderBarType and
        // switchToGraphView repoint it when the visible pager changes.
        activityBarGraphVp.setFollowViewPager(dailyStoryVp);

        // The sleep adapter gets the loader's current list directly, while the activity adapter
        // above uses the progressDates field taken in initProgressAdapters.
        sleepBarGraphPagerAdater= new SleepBarGraphPagerAdapter(getChildFragmentManager(), homeDataLoader.getProgessDates());
        sleepBarGraphVp.setAdapter(sleepBarGraphPagerAdater);
        sleepBarGraphVp.setCurrentItem(sleepBarGraphPagerAdater.getCount() - 1);
        sleepBarGraphVp.setOnPageChangeListener(new LinkedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "sleep graph adapter page selected position " + position);
                onPositionChange(position);
                if (position == 0 && homeDataLoader.isCanLoadMore()) {
                    expandViewPager();
                }
                if(position == sleepBarGraphPagerAdater.getCount()-1) {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(true);
                } else {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        sleepBarGraphVp.setOnTouchListener(disableVerticalScrollListner);

        sleepBarGraphVp.setFollowViewPager(dailyStoryVp);
    }

    /**
     * Builds the monthly curve pager on the service's month start dates and selects the last,
     * newest month. Called again from handleSummaryInitializeEvent, which replaces the adapter and
     * resets the position.
     */
    private void initMonthlyGraphView() {
        monthlyStartDates = summaryService.getMonthlySummaryStartDates();
        monthlyCurveAdapter = new CurveGraphPagerAdapter(getChildFragmentManager(), monthlyStartDates, SummaryViewType.MONTH);
        monthlyVp.setAdapter(monthlyCurveAdapter);
        monthlyVp.setOnTouchListener(disableVerticalScrollListner);
        currentMonthPosition = monthlyCurveAdapter.getCount() - 1;
        monthlyVp.setCurrentItem(currentMonthPosition);
        monthlyVp.setOnPageChangeListener(new LinkedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // A repeated selection of the current page is ignored, which also absorbs the call
                // made by setCurrentItem above.
                if (currentMonthPosition == position) {
                    return;
                }
                currentMonthPosition = position;

                // At index 0 with more months available, the range is extended and this selection
                // skips the date text and number card updates.
                if (position == 0 && summaryService.isCanLoadMoreMonth()) {
                    expandMonthlyViewPager();
                    return;
                }
                // Offset from the newest month: with 6 start dates and position 3 it is 2, so
                // setDisplayedDate builds the label from the month two back from now.
                switchActionBarDateText(monthlyStartDates.size() - 1 - position, null);
                // The card data is looked up by the month's start date; a missing entry hands null
                // to the card.
                numberCard.setData(summaryService.getMonthlyNumberCardDataHashMap().get(monthlyStartDates.get(position)));
                Log.d(TAG, "monthly page selected position: " + position + " " + monthlyStartDates.get(position));

                if(position == monthlyCurveAdapter.getCount()-1) {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(true);
                } else {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Fills the card for currentPosition, which initProgressAdapters set to the newest day; with
     * no dates it does nothing.
     */
    private void initNumberCardView() {
        if (CollectionUtils.isEmpty(progressDates)) {
            return;
        }
        numberCard.setData(homeDataLoader.getNumberCardDataHashMap().get(progressDates.get(currentPosition)));
    }

    /**
     * Creates the ring pager on the loader's progress dates and selects the newest day. It must
     * run before initGraphAdapter and initStoryAdapter, which read the progressDates field
     * assigned here.
     */
    private void initProgressAdapters() {
        Log.d(TAG, "init progress adapter");
        progressDates = homeDataLoader.getProgessDates();
        Log.d(TAG, "current progress size " + progressDates.size());
        homeProgressPagerAdapter = new HomeProgressPagerAdapter(getChildFragmentManager(), progressDates, ActivityType.ACTIVITY);
        progressVp.setAdapter(homeProgressPagerAdapter);
        // Two pages kept on each side, and a negative margin of 100 dp so neighbouring rings
        // overlap the centre page.
        progressVp.setOffscreenPageLimit(2);
        progressVp.setPageMargin((int) -Tools.fromDpToPx(100));
        progressVp.setOnTouchListener(disableVerticalScrollListner);
        currentPosition = homeProgressPagerAdapter.getCount()-1;
        progressVp.setCurrentItem(currentPosition);
        progressVp.setOnPageChangeListener(new LinkedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "progress adapter selected position " + position);
                onPositionChange(position);
                if (position == 0 && homeDataLoader.isCanLoadMore()) {
                    expandViewPager();
                }
                // currentPosition was just set by onPositionChange; off the newest page refresh is
                // turned off, and turning it back on is left to the touch listener and
                // changeReippleView.
                if(currentPosition != homeProgressPagerAdapter.getCount()-1) {
                    mHomeStoryFragmentContainer.setEnabled(false);
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(false);
                } else {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(true);
                }

                // The story pager is moved to the same day unless it is already there or the
                // position is 30.
                if(dailyStoryVp.getCurrentItem() != position && position != 30) {
                    dailyStoryVp.setCurrentItem(position);
                }

                // At position 30 the ring adapter's fragment cache is cleared.
                if(position == 30) {
                    homeProgressPagerAdapter.clearCache();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Returns at once when the loader has no story data, and then every story pager here is left
     * without an adapter. It must run after initWeeklyGraphView and initMonthlyGraphView because
     * it reads their start dates and positions.
     */
    private void initStoryAdapter() {
        if (homeDataLoader.getStoryDataHashMap().size() <= 0) {
            return;
        }
        dailyStoryAdapter = new DailyStoryAdapter(getChildFragmentManager(), progressDates);
        dailyStoryVp.setAdapter(dailyStoryAdapter);
        // Starts on the newest day so it lines up with the ring pager's last page.
        dailyStoryVp.setCurrentItem(dailyStoryAdapter.getCount()-1);
        dailyStoryVp.setOffscreenPageLimit(2);
        dailyStoryVp.setOnPageChangeListener(new LinkedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "daily story view pager selected " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

//------------------story summary part---------------------------


        weeklyActivityStoryAdapter = new StorySummaryAdapter(getChildFragmentManager(), weeklyStartDates, SummaryViewType.WEEK, ActivityType.ACTIVITY);
        // Each summary story pager starts at the current week or month index and follows its curve
        // pager; the sleep versions are hidden until switchStory shows them.
        weeklyActivityStoryVp.setAdapter(weeklyActivityStoryAdapter);
        weeklyActivityStoryVp.setCurrentItem(currentWeekPosition);
        weeklyActivityStoryVp.setFollowViewPager(weeklyVp);

        weeklySleepStoryAdapter = new StorySummaryAdapter(getChildFragmentManager(), weeklyStartDates, SummaryViewType.WEEK, ActivityType.SLEEP);
        weeklySleepStoryVp.setAdapter(weeklySleepStoryAdapter);
        weeklySleepStoryVp.setCurrentItem(currentWeekPosition);
        weeklySleepStoryVp.setFollowViewPager(weeklyVp);

        monthlyActivityStoryAdapter = new StorySummaryAdapter(getChildFragmentManager(), monthlyStartDates, SummaryViewType.MONTH, ActivityType.ACTIVITY);
        monthlyActivityStoryVp.setAdapter(monthlyActivityStoryAdapter);
        monthlyActivityStoryVp.setCurrentItem(currentMonthPosition);
        monthlyActivityStoryVp.setFollowViewPager(monthlyVp);


        monthlySleepStoryAdapter = new StorySummaryAdapter(getChildFragmentManager(), monthlyStartDates, SummaryViewType.MONTH, ActivityType.SLEEP);
        monthlySleepStoryVp.setAdapter(monthlySleepStoryAdapter);
        monthlySleepStoryVp.setCurrentItem(currentMonthPosition);
        monthlySleepStoryVp.setFollowViewPager(monthlyVp);
    }

    /**
     * Builds the weekly curve pager on the service's week start dates and selects the newest week;
     * unlike the monthly pager no touch listener is attached here.
     */
    private void initWeeklyGraphView() {
        Log.d(TAG, "initWeeklyGraphView");
        weeklyStartDates = summaryService.getWeeklySummaryStartDates();
        weeklyCurveAdapter = new CurveGraphPagerAdapter(getChildFragmentManager(), weeklyStartDates, SummaryViewType.WEEK);

        weeklyVp.setAdapter(weeklyCurveAdapter);

        currentWeekPosition = weeklyCurveAdapter.getCount() - 1;
        weeklyVp.setCurrentItem(currentWeekPosition);
        weeklyVp.setOnPageChangeListener(new LinkedViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The start date is read before the repeat check, so position must already index
                // weeklyStartDates.
                Log.d(TAG, "current week position " + currentWeekPosition + "position " + position + weeklyStartDates.get(position));
                if (currentWeekPosition == position) {
                    return;
                }
                currentWeekPosition = position;
                // At index 0 with more weeks available the range is extended;
                // expandWeeklyViewPager sets the date text itself, so this handler returns.
                if (position == 0 && summaryService.isCanLoadMoreWeek()) {
                    expandWeeklyViewPager();
                    return;
                }

                // With 8 start dates and position 6 the offset is 1, which setDisplayedDate shows
                // with the last-week string.
                switchActionBarDateText(weeklyStartDates.size() - 1 - position, null);
                numberCard.setData(summaryService.getWeeklyNumberCardDataHashMap().get(weeklyStartDates.get(position)));
                if (position == weeklyCurveAdapter.getCount() - 1) {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(true);
                } else {
                    ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
    
    private void initialPullToRefresh() {
        // Pull-to-refresh starts on only when the pedometer service reports a valid pedometer.
        mHomeStoryFragmentContainer.setEnabled(PedometerService.getInstance().isValidPedometer());
    }

    /**
     * Sets the starting state (day mode, ring view, activity tab) and builds every pager in
     * dependency order: rings first for progressDates, then bars, scroll metrics, the card, weekly
     * and monthly curves, and finally the story pagers that need all three date lists.
     */
    private void initialize() {
        homeDataLoader = HomeDataLoader.getDefault();
        summaryService = SummaryService.getInstance();
        currentGraphViewType = 1;
        currentSummaryViewType = SummaryViewType.DAY;
        currentActivityType = ActivityType.ACTIVITY;
        activityTabView.setOnClickListener(this);
        sleepTabView.setOnClickListener(this);

        activityTabIv.setSelected(true);
        activityTabTv.setSelected(true);
        sleepTabIv.setSelected(false);
        sleepTabTv.setSelected(false);

        homeNavTv.setOnClickListener(autoScrollListner);

        initProgressAdapters();
        initGraphAdapter();
        initializeScorll();
        initNumberCardView();
        initWeeklyGraphView();
        initMonthlyGraphView();
        initStoryAdapter();
        initialPullToRefresh();
        mHomeScrollView.addCallbacks(this);
        mHomeScrollView.getViewTreeObserver();
        // Posted so the scroll reset runs after the first layout pass, when the scroll view has
        // its content height.
        mHomeScrollView.post(new Runnable() {
            @Override
            public void run() {
                WidgetUtils.moveScrollViewToTop(mHomeScrollView);
            }

        });
        service = DeviceUtils.getInstance(getActivity()).getSyncService();
        mHomeStoryFragmentContainer.setOnRefreshListener(refreshListener);
        // The refresh spinner is placed to travel from 0 dp to 45 dp from the top of the layout.
        mHomeStoryFragmentContainer.setProgressViewOffset(false, (int) Tools.fromDpToPx(0), (int) Tools.fromDpToPx(45));
        // Choosing a date type updates the action bar icon, switches the pagers only when day data
        // exists, and then recomputes whether refresh is allowed for the new type.
        graphTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                evlariaXShineActionBar.changeViewDateTypeImage(i);
                if(CollectionUtils.isNotEmpty(progressDates)) {
                    // The type is read back from the action bar after changeViewDateTypeImage, not
                    // taken from the spinner index.
                    swichViewByDateType(evlariaXShineActionBar.getCurrentViewedDateType());
                }

                setRefreshLayoutAbility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Initial follower links: the daily story follows the ring pager, and the weekly and
        // monthly curve pagers drive their activity story pagers.
        progressVp.setFollowViewPager(dailyStoryVp);
        weeklyVp.setFollowViewPager(weeklyActivityStoryVp);
        monthlyVp.setFollowViewPager(monthlyActivityStoryVp);
        // Runs last so the tutorial targets views that are already bound and configured.
        showTutorial();
    }

    /**
     * Collapsed offset is the header height minus the action bar and tab bar heights: 300 px, 56
     * px and 48 px give 196 px. If the theme has no action bar size, actionBarHeight stays 0 and
     * the offset is larger by that amount.
     */
    private void initializeScorll() {
        mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.home_header_height);
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        }
        navigationbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_tab_height);
        Log.i(TAG, "==mHeaderHeight" + mHeaderHeight + "  actionBarHeight" + actionBarHeight + "  navigationbarHeight"
                + navigationbarHeight);
        mMinHeaderTranslation = mHeaderHeight
                - actionBarHeight - navigationbarHeight;
    }

    /**
     * Returns a color resource id, not a resolved color: the activity tab maps to one color and
     * any other type to the other.
     */
    private int judgeFromCurrentActivityType() {
        if (currentActivityType == ActivityType.ACTIVITY) {
            return R.color.misfitx_red;
        } else {
            return R.color.misfitx_sleep_card_awake;
        }
    }

    /**
     * Shared by the ring and both bar pagers. It records the index and date string, refreshes the
     * card and sets the date text; with 31 dates, position 29 gives offset 1, which the day format
     * shows with the yesterday string.
     */
    private void onPositionChange(int position) {
        currentPosition = position;
        currentDayString = progressDates.get(currentPosition);
        numberCard.setData(homeDataLoader.getNumberCardDataHashMap().get(progressDates.get(currentPosition)));

        switchActionBarDateText(progressDates.size() - 1 - currentPosition, progressDates.get(currentPosition));
    }

    /**
     * Walks every child fragment the child manager currently holds, skipping null slots, and
     * refreshes only the activity bar graphs.
     */
    private void refreshCurrentActivityGraphFragmentsData() {
        List<Fragment> currentFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : currentFragments) {
            if(fragment != null
                    && fragment instanceof  ActivityGraphFragment) {
                ((ActivityGraphFragment) fragment).refreshData();
            }
        }
    }

    /**
     * Retypes every attached ring fragment; the null check covers a child manager that holds no
     * fragments yet.
     */
    private void refreshCurrentProgressFragments(int activityType) {
        List<Fragment> currentFragments = getChildFragmentManager().getFragments();
        if(currentFragments != null) {
            for (Fragment fragment : currentFragments) {
                if(fragment != null
                        && fragment instanceof CircleProgressFragment) {
                    ((CircleProgressFragment)fragment).refresh(activityType);
                }
            }
        }
    }

    private void refreshCurrentSleepGraphFragmentsData() {
        List<Fragment> currentFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : currentFragments) {
            if(fragment != null
                    && fragment instanceof SleepGraphFragment) {
                ((SleepGraphFragment) fragment).refreshData();
            }
        }
    }

    /**
     * Picks the card data from the map and index of the current period; a missing map entry hands
     * null to the card.
     */
    private void refreshNumberCard() {
        switch (currentSummaryViewType) {
            case SummaryViewType.DAY:
                numberCard.setData(homeDataLoader.getNumberCardDataHashMap().get(progressDates.get(currentPosition)));
                break;
            case SummaryViewType.WEEK:
                numberCard.setData(summaryService.getWeeklyNumberCardDataHashMap().get(weeklyStartDates.get(currentWeekPosition)));
                break;
            case SummaryViewType.MONTH:
                numberCard.setData(summaryService.getMonthlyNumberCardDataHashMap().get(monthlyStartDates.get(currentMonthPosition)));
                break;
        }
    }

    /**
     * Refreshes every attached ring with the current type and the card, then builds the story list
     * for the current day only if its cached story fragment has not been built yet.
     */
    private void refreshProgressAndStoryFragmentsData() {
        List<Fragment> currentFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : currentFragments) {
            if(fragment != null
                    && fragment instanceof CircleProgressFragment) {
                ((CircleProgressFragment)fragment).refreshData(currentActivityType);
            }
        }
        refreshNumberCard();

        DailyStoryFragment storyFragment = (DailyStoryFragment)dailyStoryAdapter.getCacheItem(progressDates.get(currentPosition));
        if(storyFragment != null
                && !storyFragment.hasBuild) {
            storyFragment.buildStoryList();
        }
    }

    /**
     * WEEK and MONTH share one branch; switchSummaryStoryView reads currentSummaryViewType itself
     * to choose between the weekly and monthly maps.
     */
    private void refreshStoryPage() {
        switch (currentSummaryViewType) {
            case SummaryViewType.DAY:
                List<StoryItem> storyItems = homeDataLoader.getStoryDataHashMap().get(progressDates.get(currentPosition));
                if (storyItems == null) {
                    return;
                }
                break;
            case SummaryViewType.WEEK:
            case SummaryViewType.MONTH:
                switchSummaryStoryView(currentActivityType);
                break;
        }
    }

    /**
     * Curve fragments of both periods may be attached at once; only those whose view type matches
     * the current period are refreshed.
     */
    private void refreshSummaryGraphFragmentsData() {
        Log.d(TAG, "refresh graph and story fragment data");
        List<Fragment> currentFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : currentFragments) {
            if(fragment != null
                    && fragment instanceof CurveGraphFragment) {
                if(((CurveGraphFragment)fragment).getViewType() == currentSummaryViewType) {
                    ((CurveGraphFragment) fragment).refreshData(currentActivityType);
                }
            }
        }
    }

    /**
     * When the ring fragment for the edited date is still cached, only that ring, the card and its
     * story are refreshed; otherwise the whole day range and the summaries are reloaded.
     */
    private void refreshUIAfterEditSession(final String date) {
        CircleProgressFragment fragment = (CircleProgressFragment) homeProgressPagerAdapter.getItemFromCache(date);
        if(fragment != null) {
            fragment.refresh();
            numberCard.setData(homeDataLoader.getNumberCardDataHashMap().get(date));
            DailyStoryFragment storyFragment = (DailyStoryFragment) dailyStoryAdapter.getCacheItem(date);
            if (storyFragment != null) {
                storyFragment.rebuildStoryList();
            }
        } else {
            reloadUI();
        }
    }

    /**
     * Hands the loader's current dates to all four day adapters, refreshes the card, releases
     * forced drag on the host pager, stops the ripple, turns refresh on, and has the summary
     * service clear its data and load again from today.
     */
    private void reloadUI() {
        homeProgressPagerAdapter.setProgressDates( homeDataLoader.getProgessDates());
        homeProgressPagerAdapter.notifyDataSetChanged();
        activityGraphAdapter.setActivityGraphDates(homeDataLoader.getProgessDates());
        activityGraphAdapter.notifyDataSetChanged();
        dailyStoryAdapter.setStartDates(homeDataLoader.getProgessDates());
        dailyStoryAdapter.notifyDataSetChanged();
        sleepBarGraphPagerAdater.setSleepGraphDates(homeDataLoader.getProgessDates());
        sleepBarGraphPagerAdater.notifyDataSetChanged();
        refreshNumberCard();
        ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(false);
        rippleBackground.stopRippleAnimation();
        mHomeStoryFragmentContainer.setEnabled(true);
        summaryService.clearStartDates();
        summaryService.clear();
        summaryService.loadFromToday();
    }

    private void setFooterViewVisibility(int visibility) {
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Refresh is allowed only in day mode with the ring view on the newest page; week and month
     * always turn it off.
     */
    private void setRefreshLayoutAbility() {
        switch (currentSummaryViewType) {
            case SummaryViewType.DAY:
                if(currentGraphViewType == 1 && currentPosition == homeProgressPagerAdapter.getCount()-1) {
                    mHomeStoryFragmentContainer.setEnabled(true);
                    Log.i(TAG, "== refresh enable true");

                } else {
                    mHomeStoryFragmentContainer.setEnabled(false);
                    Log.i(TAG, "== refresh enable false");
                }
                break;
            case SummaryViewType.WEEK:
                mHomeStoryFragmentContainer.setEnabled(false);
                Log.i(TAG, "== refresh enable false");
                break;
            case SummaryViewType.MONTH:
                mHomeStoryFragmentContainer.setEnabled(false);
                Log.i(TAG, "== refresh enable false");
                break;
        }
    }

    /**
     * Reads the stored tutorial flag and, when it is unset, shows a five-target overlay and stores
     * the flag at once, so the tutorial appears once even if it is closed early.
     */
    private void showTutorial() {
        isTutorialView = SharedPreferencesUtils.sharedInstance().getBoolean(TUTORIAL_JSON_KEY, TAG_AND_REF, false);
        if(!isTutorialView){
            new ShowTutorialBuilder(this.getActivity())
                    .setTarget(activityTabIv)
                    .setSecondTargetView(activityTabTv)
                    .setThirdTargetView(logoIv)
                    .setfourthTargetViewTargetView(evlariaXShineActionBar.getGraphTypeIv())
                    .setFifthTargetView(evlariaXShineActionBar.getChooseDateTv())
                    .setTitle(getResources().getString(R.string.tutotial_activity_tips))
                    .setSocondTitle(getResources().getString(R.string.tutorial_right_icon_tips))
                    .setDelay(100)
                    .setStep(1)
                    .setBackgroundColor(getResources().getColor(R.color.device_black_opacity_50)).setTargetType(0)
                    .build().show(getActivity());
            // isTutorialView is false inside this branch, so the negation always stores true.
            SharedPreferencesUtils.sharedInstance().saveBoolean(TUTORIAL_JSON_KEY, TAG_AND_REF, !isTutorialView);
            UserEventManager.sharedInstance().logEvent("m_evlaria_signup_tutorial_gotit");
        }

    }

    /**
     * The offset counts days, weeks or months back from now depending on the action bar's current
     * date type, despite its name.
     */
    private void switchActionBarDateText(int weekOffset, String date){
        setDisplayedDate(weekOffset, date);
    }

    /**
     * Creates the activity summary adapter on first use and swaps its data on later calls.
     */
    private void switchActivitySummaryStoryView(List<DailyActivityUIData> activityUIDatas) {
        if (activitySummaryStoryAdapter == null) {
            activitySummaryStoryAdapter = new ActivitySummaryStoryAdapter(getActivity(), activityUIDatas);
        } else {
            activitySummaryStoryAdapter.setActivityDatas(activityUIDatas);
        }
    }


    /**
     * Shows the bar pager for the current tab at the current day index, hides the rings, and makes
     * the daily story follow that bar pager; types other than activity and sleep change nothing.
     */
    private void switchGraphUnderBarType() {
        if (currentActivityType == ActivityType.ACTIVITY) {
            activityBarGraphVp.setVisibility(View.VISIBLE);
            activityBarGraphVp.setCurrentItem(currentPosition);
            sleepBarGraphVp.setVisibility(View.GONE);
            progressVp.setVisibility(View.GONE);
            numberCard.refresh(ActivityType.ACTIVITY, 0);
            dailyStoryVp.setFollowViewPager(activityBarGraphVp);
            UserEventManager.sharedInstance().logEvent("m_evlaria_home_activity_day_intensity");
        } else if (currentActivityType == ActivityType.SLEEP) {
            activityBarGraphVp.setVisibility(View.GONE);
            sleepBarGraphVp.setVisibility(View.VISIBLE);
            sleepBarGraphVp.setCurrentItem(currentPosition);
            progressVp.setVisibility(View.GONE);
            numberCard.refresh(ActivityType.SLEEP, 0);
            dailyStoryVp.setFollowViewPager(sleepBarGraphVp);
            UserEventManager.sharedInstance().logEvent("m_evlaria_home_sleep_day_intensity");

        }
    }

    /**
     * Sets the data type on both curve adapters so new pages use it, then retypes every attached
     * curve fragment, weekly and monthly alike.
     */
    private void switchLineGraphViewType(int dataType) {
        weeklyCurveAdapter.setActivityType(dataType);
        monthlyCurveAdapter.setActivityType(dataType);
        List<Fragment> currentFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : currentFragments) {
            if(fragment != null
                    && fragment instanceof CurveGraphFragment) {
                ((CurveGraphFragment) fragment).refresh(dataType);
            }
        }
    }

    /**
     * Looks up the monthly graph data for the month at position and passes its daily activity or
     * sleep values to the matching summary adapter; a month with no data is skipped.
     */
    private void switchMonthActivityTypeView(int position) {
        HashMap<String, SummaryGraphData> summaryGraphData = summaryService.getMonthlySummaryGraphDatasHashMap();
        String startDate = monthlyStartDates.get(position);
        if (currentActivityType == ActivityType.ACTIVITY) {
            SummaryGraphData graphData = summaryGraphData.get(startDate);
            if (graphData != null) {
                switchActivitySummaryStoryView(graphData.getDailyActivityValues());
            }
        } else {
            SummaryGraphData graphData = summaryGraphData.get(startDate);
            if (graphData != null) {
                switchSleepSummaryStoryView(graphData.getDailySleepValues());
            }
        }
    }

    /**
     * Switches the ring adapter and every attached ring fragment to the given type and refreshes
     * the card with the progress type passed in.
     */
    private void switchProgressView(int dataType, int progressType) {
        switch (dataType) {
            case ActivityType.ACTIVITY:
                homeProgressPagerAdapter.setProgressType(ActivityType.ACTIVITY);
                refreshCurrentProgressFragments(ActivityType.ACTIVITY);
                numberCard.refresh(ActivityType.ACTIVITY, progressType);
                break;
            case ActivityType.SLEEP:
                homeProgressPagerAdapter.setProgressType(ActivityType.SLEEP);
                refreshCurrentProgressFragments(ActivityType.SLEEP);
                numberCard.refresh(ActivityType.SLEEP, progressType);
                break;
        }
    }


    /**
     * Creates the sleep summary adapter on first use and swaps its data on later calls.
     */
    private void switchSleepSummaryStoryView(List<DailySleepUIData> sleepUIDatas) {
        if (sleepSummaryStoryAdapter == null) {
            sleepSummaryStoryAdapter = new SleepSummaryStoryAdapter(getActivity(), sleepUIDatas);
        } else {
            sleepSummaryStoryAdapter.setSleepDatas(sleepUIDatas);
        }

    }

    /**
     * Shows exactly one of the five story pagers for the current tab and period. For week and
     * month it also makes the curve pager follow the newly shown story pager and puts that pager
     * on the current index, since the hidden pager may have kept an older one.
     */
    private void switchStory() {

        Log.d(TAG, "switch story");
        if (currentActivityType == ActivityType.ACTIVITY) {
            Log.d(TAG, "current type activity");
            if (currentSummaryViewType == SummaryViewType.DAY) {
                monthlyActivityStoryVp.setVisibility(View.GONE);
                weeklyActivityStoryVp.setVisibility(View.GONE);
                monthlySleepStoryVp.setVisibility(View.GONE);
                weeklySleepStoryVp.setVisibility(View.GONE);
                dailyStoryVp.setVisibility(View.VISIBLE);
            } else if ( currentSummaryViewType == SummaryViewType.WEEK) {
                dailyStoryVp.setVisibility(View.GONE);
                monthlyActivityStoryVp.setVisibility(View.GONE);
                monthlySleepStoryVp.setVisibility(View.GONE);
                weeklySleepStoryVp.setVisibility(View.GONE);
                weeklyActivityStoryVp.setVisibility(View.VISIBLE);
                weeklyVp.setFollowViewPager(weeklyActivityStoryVp);
                weeklyActivityStoryVp.setCurrentItem(currentWeekPosition);
                UserEventManager.sharedInstance().logEvent("m_evlaria_home_activity_week");

            } else if ( currentSummaryViewType == SummaryViewType.MONTH) {
                dailyStoryVp.setVisibility(View.GONE);
                weeklyActivityStoryVp.setVisibility(View.GONE);
                weeklySleepStoryVp.setVisibility(View.GONE);
                monthlySleepStoryVp.setVisibility(View.GONE);
                monthlyActivityStoryVp.setVisibility(View.VISIBLE);
                monthlyVp.setFollowViewPager(monthlyActivityStoryVp);
                monthlyActivityStoryVp.setCurrentItem(currentMonthPosition);
                UserEventManager.sharedInstance().logEvent("m_evlaria_home_activity_month");
            }

        } else {

            if ( currentSummaryViewType == SummaryViewType.DAY)  {
                dailyStoryVp.setVisibility(View.VISIBLE);
                weeklyActivityStoryVp.setVisibility(View.GONE);
                monthlyActivityStoryVp.setVisibility(View.GONE);
                monthlySleepStoryVp.setVisibility(View.GONE);
                weeklySleepStoryVp.setVisibility(View.GONE);
            } else if (currentSummaryViewType == SummaryViewType.WEEK) {
                dailyStoryVp.setVisibility(View.GONE);
                monthlySleepStoryVp.setVisibility(View.GONE);
                monthlyActivityStoryVp.setVisibility(View.GONE);
                weeklyActivityStoryVp.setVisibility(View.GONE);
                weeklySleepStoryVp.setVisibility(View.VISIBLE);
                weeklyVp.setFollowViewPager(weeklySleepStoryVp);
                weeklySleepStoryVp.setCurrentItem(currentWeekPosition);
                UserEventManager.sharedInstance().logEvent("m_evlaria_home_sleep_week");

            } else if (currentSummaryViewType == SummaryViewType.MONTH) {
                dailyStoryVp.setVisibility(View.GONE);
                weeklySleepStoryVp.setVisibility(View.GONE);
                weeklyActivityStoryVp.setVisibility(View.GONE);
                monthlyActivityStoryVp.setVisibility(View.GONE);
                monthlySleepStoryVp.setVisibility(View.VISIBLE);
                monthlyVp.setFollowViewPager(monthlySleepStoryVp);
                monthlySleepStoryVp.setCurrentItem(currentMonthPosition);
                UserEventManager.sharedInstance().logEvent("m_evlaria_home_sleep_month");
            }
        }
    }

    /**
     * Picks the weekly or monthly map by the current period and the entry at the current index,
     * then forwards activity or sleep values by dataType; a missing entry leaves the summary
     * adapters untouched.
     */
    private void switchSummaryStoryView(int dataType) {
        if (dataType == ActivityType.ACTIVITY) {
            if (currentSummaryViewType == SummaryViewType.WEEK) {
                HashMap<String, SummaryGraphData> weeklySummaryGraphData = summaryService.getWeeklySummaryGraphDatasHashMap();
                SummaryGraphData graphData = weeklySummaryGraphData.get(weeklyStartDates.get(currentWeekPosition));
                if (graphData != null) {
                    switchActivitySummaryStoryView(graphData.getDailyActivityValues());
                }
            } else {
                HashMap<String, SummaryGraphData> summaryGraphData = summaryService.getMonthlySummaryGraphDatasHashMap();
                SummaryGraphData graphData = summaryGraphData.get(monthlyStartDates.get(currentMonthPosition));
                if (graphData != null) {
                    switchActivitySummaryStoryView(graphData.getDailyActivityValues());
                }
            }

        } else {
            if (currentSummaryViewType == SummaryViewType.WEEK) {
                HashMap<String, SummaryGraphData> weeklySummaryGraphData = summaryService.getWeeklySummaryGraphDatasHashMap();
                SummaryGraphData graphData = weeklySummaryGraphData.get(weeklyStartDates.get(currentWeekPosition));
                if (graphData != null) {
                    switchSleepSummaryStoryView(graphData.getDailySleepValues());
                }
            } else {
                HashMap<String, SummaryGraphData> summaryGraphData = summaryService.getMonthlySummaryGraphDatasHashMap();
                SummaryGraphData graphData = summaryGraphData.get(monthlyStartDates.get(currentMonthPosition));
                if (graphData != null) {
                    switchSleepSummaryStoryView(graphData.getDailySleepValues());
                }
            }
        }
    }


    /**
     * Weekly counterpart of switchMonthActivityTypeView, reading the week at position from the
     * weekly map.
     */
    private void switchWeekActivityTypeView(int position) {
        HashMap<String, SummaryGraphData> summaryGraphData = summaryService.getWeeklySummaryGraphDatasHashMap();
        String startDate = weeklyStartDates.get(position);
        if (currentActivityType == ActivityType.ACTIVITY) {
            SummaryGraphData graphData = summaryGraphData.get(startDate);
            if (graphData != null) {
                switchActivitySummaryStoryView(graphData.getDailyActivityValues());
            }
        } else {
            SummaryGraphData graphData = summaryGraphData.get(startDate);
            if (graphData != null) {
                switchSleepSummaryStoryView(graphData.getDailySleepValues());
            }
        }
    }


    /**
     * Zooming in reveals white from a fixed point and switches both bars and the header to the
     * zoomed style; zooming out hides the reveal back to transparent and restores the plain style.
     */
    private void zoomNavibar(boolean isZoom) {
        ZoomNaviEvent event = new ZoomNaviEvent();
        event.setZoomOut(isZoom);
        Point usePoint = new Point(135, 271);
        event.setPoint(usePoint);
        if (isZoom) {
            revealColorView.reveal(usePoint.x, usePoint.y,
                    Color.WHITE, 67, 300, null);
            evlariaNavigationBar.setHomeZoomReaveled(true);
            evlariaXShineActionBar.setHomeZoomed(true);
            changeHeaderStyle(true);
        } else {
            revealColorView.hide(usePoint.x, usePoint.y,
                    Color.TRANSPARENT, 0, 300, null);
            evlariaNavigationBar.setHomeZoomReaveled(false);
            evlariaXShineActionBar.setHomeZoomed(false);
            changeHeaderStyle(false);
        }
    }

    /**
     * A timezone card affects today only, so today's date string goes through the same refresh
     * path as a session edit.
     */
    @Override
    public void addTimezoneChangeCard(StoryItem storyItem) {
        refreshUIAfterEditSession(DateUtil.getCurrentDayString());
    }

    /**
     * true selects the drawable and text color meant for a white background under the bars; false
     * selects the white indicator and white text used over the header image.
     */
    public void changeHeaderStyle(boolean isZoomNaviFinished) {
        if (isZoomNaviFinished) {
            evlariaXShineActionBar.changeGraphIconType(currentSummaryViewType, true);
            evlariaNavigationBar.changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);
            evlariaXShineActionBar.changeHomeSpinnerColor(true);
        } else {
            evlariaXShineActionBar.changeGraphIconType(currentSummaryViewType, false);
            evlariaNavigationBar.changeTabStyle(R.drawable.tab_indicator_ab_white, R.color.misfitx_tab_white_text_color_selector);
            evlariaXShineActionBar.changeHomeSpinnerColor(false);
        }
    }

    /**
     * Skipped while stopped; otherwise the loader appends an empty current day and the whole UI is
     * reloaded so every pager gains the new page.
     */
    @Subscribe
    public void dayChangedHandler(AddNewDayEvent event) {
        Log.d(TAG, "dayChangedHandler:receive event");
        if(isUIVisible) {
            homeDataLoader.buildCurrentEmptyDay();
            reloadUI();
        }
    }

    /**
     * Acts only on a successful delete with an activity day; the timeline day is passed on as
     * received.
     */
    @Subscribe
    public void handleDeleteActivitySessionEvent(DeleteActivitySessionEvent event) {
        Log.d(TAG, "handleDeleteActivitySessionEvent");
        if(event.isSuccess()
                && event.activityDay != null) {
            ActivityDay activityDay = event.activityDay;
            TimelineDay timelineDay = event.timelineDay;
            homeDataLoader.reloadDataAfterEditActivitySession(activityDay, timelineDay);
            refreshUIAfterEditSession(activityDay.getDate());
        }
    }

    /**
     * Besides the shared refresh, the cached sleep bar graph for the edited date is refreshed as
     * well.
     */
    @Subscribe
    public void handleDeleteSleepSessionEvent(DeleteSleepSessionEvent event) {
        if(event.isSuccess()) {
            Log.d(TAG, "handleDeleteSleepSessionEvent");
            SleepDay sleepDay = event.sleepDay;
            homeDataLoader.reloadDataAfterEditSleepSession(sleepDay);
            refreshUIAfterEditSession(sleepDay.getDate());
            refreshSleepGraphAfterEditSession(sleepDay.getDate());
        }
    }

    @Subscribe
    public void handleEnablePullToSync(EnablePullToSyncEvent event) {
        // Lets other components turn pull-to-refresh on or off directly.
        mHomeStoryFragmentContainer.setEnabled(event.isEnablePull());
    }

    /**
     * Both summary-loaded events refresh only the curve fragments of the current period.
     */
    @Subscribe
    public void handleMoreMonthlySummaryLoadedEvent(MonthlySummaryDataInitialFinishedEvent event) {
        refreshSummaryGraphFragmentsData();
    }
    @Subscribe
    public void handleMoreWeeklySummaryLoadedEvent(WeeklySummaryDataInitialFinishedEvent event) {
        refreshSummaryGraphFragmentsData();

    }

    /**
     * Same flow as an activity delete: the loader reloads the edited day, then the UI for that
     * date is refreshed.
     */
    @Subscribe
    public void handleSaveActivitySessionEvent(SaveActivitySessionEvent event) {
        if(event.isSuccess()) {
            Log.d(TAG, "handleSaveActivitySessionEvent");
            ActivityDay activityDay = event.activityDay;
            TimelineDay timelineDay = event.timelineDay;
            if(activityDay != null) {
                homeDataLoader.reloadDataAfterEditActivitySession(activityDay, timelineDay);
                refreshUIAfterEditSession(activityDay.getDate());
            }
        }
    }

    /**
     * Reloads the sleep day in the loader, then refreshes the date's ring, card, story and sleep
     * bar graph.
     */
    @Subscribe
    public void handleSaveSleepSessionEvent(SaveSleepSessionEvent event) {
        Log.d(TAG, "handleSaveSleepSessionEvent");
        if(event.isSuccess()) {
            SleepDay sleepDay = event.sleepDay;
            homeDataLoader.reloadDataAfterEditSleepSession(sleepDay);
            refreshUIAfterEditSession(sleepDay.getDate());
            refreshSleepGraphAfterEditSession(sleepDay.getDate());
        }
    }


    /**
     * Goal changes are applied to the newest day only, the last entry of progressDates, which must
     * therefore be non-empty; each of the three cached fragments for that date is refreshed if
     * present.
     */
    @Subscribe
    public void handleSettingGoalChangedEvent(SettingGoalChangeEvent event) {
        Log.i(TAG, "handle setting goal event");
        homeDataLoader.refreshCurrentGoalFromSettings();
        String date = progressDates.get(progressDates.size()-1);
        CircleProgressFragment circleProgressFragment = (CircleProgressFragment) homeProgressPagerAdapter.getItemFromCache(date);
        if (circleProgressFragment != null) {
            circleProgressFragment.refresh();
        }
        ActivityGraphFragment activityGraphFragment = (ActivityGraphFragment) activityGraphAdapter.getItemFromCache(date);
        if(activityGraphFragment != null) {
            activityGraphFragment.refreshGoalView(date);
        }
        DailyStoryFragment storyFragment = (DailyStoryFragment) dailyStoryAdapter.getCacheItem(date);
        if(storyFragment != null) {
            storyFragment.refreshRemainingCard(homeDataLoader.getProgressDataHashMap().get(date));
        }

    }

    /**
     * Only tutorial step 0 changes anything here: it reselects the activity tab's icon and label.
     */
    @Subscribe
    public void handleShowTutorialEvent(HighlightViewEvent event) {
        switch (event.getStep()) {
            case 0:
                activityTabIv.setSelected(true);
                activityTabTv.setSelected(true);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void handleStopRippleEffectEvent(StopRippleEvent event) {
        rippleBackground.stopRippleAnimation();
    }

    /**
     * Rebuilds both curve pagers with new adapters once the summary service has its data,
     * resetting the week and month positions to the newest entries.
     */
    @Subscribe
    public void handleSummaryInitializeEvent(SummaryDataInitialFinishedEvent event) {
        initWeeklyGraphView();
        initMonthlyGraphView();
    }

    /**
     * After a sync the ring cache is cleared so rings are rebuilt, every pager adapter is
     * notified, the ripple stops, refresh is turned on and a PullToRefreshEvent is posted on the
     * main bus.
     */
    @Subscribe
    public void handleSyncDataFinishedEvent(SyncDataFinishedEvent event) {
        Log.d(TAG, "handleSyncDataFinishedEvent");
        homeProgressPagerAdapter.clearCache();
        homeProgressPagerAdapter.notifyDataSetChanged();
        activityGraphAdapter.notifyDataSetChanged();
        sleepBarGraphPagerAdater.notifyDataSetChanged();
        weeklyCurveAdapter.notifyDataSetChanged();
        monthlyCurveAdapter.notifyDataSetChanged();
        refreshNumberCard();
        dailyStoryAdapter.notifyDataSetChanged();
        rippleBackground.stopRippleAnimation();
        mHomeStoryFragmentContainer.setEnabled(true);
        PrometheusBus.main.post(new PullToRefreshEvent());
    }

    @Subscribe
    public void handleUnitChangeEvent(UnitChangeEvent event) {
        // Unit changes affect only the number card's display.
        numberCard.refresh();
    }

    /**
     * For the activity tab the rings and story are refreshed first, and then again or the activity
     * bar graphs depending on graph type; for the sleep tab either the sleep bar graphs or the
     * rings and story are refreshed.
     */
    @Subscribe
    public void haneleMoreDailyDataLoadFinishEvent(MoreDailyDataLoadFinishEvent event) {
        Log.d(TAG, "haneleMoreDailyDataLoadFinishEvent");
        if (currentActivityType == ActivityType.ACTIVITY) {
            refreshProgressAndStoryFragmentsData();
            if(currentGraphViewType != 0) {
                refreshProgressAndStoryFragmentsData();
            } else {
                refreshCurrentActivityGraphFragmentsData();
            }

        } else if (currentActivityType == ActivityType.SLEEP){

            if(currentGraphViewType == 0) {
                refreshCurrentSleepGraphFragmentsData();
            } else {
                refreshProgressAndStoryFragmentsData();
            }
        }
	}

    /**
     * Selecting a tab updates the tab highlight, triangle, background and current type, then
     * retypes whichever view is visible: rings or bar pager in day mode, the curve graphs and
     * story pagers in week or month mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_tab:

                activityTabIv.setSelected(true);
                activityTabTv.setSelected(true);
                sleepTabIv.setSelected(false);
                sleepTabTv.setSelected(false);
                activityTriangle.setVisibility(View.VISIBLE);
                sleepTriangle.setVisibility(View.INVISIBLE);
                currentActivityType = ActivityType.ACTIVITY;
                homeBgIv.setImageResource(R.drawable.story_background_dark);
                if(currentSummaryViewType == SummaryViewType.DAY) {

                    if(currentGraphViewType == 1) {
                        homeProgressPagerAdapter.setProgressType(ActivityType.ACTIVITY);
                        refreshCurrentProgressFragments(ActivityType.ACTIVITY);
                        // Inside this branch currentGraphViewType is 1, so this constant and the
                        // sleep tab's field read pass the same value.
                        numberCard.refresh(ActivityType.ACTIVITY, 1);
                    } else if(currentGraphViewType == 0) {
                        switchGraphUnderBarType();
                    }

                } else {
                    switchLineGraphViewType(ActivityType.ACTIVITY);
                    switchStory();
                    numberCard.refresh(ActivityType.ACTIVITY, currentGraphViewType);
                }

                break;
            case R.id.sleep_tab:
                activityTabIv.setSelected(false);
                activityTabTv.setSelected(false);
                sleepTabIv.setSelected(true);
                sleepTabTv.setSelected(true);
                activityTriangle.setVisibility(View.INVISIBLE);
                sleepTriangle.setVisibility(View.VISIBLE);
                currentActivityType = ActivityType.SLEEP;
                homeBgIv.setImageResource(R.color.misfitx_purple);
                if(currentSummaryViewType == SummaryViewType.DAY) {

                    if(currentGraphViewType == 1) {
                        homeProgressPagerAdapter.setProgressType(ActivityType.SLEEP);
                        refreshCurrentProgressFragments(ActivityType.SLEEP);
                        numberCard.refresh(ActivityType.SLEEP, currentGraphViewType);
                    } else if(currentGraphViewType == 0) {
                        switchGraphUnderBarType();
                    }
                } else {
                    switchLineGraphViewType(ActivityType.SLEEP);
                    switchStory();
                    numberCard.refresh(ActivityType.SLEEP, currentGraphViewType);
                }
                break;
        }
    }

    /**
     * Registering on both buses here pairs with unregistering in onDetach, so the handlers keep
     * receiving events while the fragment is stopped; dayChangedHandler checks isUIVisible for
     * that reason.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrometheusBus.main.register(this);
        BusProvider.getUIBusInstance().register(this);
        setMenuVisibility(false);
        timezonePresenter = new TimezonePresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_xx_home, container, false);
        // Views must be bound before initialize reads them.
        assignViews(rootView, inflater);
        initialize();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PrometheusBus.main.unregister(this);
        BusProvider.getUIBusInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Timezone detection runs on each resume, after the presenter was started in onStart.
        timezonePresenter.detectTimezone();
        isUIVisible = true;
    }

    /**
     * Header height in this layout is driven by the scroll offset, capped at the collapsed offset.
     * The background and photo move at 30% of that, and the collapse fraction is recovered from
     * the photo's translation. With a collapsed offset of 196 and a scroll of 98, the photo moves
     * 29.4, the fraction is 0.5 and the back container's alpha is 0.5.
     */
    @Override
    public void onScrollChanged(int deltaX, int deltaY) {

        int slidingHeadHeight = mHomeScrollView.getScrollY();
        int headerTranslation = -slidingHeadHeight;

        int detailsScrollY = Math.min(slidingHeadHeight, mMinHeaderTranslation);

        // Parallax: background and photo move at 30% of the scroll distance
        homeBgIv.setTranslationY(detailsScrollY * 0.3f);

        mSessionPhotoContainer.setTranslationY(detailsScrollY * 0.3f);

        mDetailsContainer.getTranslationY();
        mSessionPhotoContainer.getTranslationY();
        // Dividing by 0.3 undoes the parallax factor, so the value equals the capped scroll over
        // the collapsed offset, clamped to 0..1.
        float clampHeaderTranslationNormalized = clamp(mSessionPhotoContainer.getTranslationY() / 0.3f / mMinHeaderTranslation, 0, 1.0f);
        changeReippleView(clampHeaderTranslationNormalized);
        ViewHelper.setAlpha(homeBackContainer, 1.0f - clampHeaderTranslationNormalized);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter's start and stop follow the fragment's start and stop.
        timezonePresenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        timezonePresenter.stop();
        // Clearing the flag here makes dayChangedHandler ignore day changes until the next
        // onResume.
        isUIVisible = false;
    }

    /**
     * Refreshes the cached sleep bar graph fragment for the date, if the adapter still holds one.
     */
    public void refreshSleepGraphAfterEditSession(String date) {
        SleepGraphFragment sleepGraphFragment = (SleepGraphFragment)sleepBarGraphPagerAdater.getItemFromCache(date);
        if(sleepGraphFragment != null) {
            sleepGraphFragment.refreshGraphAfterEditSleepSession();
        }
    }


    /**
     * Offsets 0 and 1 use fixed strings for each date type. A larger day offset formats the given
     * date, while week and month offsets ignore date and step a calendar back from now; a
     * weekOffset of 3 in week mode goes three weeks back and labels that week's first day.
     */
    public void setDisplayedDate(int weekOffset, String date) {
        Context context = getActivity();
        switch (evlariaXShineActionBar.getCurrentViewedDateType()) {
            case SummaryViewType.DAY:
                // The branch follows the action bar's date type, not the caller's, so the action
                // bar must already report the intended type.
                if(weekOffset == 0) {
                    evlariaXShineActionBar.getChooseDateTv().setText(context.getString(R.string.today));
                } else if(weekOffset == 1) {
                    String yesterday = context.getString(R.string.yesterday);
                    evlariaXShineActionBar.getChooseDateTv().setText(yesterday);
                } else {
                    String dateStr = String.format("%s", DateUtil.getSpecificMonthWeekDay(date, 0));
                    evlariaXShineActionBar.getChooseDateTv().setText(dateStr);
                }
                break;
            case SummaryViewType.WEEK:
                if(weekOffset == 0) {
                    String thisWeek = context.getString(R.string.this_week);
                    evlariaXShineActionBar.getChooseDateTv().setText(thisWeek);
                } else if(weekOffset == 1) {
                    String lastWeek = context.getString(R.string.last_week);
                    evlariaXShineActionBar.getChooseDateTv().setText(lastWeek);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.WEEK_OF_YEAR, -(weekOffset));
                    String[] currentDate = DateUtil.getSpecificWeekStartAndEndDay(calendar);
                    String dateStr = String.format("Week of %s", DateUtil.getSpecificMonthWeekDay(currentDate[0], 1));
                    Log.d(TAG, "story title " + dateStr);
                    evlariaXShineActionBar.getChooseDateTv().setText(dateStr);
                }
                break;
            case SummaryViewType.MONTH:
                if(weekOffset == 0) {
                    String thisMonth = context.getString(R.string.this_month);
                    evlariaXShineActionBar.getChooseDateTv().setText(thisMonth);
                } else if(weekOffset == 1) {
                    String lastMonth = context.getString(R.string.last_month);
                    evlariaXShineActionBar.getChooseDateTv().setText(lastMonth);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, -(weekOffset));
                    String[] currentDate = DateUtil.getSpecificMonthStartAndEndDay(calendar);
                    String dateStr = String.format("%s", DateUtil.getSpecificMonthWeekDay(currentDate[0], 2));
                    evlariaXShineActionBar.getChooseDateTv().setText(dateStr);
                }
                break;
        }

    }


    /**
     * Switches the screen to a date type and always lands on the newest page of that type,
     * resetting its position and forcing drag on the host pager. Day mode restores the last graph
     * view, while week and month hide every day pager and retype the curves.
     */
    public void swichViewByDateType(int viewType) {
        Log.d(TAG, "swichViewByDateType");
        currentSummaryViewType = viewType;
        ((HomeStoryActivity)(getActivity())).getHomeViewPager().setForceDrag(true);
        switch (currentSummaryViewType) {
            case SummaryViewType.DAY:
                ((HomeStoryActivity)getActivity()).getCustomActionBar().getGraphTypeIv().setVisibility(View.VISIBLE);
                weeklyVp.setVisibility(View.GONE);
                monthlyVp.setVisibility(View.GONE);
                // switchToGraphView still sees the previous currentPosition; the ring pager is
                // moved to the newest page afterwards by setCurrentItem below.
                switchToGraphView(currentGraphViewType);
                currentPosition = homeProgressPagerAdapter.getCount() - 1;
                // Offset 0 shows the today string whatever currentDayString holds.
                switchActionBarDateText(0, currentDayString);
                numberCard.setData(homeDataLoader.getNumberCardDataHashMap().get(progressDates.get(currentPosition)));
                progressVp.setCurrentItem(currentPosition);
                switchStory();

                break;
            case SummaryViewType.WEEK:
                ((HomeStoryActivity)getActivity()).getCustomActionBar().getGraphTypeIv().setVisibility(View.INVISIBLE);
                weeklyVp.setVisibility(View.VISIBLE);
                monthlyVp.setVisibility(View.GONE);
                activityBarGraphVp.setVisibility(View.GONE);
                sleepBarGraphVp.setVisibility(View.GONE);
                progressVp.setVisibility(View.GONE);
                switchLineGraphViewType(currentActivityType);
                // The week index is reset before switchStory so the weekly story pager is placed
                // on the newest week.
                currentWeekPosition = weeklyStartDates.size() - 1;
                switchActionBarDateText(0, null);
                switchStory();
                numberCard.setData(summaryService.getWeeklyNumberCardDataHashMap().get(weeklyStartDates.get(currentWeekPosition)));
                weeklyVp.setCurrentItem(currentWeekPosition);
                break;
            case SummaryViewType.MONTH:
                ((HomeStoryActivity)getActivity()).getCustomActionBar().getGraphTypeIv().setVisibility(View.INVISIBLE);
                weeklyVp.setVisibility(View.GONE);
                monthlyVp.setVisibility(View.VISIBLE);
                activityBarGraphVp.setVisibility(View.GONE);
                sleepBarGraphVp.setVisibility(View.GONE);
                progressVp.setVisibility(View.GONE);
                switchLineGraphViewType(currentActivityType);
                currentMonthPosition = monthlyStartDates.size() - 1;
                switchActionBarDateText(0, null);
                switchStory();
                numberCard.setData(summaryService.getMonthlyNumberCardDataHashMap().get(monthlyStartDates.get(currentMonthPosition)));
                monthlyVp.setCurrentItem(currentMonthPosition);
                break;
        }
    }

    /**
     * Stores the view type and shows the ring pager at the current day with the daily story
     * following it; any value other than 1 shows the bar pager for the current tab instead.
     */
    public void switchToGraphView(int viewType) {
        currentGraphViewType = viewType;
        if(currentGraphViewType == 1) {
            activityBarGraphVp.setVisibility(View.GONE);
            progressVp.setVisibility(View.VISIBLE);
            progressVp.setCurrentItem(currentPosition);
            sleepBarGraphVp.setVisibility(View.GONE);
            switchProgressView(currentActivityType, currentGraphViewType);
            dailyStoryVp.setFollowViewPager(progressVp);
        } else {
            switchGraphUnderBarType();
        }
    }


}
