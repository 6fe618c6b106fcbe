/*
 * Runs the social screen: three tabs (yesterday's board, today's board and a feed) shown one at a
 * time in a child container and fed by four server requests. downloadInfo opens a progress dialog,
 * resets the counter and starts the friends, sent-requests and world-feed requests; the friends
 * callback then starts the leaderboard request, so that one always comes last. Every callback, on
 * success or failure, stores a non-null result in socialResponseModel and bumps the counter. The
 * fourth bump runs SyncToLocalTask, which rewrites the local tables off the main thread, then
 * updates and refreshes the shown tab and closes the dialog.
 */
package com.obladex.prometheus.fragment.social;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.fragment.home.HomeFragment;
import com.obladex.prometheus.models.LeaderboardInfo;
import com.obladex.prometheus.models.Requestable;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.request.DownloadLeaderboardInfoRequest;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.social.request.SocialFriendFromMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.ShineTabView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SocialDashboardFragment extends HomeFragment implements ShineTabView.TabViewDelegate {
    public static final String TAG = "SocialLeaderboardFragment";

    /**
     * Counts the callbacks of searchFriends, searchFriendFromMe, downloadWorldFeed and
     * downloadLeaderboardInfo; adding or removing a request means changing this value, or the sync
     * never runs or runs early.
     */
    private static final int DATA_LOADING_REQUEST_COUNT = 4;
    private static final String FRAGMENT_TAG_YESTERDAY = "social_fragment_yesterday";
    private static final String FRAGMENT_TAG_TODAY = "social_fragment_today";
    private static final String FRAGMENT_TAG_FEED = "social_fragment_feed";

    /**
     * 1 is yesterday, 2 is today, 3 is the feed; switchFragment and SyncToLocalTask branch on it.
     */
    private int tabIndex = 1;
    private SocialResponseModel socialResponseModel;
    /**
     * Created anew by downloadInfo before any request is sent, so every callback of a round adds
     * to the same counter.
     */
    private AtomicInteger loadingStatus;
    private TextView emptyView;
    private FrameLayout frameLayoutContainer;
    private AbstractSocialFragment currentFragment;

    public SocialDashboardFragment() {
    }

    public static HomeFragment newInstance() {
        return new SocialDashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is set here and not in onCreate; downloadInfo needs it for the progress dialog.
        context = (HomeScreenActivity) getActivity();
        context.getActionBar().setTitle(R.string.social);
        View view = inflater.inflate(R.layout.fragment_social_dashboard, null, false);

        ShineTabView tabView = (ShineTabView) view.findViewById(R.id.shine_tab_view);

        emptyView = (TextView) view.findViewById(R.id.social_leaderboard_no_friends_tv);

        frameLayoutContainer = (FrameLayout) view.findViewById(R.id.social_fragment_content);
        tabView.setDelegate(this);

        // Must come before downloadInfo, because it creates socialResponseModel, which the
        // callbacks write into.
        initializeView();
        downloadInfo();

        return view;
    }

    private void initializeView() {
        tabIndex = 1;
        socialResponseModel = new SocialResponseModel();
        switchFragment();
    }

    /**
     * Resolves the fragment for tabIndex and swaps it into social_fragment_content. A fragment
     * still registered under the tab's tag is reused. Otherwise a new one is seeded from
     * socialResponseModel, with an empty list while the leaderboard has not arrived, and
     * SyncToLocalTask fills it in later.
     */
    private void switchFragment() {
        String tag = "";
        FragmentTransaction fragmentTransaction = null;
        switch (tabIndex) {
        case 1:
            tag = FRAGMENT_TAG_YESTERDAY;
            currentFragment = (AbstractSocialFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_YESTERDAY);
            if (currentFragment == null) {
                List<?> yesterdayUsers = null;
                if (socialResponseModel.leaderboardInfo == null) {
                    yesterdayUsers = new ArrayList<Object>();
                } else {
                    yesterdayUsers = socialResponseModel.leaderboardInfo.getYesterdayUsers();
                }
                // false builds the yesterday board; the today case passes true.
                currentFragment = SocialLeaderBoardFragment.newInstance(false);
                ((SocialLeaderBoardFragment) currentFragment).setLeaderboardInfos((List) yesterdayUsers);
                currentFragment.setFragmentManager(getChildFragmentManager());
            }
            break;
        case 2:
            tag = FRAGMENT_TAG_TODAY;
            currentFragment = (AbstractSocialFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_TODAY);
            if (currentFragment == null) {
                currentFragment = SocialLeaderBoardFragment.newInstance(true);
                ((SocialLeaderBoardFragment) currentFragment).setLeaderboardInfos(socialResponseModel.leaderboardInfo == null ? new ArrayList() : socialResponseModel.leaderboardInfo.getTodayUsers());
                currentFragment.setFragmentManager(getChildFragmentManager());
            }
            break;
        case 3:

            tag = FRAGMENT_TAG_FEED;
            currentFragment = (AbstractSocialFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_FEED);
            if (currentFragment == null) {
                currentFragment = SocialFeedFragment.newInstance(getChildFragmentManager());
            }
            break;
        }

        fragmentTransaction = getChildFragmentManager().beginTransaction();
        // replace takes out whatever fragment the container held, so one tab is shown at a time;
        // commit is applied asynchronously.
        fragmentTransaction.replace(R.id.social_fragment_content, currentFragment, tag);
        fragmentTransaction.commit();
    }

    private RequestListener<DownloadLeaderboardInfoRequest> downloadLeaderBoardInfoListener = new RequestListener<DownloadLeaderboardInfoRequest>() {

        @Override
        public void onResponse(DownloadLeaderboardInfoRequest request) {
            // A null parse result becomes an empty LeaderboardInfo, so SyncToLocalTask can call
            // its getters without checking the info itself.
            socialResponseModel.leaderboardInfo = request.parseInfo == null ? LeaderboardInfo.newInstance() : request.parseInfo;
            updateRequestStatus();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            socialResponseModel.leaderboardInfo =LeaderboardInfo.newInstance();
            updateRequestStatus();
            // The empty view takes the container's place, though the sync still runs later and
            // refreshes the hidden tab.
            showNoDataview();
        }
    };
    private RequestListener<SocialFriendsRequest> searchFriendsListener = new RequestListener<SocialFriendsRequest>() {
        @Override
        public void onResponse(SocialFriendsRequest request) {
            socialResponseModel.myFriends = request.friends == null ? new ArrayList<Friend>() : request.friends;
            // The counter is bumped before the leaderboard request is sent, so the leaderboard
            // reply is always needed to reach 4.
            updateRequestStatus();
            boolean hasAverage = hasAverageFriends(socialResponseModel.myFriends);
            downloadLeaderboardInfo(hasAverage);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            socialResponseModel.myFriends = new ArrayList<Friend>();
            updateRequestStatus();
            // With an empty list this is always false.
            boolean hasAverage = hasAverageFriends(socialResponseModel.myFriends);
            downloadLeaderboardInfo(hasAverage);
        }
    };

    /**
     * Returns true when any friend's handle is exactly "missfit" or "misterfit"; the answer
     * becomes the leaderboard request's flag. Calling equals on the literal means a null handle
     * just fails the test.
     */
    private boolean hasAverageFriends(List<Friend> friends) {
        for (Friend f : friends) {
            if ("missfit".equals(f.getHandle()) || "misterfit".equals(f.getHandle())) {
                return true;
            }
        }
        return false;
    }

    private RequestListener<SocialFriendFromMeRequest> searchFriendFromMeListener = new RequestListener<SocialFriendFromMeRequest>() {
        @Override
        public void onResponse(SocialFriendFromMeRequest request) {
            socialResponseModel.friendRequested = request.friends == null ? new ArrayList<Friend>() : request.friends;
            updateRequestStatus();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            socialResponseModel.friendRequested = new ArrayList<Friend>();
            updateRequestStatus();
        }
    };

    private RequestListener<DownloadWorldFeedRequest> downloadWorldFeedListener = new RequestListener<DownloadWorldFeedRequest>() {
        @Override
        public void onResponse(DownloadWorldFeedRequest request) {
            socialResponseModel.worldFeeds = request.events == null ? new ArrayList<WorldFeedItem>() : request.events;
            updateRequestStatus();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            socialResponseModel.worldFeeds = new ArrayList<WorldFeedItem>();
            updateRequestStatus();
            showNoDataview();
        }
    };

    /**
     * Started only by updateRequestStatus after all four callbacks, so every socialResponseModel
     * field is non-null when doInBackground and onPostExecute read them.
     */
    public class SyncToLocalTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            updateLocalData();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Tabs 1 and 2 get fresh lists; the casts hold because switchFragment puts a
            // SocialLeaderBoardFragment in place for those tabs. The feed tab only gets refresh.
            switch (tabIndex) {
            case 1:
                List yesterdayUsers = socialResponseModel.leaderboardInfo.getYesterdayUsers();
                SocialLeaderBoardFragment fragmentYesterday = (SocialLeaderBoardFragment) currentFragment;
                fragmentYesterday.setLeaderboardInfos(yesterdayUsers == null ? new ArrayList() : yesterdayUsers);
                break;
            case 2:
                ArrayList users = socialResponseModel.leaderboardInfo.getTodayUsers();
                SocialLeaderBoardFragment fragmentToday = (SocialLeaderBoardFragment) currentFragment;
                fragmentToday.setLeaderboardInfos(users == null ? new ArrayList() : users);
                break;
            case 3:
                break;
            default:
                break;

            }
            // Runs on the main thread, after doInBackground has rewritten the local tables.
            currentFragment.refresh();
            DialogUtils.dismissProgress(context);
        }
    }

    private void updateLocalData() {
        // cache & refresh data locally, here we need to refresh all the time
        QueryManager.getInstance().deleteFriends(3);
        updateLocalFriends(socialResponseModel.myFriends);
        updateLocalFriends(socialResponseModel.friendRequested);
        updateLocalWorldFeeds();
    }

    /**
     * Replaces stored friends by uid: the uids already in the Friend table are collected, each
     * incoming friend with a stored uid has those rows deleted, then the whole list is saved.
     * Stored {a, b} with incoming {b, c} leaves a, drops the old b and saves b and c. The table is
     * read again on each call, so a uid in both myFriends and friendRequested ends up with the
     * friendRequested copy.
     */
    private void updateLocalFriends(List<Friend> friends) {
        Map<String, Boolean> friendMap = new HashMap<String, Boolean>();
        List friendTableData = QueryManager.getInstance().queryAllDataWithType(Friend.class);
        if (friendTableData != null) {
            for (Requestable t : (List<Requestable>) friendTableData) {
                friendMap.put(((Friend) t).getUid(), true);
            }
        }
        for (Friend f : friends) {
            if (friendMap.get(f.getUid()) != null) {
                QueryManager.getInstance().deleteFriendsByUid(f.getUid());
            }
        }
        QueryManager.getInstance().batchSaveFriends(friends);
    }

    /**
     * Full replace: every stored feed item is removed before the new list is saved, so an empty
     * feed clears the table.
     */
    private void updateLocalWorldFeeds() {
        QueryManager.getInstance().deleleAllDataWithType(WorldFeedItem.class);
        QueryManager.getInstance().batchSaveFeeds(socialResponseModel.worldFeeds);
    }

    // syncs to local storage once all loading requests have finished
    private void updateRequestStatus() {
        // incrementAndGet returns the new count atomically, so exactly one callback per round sees
        // 4 and starts the task. THREAD_POOL_EXECUTOR runs it in parallel rather than queued
        // behind other AsyncTasks.
        if (loadingStatus.incrementAndGet() == DATA_LOADING_REQUEST_COUNT) {
            new SyncToLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    public void downloadInfo() {
        DialogUtils.alertProgress(context, R.string.loading_message);
        // Resetting to 0 starts a new round of four callbacks.
        loadingStatus = new AtomicInteger(0);
        APIClient.SocialAPI.searchFriends(searchFriendsListener);
        APIClient.SocialAPI.searchFriendFromMe(searchFriendFromMeListener);
        APIClient.SocialAPI.downloadWorldFeed(null, downloadWorldFeedListener);
    }

    public void downloadLeaderboardInfo(boolean hasAverage) {
        APIClient.SocialAPI.downloadLeaderboardInfo(hasAverage, downloadLeaderBoardInfoListener);
    }

    /**
     * Holds the four results; each field is null until its callback runs, then always non-null.
     */
    public class SocialResponseModel {
        public List<Friend> myFriends;
        public LeaderboardInfo leaderboardInfo;
        public List<WorldFeedItem> worldFeeds;
        public List<Friend> friendRequested;

        public SocialResponseModel() {
        }
    }

    @Override
    public void onYesterdayViewSelected() {
        tabIndex = 1;
        switchFragment();
    }

    @Override
    public void onTodayViewSelected() {
        tabIndex = 2;
        switchFragment();
    }

    @Override
    public void onFeedViewSelected() {
        tabIndex = 3;
        switchFragment();
    }

    /**
     * Called only on leaderboard and world-feed failures; nothing here makes the container visible
     * again.
     */
    protected void showNoDataview() {
        frameLayoutContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }
}
