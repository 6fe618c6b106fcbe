/*
 * Searches users by a typed query and lists them so that tapping a row opens that user's profile.
 * A query of three or more characters, submitted from the toolbar's search view, goes through
 * APIClient.SocialAPI.searchUsers. Each response is filtered by wrapFriendSearchedResult into a
 * fresh SearchFriendListAdapter. A pull-to-refresh event on PrometheusBus repeats the last
 * accepted query, and a click routed through onClickItem loads a different friend list through the
 * same adapter path. A separate cancel path sends a friend-request deletion for the uid at the
 * head of friendsUids, and removes that uid from the queue only once the server answers.
 */
package com.obladex.prometheus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.social.adapters.SearchFriendListAdapter;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.social.request.SocialSearchFriendOnShineRequest;
import com.obladex.prometheus.social.request.SocialSearchUsersRequest;
import com.obladex.prometheus.story.UserProfileActivity;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.EvlariaSearchFriendToolBar;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Activity for searching users and showing their profiles.
 */
public class SearchFriendsActivity extends BaseActionBarActivity {

    /**
     * Log tag, used by the scroll listener to log every scroll callback.
     */
    private static final String TAG = SearchFriendsActivity.class.getSimpleName();

    /**
     * User handle key.
     */
    private static final String USER_HANDLE = "user_handle";

    /**
     * User nick name key.
     */
    private static final String USER_NAME = "user_name";

    /**
     * User id key.
     */
    private static final String USER_ID = "user_id";

    /**
     * User friendship status with the current user.
     */
    private static final String FRIEND_STATUS = "friend_status";

    /**
     * TextView which shows when there is no friend.
     */
    private TextView emptyTv;

    /**
     * True while the search view replaces the title in the toolbar. Both changeToolbarIconListener
     * and the navigation click listener flip it, so each click swaps the toolbar into the opposite
     * state.
     */
    private boolean isShowSearchView;

    /**
     * The toolbar in search friend page.
     */
    private EvlariaSearchFriendToolBar searchFriendToolBar;

