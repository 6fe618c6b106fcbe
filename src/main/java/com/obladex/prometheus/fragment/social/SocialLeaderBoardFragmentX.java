/*
 * Shows a leaderboard of users for today or yesterday, read from stored social data through
 * SocialDataLoader, in a list whose rows open a user profile and whose footer opens friend search.
 * newInstance puts the day flag in the arguments, onCreateView reads it, builds the views and
 * calls initial() to attach the adapter and listeners. Scrolling toggles swipe-to-refresh and
 * posts ShowFooterEvent on PrometheusBus. A swipe posts PullToRefreshEvent, and the spinner stops
 * only when a StopAnimationEvent arrives. The fragment stays registered on the bus from onCreate
 * to onDestroy, and refresh() rebuilds the adapter from stored data or from setLeaderboardInfos.
 */
package com.obladex.prometheus.fragment.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.SearchFriendsActivity;
import com.obladex.prometheus.event.NaviToProfileEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.event.StopAnimationEvent;
import com.obladex.prometheus.models.LeaderboardItem;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.social.adapters.LeaderboardXListAdapter;
import com.obladex.prometheus.story.UserProfileActivity;
import com.obladex.prometheus.story.event.ShowFooterEvent;
import com.obladex.prometheus.story.service.SocialDataLoader;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SocialLeaderBoardFragmentX extends AbstractSocialFragment {

    /**
     * Keys 38 to 45 name the extras that showProfile puts in the bundle for UserProfileActivity.
     */
    public static final String FRIEND_STATUS = "friend_status";

    private static final String LEADERBOARD_ARGS_ISTODAY = "isToday";
    /**
     * Footer threshold on the last visible list position: the scroll listener shows the footer
     * from 7 up, while setFootViewVisibility hides it at 7 or below.
     */
    private static final int MININIM_LAST_POSITION_TO_SHOW = 7;
    private static final String TAG = "SocialLeBoardFragmentX";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_HANDLE = "user_handle";
    public static final String FIRSCNOUT_JSON_KEY = "first_setup_count";
    /**
     * Holds the same string as FIRSCNOUT_JSON_KEY.
     */
    public static final String TAG_AND_REF = FIRSCNOUT_JSON_KEY;
    private boolean isToday = false;
    private List<LeaderboardItem> leaderboardInfos;
    private LeaderboardXListAdapter adapter;
    private View footView;
    private View headerView;
    private SwipeRefreshLayout pullToRefreshLayout;
    private ListView listView;
    private RelativeLayout addFriendLayout;
    private int firstSetupCount = 0;
    private EvlariaNavigationBar navigationbar;

    public SocialLeaderBoardFragmentX() {

    }

    /**
     * The flag goes into the arguments bundle so that onCreateView can read it back; a fragment
     * created by any other route has no arguments to read.
     */
    public static AbstractSocialFragment newInstance(boolean isToday) {
        AbstractSocialFragment fragment = new SocialLeaderBoardFragmentX();
        Bundle bundle = new Bundle();
        bundle.putBoolean(LEADERBOARD_ARGS_ISTODAY, isToday);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs on every scroll callback, so each call re-decides refresh enabling and posts a footer
     * event.
     */
    private AbsListView.OnScrollListener checkLastListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is only enabled while the list is scrolled to the top.
            if (firstVisibleItem == 0) {
                pullToRefreshLayout.setEnabled(true);
            } else {
                pullToRefreshLayout.setEnabled(false);
            }
            int top = listView.getFirstVisiblePosition();
            // Get the item
            View viewTemp = listView.getChildAt(0);
            int viewTop = (viewTemp == null) ? 0 : viewTemp.getTop();
            // Get the padding
            int paddingTop = listView.getPaddingTop();
            Log.i(TAG, "view total viewTop" + viewTop);
            // This second check overrides the first: refresh stays enabled only when item 0 is
            // visible and its top has not moved above the list padding, e.g. with paddingTop 0 a
            // first row at top -20 disables it.
            if (firstVisibleItem == 0 && (viewTemp == null || viewTop >= paddingTop)) {
                pullToRefreshLayout.setEnabled(true);
            } else {
                pullToRefreshLayout.setEnabled(false);
            }
            Log.i(TAG, "view first top padding" + paddingTop);
            Log.i(TAG, "view first top index" + top);

            // The footer needs the last adapter entry (the footer itself, which a ListView counts)
            // to be visible, the last child to end within the list height, and at least position 7
            // visible; e.g. ten rows plus footer give count 11, so the last visible position must
            // be 10.
            if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 &&
                    listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() &&
                    listView.getLastVisiblePosition() >= MININIM_LAST_POSITION_TO_SHOW) {
                showFooters(true);
                footView.setVisibility(View.VISIBLE);
            } else {
                showFooters(false);
            }
        }
    };

    private void initial() {
        // The adapter starts from the stored today or yesterday list, not from leaderboardInfos.
        adapter = new LeaderboardXListAdapter(context, getCurrentLeaderInfo(isToday));
        listView.setAdapter(adapter);
        setFootViewVisibility();
        listView.setOnScrollListener(checkLastListener);
        // A swipe only posts a bus event; the spinner keeps turning until
        // handleStopSyncAnimationEvent clears it.
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PrometheusBus.main.post(new PullToRefreshEvent());
            }
        });

    }

    private void setFootViewVisibility() {
        // When onCreateView calls this, the list has no adapter or layout yet, so it runs before
        // any rows are shown.
        if (listView.getLastVisiblePosition() <= MININIM_LAST_POSITION_TO_SHOW) {
            footView.setVisibility(View.GONE);
            showFooters(false);
        } else {
            footView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void handleStopSyncAnimationEvent(StopAnimationEvent stopAnimationEvent) {
        // Ends the refresh spinner started by the swipe in initial().
        pullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscriber live for the whole
        // fragment life, not just while the view exists.
        PrometheusBus.main.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_social_leaderboard, null, false);
        pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        // The host activity must be HomeStoryActivity, or this cast throws.
        HomeStoryActivity homeStoryActivity = (HomeStoryActivity) context;
        navigationbar = homeStoryActivity.getNavigationBar();
        listView = (ListView) view.findViewById(R.id.social_leaderboard_listview);
        addFriendLayout = (RelativeLayout) view.findViewById(R.id.addfriend_layout);
        listView.setOnItemClickListener(itemClickListener);
        // Asks the list's parent not to intercept touch events.
        listView.getParent().requestDisallowInterceptTouchEvent(true);
        headerView = context.getLayoutInflater().inflate(R.layout.widget_social_headerview,
                null);
        footView = context.getLayoutInflater().inflate(R.layout.add_friend_layout, null);
        setFootViewVisibility();
        footView.setOnClickListener(frindClickListener);
        // The footer is added before initial() sets the adapter, an order that older ListView
        // versions require.
        listView.addFooterView(footView);
        listView.setClickable(true);
        // Needs the arguments bundle set by newInstance; the default false selects yesterday.
        isToday = this.getArguments().getBoolean(LEADERBOARD_ARGS_ISTODAY, false);
        // initial() must follow this line, since it chooses the stored list from isToday.
        initial();
        if (isToday) {
            UserEventManager.sharedInstance().logEvent("m_evlaria_leaderboard_today");
        } else {
            UserEventManager.sharedInstance().logEvent("m_evlaria_leaderboard_yesterday");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PrometheusBus.main.unregister(this);
    }

    /**
     * Reads the stored leaderboard again on each call, so the result reflects whatever was last
     * saved.
     */
    private List<LeaderboardItem> getCurrentLeaderInfo(boolean isToday) {
        if (isToday) {
            return SocialDataLoader.getDefault(context).readLeardInfoFromPreferences().getTodayUsers();
        } else {
            return SocialDataLoader.getDefault(context).readLeardInfoFromPreferences().getYesterdayUsers();
        }
    }

    @Override
    public void refresh() {
        if (listView != null) {
            // A leaderboard found again gets no setLeaderboardInfos call, so the stored data is
            // read again, as in initial().
            leaderboardInfos = getCurrentLeaderInfo(isToday);
        }
        // With no list view yet, the adapter is built from the list given to setLeaderboardInfos,
        // which may still be null.
        adapter = new LeaderboardXListAdapter(getActivity(), leaderboardInfos);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only stores the list; it takes effect at the next refresh() and only while no list view
     * exists.
     */
    public void setLeaderboardInfos(List<LeaderboardItem> leaderboardInfos) {
        this.leaderboardInfos = leaderboardInfos;
    }


    /**
     * Tapping the footer opens SearchFriendsActivity.
     */
    private View.OnClickListener frindClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(),
                    SearchFriendsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Posts an event on every call, with no check whether the footer state changed.
     */
    protected void showFooters(boolean sign) {
        if (sign) {
            PrometheusBus.main.post(new ShowFooterEvent(true));
        } else {
            PrometheusBus.main.post(new ShowFooterEvent(false));
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // No header is added to the list, so a row's position indexes the adapter directly.
            LeaderboardItem item = adapter.getItem(position);
            showProfile(item);
        }
    };

    protected void showProfile(LeaderboardItem item) {
        String userId = item.getUserId();
        String userName = item.getName();
        String userHandle = item.getHandle();
        // The signed-in user's own row opens their profile through the bus instead of starting
        // UserProfileActivity.
        if (userId != null && userId.equals(User.getCurrentUserID())) {
            PrometheusBus.main.post(new NaviToProfileEvent());
        } else {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(SocialLeaderBoardFragmentX.USER_ID, userId);
            bundle.putString(SocialLeaderBoardFragmentX.USER_NAME, userName);
            bundle.putString(SocialLeaderBoardFragmentX.USER_HANDLE, userHandle);
            // The profile screen receives a fixed friend status of 3 for every other user.
            bundle.putInt(SocialLeaderBoardFragmentX.FRIEND_STATUS, 3);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
