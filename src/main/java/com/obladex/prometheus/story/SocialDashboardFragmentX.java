/*
 * Hosts the social section inside HomeStoryActivity: depending on the onboarding status from
 * SocialProfileService it shows an onboarding fragment or one of three child fragments (today
 * leaderboard, yesterday leaderboard, feed) in the social_fragment_container_back container. The
 * action-bar spinner picks the child, while PrometheusBus events drive the rest: first-setup
 * completion switches from onboarding to the leaderboard, a pull-to-refresh starts a reload
 * through SocialDataLoader, and a load-finished event re-reads cached data and refreshes the
 * visible child. The fragment is registered on the bus from onCreate until onDestroy. onCreateView
 * must run setUpBars before initViews, because initViews reads the spinner from the action bar.
 */
package com.obladex.prometheus.story;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.SearchFriendsActivity;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.event.SearchLocalEvent;
import com.obladex.prometheus.event.StopAnimationEvent;
import com.obladex.prometheus.fragment.social.AbstractSocialFragment;
import com.obladex.prometheus.fragment.social.MisfitxOnbroadingFragment;
import com.obladex.prometheus.fragment.social.SocialFeedFragmentX;
import com.obladex.prometheus.fragment.social.SocialLeaderBoardFragmentX;
import com.obladex.prometheus.models.LeaderboardInfo;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.story.event.FirstLoadingEvent;
import com.obladex.prometheus.story.event.FirstSetupEvent;
import com.obladex.prometheus.story.event.ShowFooterEvent;
import com.obladex.prometheus.story.event.SocialDataLoadFinishedEvent;
import com.obladex.prometheus.story.service.SocialDataLoader;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;
import com.obladex.prometheus.widgets.EvlariaXShineToolBar;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SocialDashboardFragmentX extends Fragment {

    public static final String FIRT_USE_THIRD_PARTS_JSON_KEY = "first_use_thirdpart";

    /**
     * Holds the same string as TAG_AND_REF; handleFirstSetupEvent writes 1 under this key once the
     * first setup finishes.
     */
    public static final String FIRSCNOUT_JSON_KEY = "first_setup_count";

    public static final String TAG = "SocialDashboardFragmentX";

    public static final String FRAGMENT_TAH_USER_PROFILE = "social_framgment_user_profile";

    /**
     * Tags for the three child fragments; navigateFragments looks a child up by its tag before
     * creating a new one.
     */
    private static final String FRAGMENT_TAG_TODAY = "social_fragment_today";

    private static final String FRAGMENT_TAG_YESTERDAY = "social_fragment_yesterday";

    private static final String FRAGMENT_TAG_FEED = "social_fragment_feed";

    public static final String TAG_AND_REF = "first_setup_count";

    public static final String TAG_AND_REF_THIRDPART = "has_loaded_thirdpart";

    private Spinner chooseTodayYesterdaySpinner;

    private Fragment currentFragment;

    private String currentFragmentTag;

    private RelativeLayout addFriendLayout;

    /**
     * Host activity, set in setUpBars; navigateFragments and downloadInfo pass it to
     * SocialDataLoader.getDefault, so setUpBars has to run before either of them.
     */
    private HomeStoryActivity context;

    private boolean isReloadData;

    private EvlariaXShineToolBar actionBar;

    private View headerView;

    /**
     * Last position chosen in the spinner (0 today, 1 yesterday, 2 feed);
     * handleSocialDataLoadedEvent re-shows this position after a load, and it stays 0 until the
     * user picks another.
     */
    private int currentSpinnerIndex;

    private FrameLayout backFrame;

    private ChangeCurrentFragmentInSocialDelegate changeDelegate;

    /**
     * Callback taking a position that a host can register through setDelegate; it is kept in
     * changeDelegate.
     */
    public interface ChangeCurrentFragmentInSocialDelegate {
        void changeCurrentFragment(int position);
    }

    public SocialDashboardFragmentX() {

    }

    /**
     * Takes no arguments; all state is built in onCreateView from the host activity and
     * SocialProfileService.
     */
    public static SocialDashboardFragmentX newInstance() {
        return new SocialDashboardFragmentX();
    }

    /**
     * Opens SearchFriendsActivity; setUpEvents attaches it to the add-friend layout.
     */
    private View.OnClickListener frindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent searchFriendIntent = new Intent(getActivity(), SearchFriendsActivity.class);
            startActivity(searchFriendIntent);
        }
    };

    /**
     * Shows the chosen child without forcing a refresh, remembers the index for later reloads and
     * lets the action bar redraw its spinner icons for that position.
     */
    private AdapterView.OnItemSelectedListener socialspinnerSelectedLisnter = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            navigateFragments(position, false);
            SocialDashboardFragmentX.this.currentSpinnerIndex = position;
            actionBar.refreshSpinnerIcons(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Cache of loaded social data used to seed new children. A fresh empty instance is made in
     * each initViews call, so leaderboardInfo stays null until a first-setup or load-finished
     * event fills it.
     */
    public class SocialResponseModel {
        public LeaderboardInfo leaderboardInfo;

        public List<WorldFeedItem> worldFeeds;

        public List<Friend> myFriends;

        public List<Friend> friendRequested;


    }

    private SocialResponseModel socialResponseModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrometheusBus.main.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_x_social, container, false);
        // setUpBars first: it sets context and actionBar, which initViews and the navigation it
        // starts depend on.
        setUpBars();
        initViews(view);
        return view;
    }

    private EvlariaNavigationBar navigationbar;

    private void initViews(View parentView) {
        socialResponseModel = new SocialResponseModel();

        addFriendLayout = (RelativeLayout) parentView.findViewById(R.id.addfriend_layout);

        chooseTodayYesterdaySpinner = (Spinner) actionBar.findViewById(R.id.action_choose_today_yesterday_spinner);

        // Onboarding state that decides the first child: 2 or 1 shows onboarding, 0 shows the
        // leaderboard and starts a download.
        final int status = SocialProfileService.getDefault().getOnboardingConfig();

        // Kept for handleSearchLocalEvent, which checks the bar's current tab.
        navigationbar = ((HomeStoryActivity) getActivity()).getNavigationBar();

        backFrame = (FrameLayout) parentView.findViewById(R.id.social_fragment_container_back);

        navagatingParentFragment(status);
    }

    // status 2 and 1 show the onboarding screen, 0 shows the leaderboard
    private void navagatingParentFragment(int status) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (status == 2) {
            // The two onboarding cases differ only in the flag passed to newInstance; the
            // add-friend button is hidden while onboarding is shown.
            currentFragment = MisfitxOnbroadingFragment.newInstance(true);
            
            addFriendLayout.setVisibility(View.INVISIBLE);
        } else if (status == 1) {
            currentFragment = MisfitxOnbroadingFragment.newInstance(false);
            addFriendLayout.setVisibility(View.INVISIBLE);
        } else if (status == 0) {

            // navigateFragments commits its own transaction, so this branch returns early and the
            // transaction begun above is never committed; listeners are attached and the first
            // download is started only on this path.
            navigateFragments(0, false);
            setUpEvents();
            downloadInfo(false);
            addFriendLayout.setVisibility(View.VISIBLE);

            return;

        }

        // For any status other than 0, 1 or 2, currentFragment keeps its previous value (null on
        // first creation), and nothing is committed when it is null. The onboarding child is
        // tagged with its class name, not with one of the FRAGMENT_TAG constants.
        if (currentFragment != null) {
            transaction.replace(R.id.social_fragment_container_back, currentFragment, currentFragment.getClass().toString());
            transaction.commit();
        }

    }

    /**
     * Shows the child for a spinner position: it reuses a fragment found by tag or creates one
     * seeded from socialResponseModel, optionally calls refresh() on it, then commits it through
     * transmitFragment. That replace has no back stack, so the previous child is removed and a tag
     * lookup succeeds only when the same position is shown again, as after a data load. An unknown
     * position leaves currentFragment and currentFragmentTag unchanged and commits them again.
     */
    private void navigateFragments(int position, boolean isNeedRefresh) {

        SocialDataLoader.getDefault(context).readLeardInfoFromPreferences();
        switch (position) {
            case 0:
                currentFragmentTag = FRAGMENT_TAG_TODAY;
                currentFragment = (AbstractSocialFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_TODAY);
                if (currentFragment == null) {
                    currentFragment = SocialLeaderBoardFragmentX.newInstance(true);
                    List users;
                    // With no cached leaderboard yet, the new fragment gets an empty list instead
                    // of null.
                    if (socialResponseModel.leaderboardInfo == null)
                        users = new ArrayList<>();
                    else users = socialResponseModel.leaderboardInfo.getTodayUsers();
                    ((SocialLeaderBoardFragmentX) currentFragment).setLeaderboardInfos(users);
                }
                addFriendLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                currentFragmentTag = FRAGMENT_TAG_YESTERDAY;
                currentFragment = (AbstractSocialFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_YESTERDAY);

                if (currentFragment == null) {
                    currentFragment = SocialLeaderBoardFragmentX.newInstance(false);

                    List yesUsers;
                    if (socialResponseModel.leaderboardInfo == null)
                        yesUsers = new ArrayList<>();
                    else yesUsers = socialResponseModel.leaderboardInfo.getYesterdayUsers();
                    ((SocialLeaderBoardFragmentX) currentFragment).setLeaderboardInfos(yesUsers);
                }

                addFriendLayout.setVisibility(View.VISIBLE);
                break;

            case 2:
                currentFragmentTag = FRAGMENT_TAG_FEED;
                currentFragment = (AbstractSocialFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_FEED);

                if (currentFragment == null) {
                    currentFragment = SocialFeedFragmentX.newInstance(getChildFragmentManager());
                }

                // The add-friend button is hidden on the feed and shown on both leaderboards.
                addFriendLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // Only handleSocialDataLoadedEvent passes true; spinner changes and the initial navigation
        // do not refresh.
        if (isNeedRefresh)
            ((AbstractSocialFragment) currentFragment).refresh();

        transmitFragment();
    }

    /**
     * commitAllowingStateLoss lets this run from bus events or spinner callbacks even after the
     * host has saved its state, where commit() would throw IllegalStateException; such a change
     * may be lost on restore.
     */
    private void transmitFragment() {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.social_fragment_container_back, currentFragment, currentFragmentTag);
        t.commitAllowingStateLoss();
    }

    private void setUpBars() {
        context = (HomeStoryActivity) getActivity();
        actionBar = context.getCustomActionBar();
    }

    /**
     * Needs addFriendLayout and the spinner, so it works only after initViews; it is called on the
     * status-0 path.
     */
    private void setUpEvents() {
        addFriendLayout.setOnClickListener(frindClickListener);
        chooseTodayYesterdaySpinner.setOnItemSelectedListener(socialspinnerSelectedLisnter);
    }


    /**
     * A swipe (isSwiped true) also calls refreshLoadStatus first, and refreshStatus runs in both
     * cases. Without a network connection it posts StopAnimationEvent and shows an alert instead
     * of calling loadSocialData.
     */
    public void downloadInfo(boolean isSwiped) {
        if (isSwiped) {
            SocialDataLoader.getDefault(context).refreshLoadStatus();

        }
        SocialDataLoader.getDefault(context).refreshStatus();
        if (!PrometheusUtils.isNetworkAvailable()) {
            PrometheusBus.main.post(new StopAnimationEvent());
            showNetworkErrorDialog();
        } else {
            SocialDataLoader.getDefault(context).loadSocialData();
        }
    }

    /**
     * One-button alert whose button only dismisses it through DialogUtils.
     */
    private void showNetworkErrorDialog() {
        DialogUtils.alert(getActivity(),
                getString(R.string.alert_network_error),
                getString(R.string.alert_network_error_msg),
                getString(R.string.alert_ok), new ShineDialogBuilder.OnClickOnShineDialog() {
                    @Override
                    public void onClick(TextView textView, int mDialogIndex, int mItemIndex) {
                        DialogUtils.dismissAlert();
                    }
                });
    }

    /**
     * Returns the child last chosen, which may be an onboarding fragment, or null before any
     * navigation.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no bus events reach this fragment after it
        // is destroyed.
        PrometheusBus.main.unregister(this);
    }

    @Subscribe
    public void handleFirstSetupEvent(FirstSetupEvent event) {
        PrometheusBus.main.post(new FirstLoadingEvent(true));
        currentFragment = SocialLeaderBoardFragmentX.newInstance(false);

        socialResponseModel.leaderboardInfo = SocialDataLoader.getDefault(context).readLeardInfoFromPreferences();
        socialResponseModel.worldFeeds = SocialDataLoader.getDefault(context).getWorldFeeds();
        SharedPreferencesUtils.sharedInstance().saveInt(FIRSCNOUT_JSON_KEY, FIRSCNOUT_JSON_KEY, 1);

        setUpEvents();
        addFriendLayout.setVisibility(View.VISIBLE);
        navagatingParentFragment(0);

    }

    @Subscribe
    public void handleHideFooterEvent(ShowFooterEvent event) {

        if (event.isShowFooter()) {
            addFriendLayout.setVisibility(View.GONE);
        } else {
            addFriendLayout.setVisibility(View.VISIBLE);
        }

    }

    @Subscribe
    public void handleSocialDataLoadedEvent(SocialDataLoadFinishedEvent event) {
        socialResponseModel.leaderboardInfo = SocialDataLoader.getDefault(context).readLeardInfoFromPreferences();
        socialResponseModel.worldFeeds = SocialDataLoader.getDefault(context).getWorldFeeds();
        navigateFragments(currentSpinnerIndex, true);

    }

    @Subscribe
    public void handleSearchLocalEvent(SearchLocalEvent event) {
        if (navigationbar.getCurrentTabIndex() == 1)
            DialogUtils.dismissProgress(getActivity());
    }

    @Subscribe
    public void handlePullToRefeshEvent(PullToRefreshEvent event) {
        downloadInfo(true);
    }

    public void setDelegate(ChangeCurrentFragmentInSocialDelegate delegate) {
        this.changeDelegate = delegate;
    }
}