    /**
     * Same toggle as the navigation listener, except that opening the search view here keeps the
     * current list instead of clearing it. setIconified(false) expands the search view so it is
     * ready for typing.
     */
    private View.OnClickListener changeToolbarIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isShowSearchView) {
                titleTv.setVisibility(View.GONE);
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchFriendToolBar.setNavigationIcon(R.drawable.back_arrow_setting);
                isShowSearchView = !isShowSearchView;
            } else {
                titleTv.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
                searchFriendToolBar.setNavigationIcon(R.drawable.ic_menu_search_black);
                isShowSearchView = !isShowSearchView;
            }
        }
    };

    /**
     * Title view taken from the custom toolbar in setupView; it is shown whenever the search view
     * is hidden.
     */
    private TextView titleTv;

    /**
     * The search view in search friend page.
     */
    private SearchView searchView;

    /**
     * The list of the result friends.
     */
    private ListView searchFriendsList;

    /**
     * The list of friends on Shine.
     */
    private ListView friendsOnShineList;

    /**
     * The query term.
     */
    private String queryTerm;

    /**
     * Only showSearchResultList changes this layout's visibility.
     */
    private View friendsOnShineLayout;

    /**
     * The adapter which stores the list of the result friends.
     */
    private SearchFriendListAdapter searchFriendListAdapter;

    /**
     * Shown or hidden on every scroll callback through showFooterView.
     */
    private View footerView;

    /**
     * The second footer view.
     */
    private View second_footview;

    /**
     * The response listeners declare local Timer and TimerTask variables with these same names,
     * which shadow these fields.
     */
    protected Timer searchTimer;

    protected TimerTask searchTask;

    /**
     * Starts at 0 as an int field. The cancel listener acts only when this equals
     * FRIEND_STATUS_REQUESTED_FROM_ME, and a successful cancel sets it back to
     * FRIEND_STATUS_NOT_REQUESTED.
     */
    private int friendStatus;

    /**
     * Uids waiting for a cancel. The click handler only peeks at the head and the success handler
     * polls it, so a uid stays queued until the server confirms. Both peek and poll return null on
     * an empty queue.
     */
    private ConcurrentLinkedQueue<String> friendsUids;

    /**
     * Delay in milliseconds before the soft keyboard is hidden after results arrive.
     */
    protected static final long DEFAULT_SEARCH_INTERVAL = 1000L;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Adapter items are FriendWrapper objects, so the row position maps straight to the
            // wrapped Friend.
            Friend friend = ((FriendWrapper) searchFriendListAdapter.getItem(position)).getFriend();
            showProfile(friend);
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // One past the index of the last visible row. For example, first 4, visible 3, total 7
            // gives 7, which equals the total, and 7 > 6, so the footer is hidden. A list of six
            // or fewer rows always keeps the footer visible.
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            Log.i(TAG, "firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount + " totalItemCount=" + totalItemCount);
            if (lastVisibleItem == totalItemCount && totalItemCount > 6) {
                showFooterView(false);
            } else {
                showFooterView(true);
            }
        }
    };

    private View.OnClickListener cancelFriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other status ignores the click. The uid sent is the queue head, which may be
            // null.
            if (friendStatus == Friend.FRIEND_STATUS_REQUESTED_FROM_ME) {
                cancleFriend(friendsUids.peek());
            }
        }
    };

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupView must run before setActionBar, which styles searchFriendToolBar and emptyTv.
        // Registering on the bus after both means refresh events only arrive once the views exist.
        setContentView(R.layout.activity_search_friends);

        setupView();

        setActionBar();

        PrometheusBus.main.register(this);

        handleIntent(getIntent());
        UserEventManager.sharedInstance().logEvent("m_evlaria_find_friends");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored with setIntent, so getIntent keeps returning the one that
        // launched the activity.
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering refresh events to a destroyed activity.
        PrometheusBus.main.unregister(this);
    }

    private void setupView() {
        friendsOnShineLayout = findViewById(R.id.layout_friends_on_shine);
        friendsOnShineList = (ListView)findViewById(R.id.friend_on_shine_lv);
        searchFriendsList = (ListView)findViewById(R.id.search_friends_lv);
        footerView = findViewById(R.id.search_more_layout);
        second_footview = findViewById(R.id.second_footer_view);
        emptyTv = (TextView)findViewById(R.id.empty_friend_tv);
        searchFriendToolBar = (EvlariaSearchFriendToolBar)findViewById(R.id.toolbar_search_friend);
        // The toolbar is set as the support action bar before its search view and title are read
        // from it.
        setSupportActionBar(searchFriendToolBar);
        searchView = searchFriendToolBar.getSearchView();
        titleTv = searchFriendToolBar.getmToolbarTitle();

        // The ListView shows emptyTv by itself while its adapter is empty; the listeners also set
        // its visibility explicitly.
        searchFriendsList.setEmptyView(emptyTv);
        setUpEvents();
        friendsUids = new ConcurrentLinkedQueue<String>();

    }

    private void setActionBar() {
        searchFriendToolBar.setTitleTextColor(getResources().getColor(R.color.black));
        searchFriendToolBar.setBackgroundResource(R.color.white);
        searchFriendToolBar.setNavigationIcon(R.drawable.ic_menu_search_black);
        // Hidden at start so the "no friend" text does not appear before any search.
        emptyTv.setVisibility(View.GONE);

        searchFriendToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShowSearchView) {
                    titleTv.setVisibility(View.GONE);
                    searchView.setVisibility(View.VISIBLE);
                    searchView.setIconified(false);
                    // Opening the search from the navigation icon starts with an empty list.
                    clearListView();
                    searchFriendToolBar.setNavigationIcon(R.drawable.back_arrow_setting);
                    isShowSearchView = !isShowSearchView;
                } else {
                    titleTv.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                    searchFriendToolBar.setNavigationIcon(R.drawable.ic_menu_search_black);
                    isShowSearchView = !isShowSearchView;
                }
            }
        });
    }

    private void setUpEvents() {
        titleTv.setOnClickListener(changeToolbarIconListener);
        searchFriendsList.setOnItemClickListener(onItemClickListener);
        searchFriendsList.setOnScrollListener(onScrollListener);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than three characters only show a toast. For example, "ab" is
                // rejected and "abc" is sent. Only accepted queries are stored in queryTerm, so a
                // refresh repeats the last one sent. Returning true marks the submit as handled.
                if (query.length() >= 3) {
                    queryTerm = query;
                    DialogUtils.alertProgress(SearchFriendsActivity.this, R.string.loading_message);
                    APIClient.SocialAPI.searchUsers(query, searchUsersListener);

                } else {
                    Toast.makeText(SearchFriendsActivity.this, R.string.at_least_three_words, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Erasing the whole query empties the result list, but edits that leave any text
                // keep the old results.
                if (newText.length() == 0) {
                    clearListView();
                }
                return true;
            }
        });
    }

    private void clearListView() {
        // A new empty adapter is installed rather than clearing the old one. Hiding emptyTv
        // afterwards keeps a cleared search from showing the no-result message.
        searchFriendListAdapter = new SearchFriendListAdapter(SearchFriendsActivity.this, new LinkedList<FriendWrapper>());
        searchFriendsList.setAdapter(searchFriendListAdapter);
        emptyTv.setVisibility(View.GONE);
    }

    /**
     * Handles the intent.
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // Called from onCreate and onNewIntent with each intent the activity receives.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        }
    }

    public void onClickItem(View view) {
        // Dispatches on the clicked view's id. Only facebook_item_search_tv loads a list; any
        // other id does nothing.
        switch (view.getId()) {
            case R.id.facebook_item_search_tv:
                initListView();
                break;
            default:
                break;
        }
    }

    private void initListView() {
        // When no network is available nothing is sent and no message is shown.
        if (PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertProgress(this, R.string.loading_message);
            APIClient.SocialAPI.searchFriendsOnShine(searchFriendsOnShineListener);
        }
    }

    /**
     * Unlike searchUsersListener, the success path here does not set emptyTv, leaving it to the
     * ListView's empty view. An error only closes the progress dialog, so the list keeps what it
     * showed before.
     */
    private RequestListener<SocialSearchFriendOnShineRequest> searchFriendsOnShineListener = new RequestListener<SocialSearchFriendOnShineRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(SearchFriendsActivity.this);
        }

        @Override
        public void onResponse(SocialSearchFriendOnShineRequest response) {
            LinkedList<FriendWrapper> result = wrapFriendSearchedResult(response.friends);
            searchFriendListAdapter = new SearchFriendListAdapter(SearchFriendsActivity.this, result);
            searchFriendsList.setAdapter(searchFriendListAdapter);
            DialogUtils.dismissProgress(SearchFriendsActivity.this);

            // A new Timer is created per response. Its task runs once on the timer's own thread
            // after DEFAULT_SEARCH_INTERVAL, hides the keyboard, and then cancels that timer so
            // its thread ends.
            final Timer searchTimer = new Timer();
            TimerTask searchTask = new TimerTask() {

                @Override
                public void run() {
                    PrometheusUtils.hideSoftKeyboard(SearchFriendsActivity.this, null);
                    searchTimer.cancel();
                }
            };

            searchTimer.schedule(searchTask, DEFAULT_SEARCH_INTERVAL);
        }
    };

    /**
     * Subscribe to the PullToRefreshEvent and repeat the last user search.
     * @param event The event.
     */
    @Subscribe
    public void handlePullToRefeshEvent(PullToRefreshEvent event) {
        // Repeats the last accepted query with the same listener but shows no progress dialog.
        // Before any accepted submit, queryTerm is still null and nothing is sent.
        if (queryTerm == null) {
            return;
        }
        APIClient.SocialAPI.searchUsers(queryTerm, searchUsersListener);
    }

    /**
     * Shared by submitted searches and pull-to-refresh. Refresh opens no progress dialog, so the
     * dismiss calls here are then made with none showing.
     */
    private RequestListener<SocialSearchUsersRequest> searchUsersListener = new RequestListener<SocialSearchUsersRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(SearchFriendsActivity.this);
        }

        @Override
        public void onResponse(SocialSearchUsersRequest response) {
            LinkedList<FriendWrapper> result = wrapFriendSearchedResult(response.friends);
            searchFriendListAdapter = new SearchFriendListAdapter(SearchFriendsActivity.this, result);
            searchFriendsList.setAdapter(searchFriendListAdapter);
            // The no-result text is set from the new adapter's count, so an empty response shows
            // it and any result hides it.
            if (searchFriendListAdapter.getCount() == 0) {
                emptyTv.setVisibility(View.VISIBLE);
            } else {
                emptyTv.setVisibility(View.GONE);
            }
            DialogUtils.dismissProgress(SearchFriendsActivity.this);

            // Same delayed keyboard hiding as in searchFriendsOnShineListener: one short-lived
            // Timer per response, cancelled by its own task.
            final Timer searchTimer = new Timer();
            TimerTask searchTask = new TimerTask() {

                @Override
                public void run() {
                    PrometheusUtils.hideSoftKeyboard(SearchFriendsActivity.this, null);
                    searchTimer.cancel();
                }
            };

            searchTimer.schedule(searchTask, DEFAULT_SEARCH_INTERVAL);
        }

    };


    @SuppressWarnings("unused")
    private void showSearchResultList(boolean fromFriendsOnShine, LinkedList<FriendWrapper> result) {
        // true shows friendsOnShineLayout in place of the search list when result has entries.
        // false always hides that layout and shows either the search list or emptyTv.
        if (fromFriendsOnShine) {
            if (result.size() > 0 && result != null) {
                friendsOnShineLayout.setVisibility(View.VISIBLE);
                searchFriendsList.setVisibility(View.GONE);
            } else {
                friendsOnShineLayout.setVisibility(View.GONE);
                emptyTv.setVisibility(View.VISIBLE);
            }
        } else {
            friendsOnShineLayout.setVisibility(View.GONE);
            if (result.size() > 0 && result != null) {
                searchFriendsList.setVisibility(View.VISIBLE);
                emptyTv.setVisibility(View.GONE);
            } else {
                searchFriendsList.setVisibility(View.GONE);
                emptyTv.setVisibility(View.VISIBLE);
            }
        }
    }

    // Keeps friends with status 0 or 4 (wrapped as 0) and status 1 (wrapped as 1); drops the rest.
    private LinkedList<FriendWrapper> wrapFriendSearchedResult(List<Friend> result) {
        // Input order is kept. For example, friends with statuses NOT_REQUESTED,
        // REQUESTED_FROM_ME, IGNORED and any other status give three wrappers, marked
        // NOT_REQUESTED, REQUESTED_FROM_ME and NOT_REQUESTED. An empty input gives an empty list.
        LinkedList<FriendWrapper> wrapperList = new LinkedList<FriendWrapper>();
        for (Friend friend : result) {
            if (friend.getStatus() == Friend.FRIEND_STATUS_NOT_REQUESTED || friend.getStatus() == Friend.FRIEND_STATUS_IGNORED) {
                wrapperList.add(new FriendWrapper(friend, FriendWrapper.FRIEND_STATUS_NOT_REQUESTED));
            } else if (friend.getStatus() == Friend.FRIEND_STATUS_REQUESTED_FROM_ME) {
                wrapperList.add(new FriendWrapper(friend, FriendWrapper.FRIEND_STATUS_REQUESTED_FROM_ME));
            }
        }
        return wrapperList;
    }

    private void showProfile(Friend friend) {
        // The profile receives the Friend's raw status, not the status given to its wrapper.
        int status = friend.getStatus();
        String uid = friend.getUid();
        String userName = friend.getName();
        String userhandle = friend.getHandle();

        Intent intent = new Intent(SearchFriendsActivity.this, UserProfileActivity.class);
        Bundle bundle = new Bundle();
        // The four extras go under the keys declared at the top of the class.
        bundle.putString(USER_ID, uid);
        bundle.putString(USER_NAME, userName);
        bundle.putString(USER_HANDLE, userhandle);
        bundle.putInt(FRIEND_STATUS, status);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showFooterView(boolean show) {
        // GONE rather than INVISIBLE, so the hidden footer takes no layout space.
        footerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void cancleFriend(String uid) {
        // The deletion goes through APIClientX, while both searches use APIClient. When no network
        // is available nothing is sent and the queue is left unchanged.
        if (PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertProgress(this, R.string.loading_message);
            APIClientX.SocialAPI.deleteFriendRequest(uid, cancleFriendRequestListener);
        }
    }

    /**
     * On error the queue head and friendStatus stay as they were, so a later cancel sends the same
     * uid again.
     */
    private RequestListener<SocialFriendshipRequest> cancleFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(SearchFriendsActivity.this);
        }

        @Override
        public void onResponse(SocialFriendshipRequest response) {
            DialogUtils.dismissProgress(SearchFriendsActivity.this);
            friendStatus = Friend.FRIEND_STATUS_NOT_REQUESTED;

            // The uid is removed from the queue only here, and the poll also gives the uid whose
            // local record QueryManager deletes.
            QueryManager.getInstance().deleteFriendsByUid(friendsUids.poll());
        }
    };

    /**
     * Gets the list of the result friends
     *
     * @return the ListView of the result friends
     */
    public ListView getSearchFriendsList() {
        // Returns the live ListView, whose adapter is replaced after each search.
        return searchFriendsList;
    }

}
