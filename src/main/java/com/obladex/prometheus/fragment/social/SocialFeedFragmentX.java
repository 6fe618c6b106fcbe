/*
 * Shows the world feed as SocialFeedFragment does, but with a header row on top and a
 * SwipeRefreshLayout around the list. A pull posts PullToRefreshEvent on PrometheusBus.main, and
 * the spinner stops when the @Subscribe handler receives a StopAnimationEvent. Scrolling to the
 * end fetches the page for the last item's timestamp through APIClientX. Tapping an item opens
 * UserProfileActivity with the user id, friend status and name as extras, or posts
 * NaviToProfileEvent for the current user's own item. onCreateView must run first, since it
 * creates the list, header, refresh layout and adapter that the other methods use.
 */
package com.obladex.prometheus.fragment.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.NaviToProfileEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.event.StopAnimationEvent;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.social.adapters.FeedListAdapter;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.story.UserProfileActivity;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.QueryManager;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.List;

import org.apache.http.util.TextUtils;

public class SocialFeedFragmentX extends AbstractSocialFragment {
    private static final String TAG = "SocialFeedFragmentX";
    /**
     * Public Bundle keys for the profile extras; showProfile fills USER_ID, FRIEND_STATUS and
     * FRIEND_NAME.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_HANDLE = "user_handle";
    public static final String FRIEND_NAME = "friend_name";
    public static final String FRIEND_STATUS = "friend_status";
  
    public interface ReadytoShowUserProfileDelegate {
        public abstract void isReadyToShow();
    }

    /**
     * Set when a page request starts and cleared in either callback, so only one page fetch runs
     * at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Cache of user ids with friend status 1, filled by getFriendStatus and emptied by refresh.
     */
    private HashSet<String> requestedUids = new HashSet<>();

    private FeedListAdapter adapter;
    private ListView listView;
    /**
     * First visible position from the latest scroll event, counting the header row; the page
     * callback restores it with setSelection.
     */
    private int currentPosition;
    private ProfileDetailDialogFragment dialogFragment;
    private View headerView;
    private SwipeRefreshLayout pullToRefreshLayout;
    private ReadytoShowUserProfileDelegate readytoShowUserProfileDelegate;
    private boolean isLoadingMore() {
        return isLoadingMore;
    }

    /**
     * Status sent to the profile screen: 4 for an item without a user id, 1 for a cached uid, 0
     * when no Friend row is stored, and otherwise the stored status. A stored 1 is cached so later
     * calls skip the query.
     */
    private int getFriendStatus(WorldFeedItem worldFeedItem) {
        String uid = worldFeedItem.getUserId();
        if (TextUtils.isEmpty(uid)) {
            return 4;
        } else {
            if (requestedUids.contains(uid)) {
                return 1;
            } else {
                Friend friend = QueryManager.getInstance().findFriendsWithId(uid);
                if (friend == null) {
                    return 0;
                } else {
                    int friendStatus = friend.getStatus();
                    if (friendStatus == 1) {
                        requestedUids.add(uid);
                    }
                    return friendStatus;
                }
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The list has a header view, so item positions are shifted by one
            if (position < listView.getHeaderViewsCount()) {
                return;
            }
            // Subtracting one matches exactly one header, the single one added in onCreateView.
            WorldFeedItem item = adapter.getItem(position-1);
            showProfile(item);
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount counts the header, so 10 feed items give 11. With firstVisibleItem 7
            // and 4 visible rows, lastIndex is 11 and a fetch starts.
            int lastIndex = firstVisibleItem + visibleItemCount;
            long lastTs = 0;
            if (adapter != null) {
                lastTs = adapter.getTimestampOfLastItem();
            }
            currentPosition = firstVisibleItem;
            // Pull-to-refresh is enabled only while row 0, the header, is the first visible row,
            // so a downward swipe further down scrolls the list instead of refreshing.
            if (firstVisibleItem == 0) {
                pullToRefreshLayout.setEnabled(true);
            } else {
                pullToRefreshLayout.setEnabled(false);
            }
            Log.i(TAG, "firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount + " totalItemCount=" + totalItemCount);
            if (lastIndex == totalItemCount) {
                // A timestamp of 0 from the adapter sends no request, and the flag stops repeat
                // requests while one is pending.
                if (!isLoadingMore() && lastTs != 0) {
                    downloadMoreWorldFeeds(lastTs);
                }
            }
        }
    };

    private void downloadMoreWorldFeeds(long timeStamp) {
        isLoadingMore = true;
        APIClientX.SocialAPI.downloadWorldFeed(timeStamp, new RequestListener<DownloadWorldFeedRequest>() {
            @Override
            public void onResponse(DownloadWorldFeedRequest response) {
                adapter.addWorldFeeds(response.events);
                adapter.notifyDataSetChanged();
                listView.setSelection(currentPosition);
                isLoadingMore = false;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The flag is cleared on error too, so the next scroll to the end retries.
                Log.i(TAG, "downloadWorldFeed failed: " + error);
                isLoadingMore = false;
            }
        });
    }
    /**
     * Called by the Otto bus for each posted StopAnimationEvent; it ends the spinner that a pull
     * started.
     */
    @Subscribe
    public void handleStopSyncAnimationEvent(StopAnimationEvent event) {
        pullToRefreshLayout.setRefreshing(false);
    }
    private void initial() {
        long currentTimeStamp = DateUtil.getCurrentTimeInSeconds();
        List<WorldFeedItem> worldFeedItems = searchLocalFeedItem();
        adapter = new FeedListAdapter(getActivity(), worldFeedItems, currentTimeStamp);
        listView.setAdapter(adapter);
        // The pull only posts PullToRefreshEvent; the spinner keeps running until a
        // StopAnimationEvent is handled.
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PrometheusBus.main.post(new PullToRefreshEvent());
            }
        });
    }

    public static AbstractSocialFragment newInstance(FragmentManager fragmentManager) {
        SocialFeedFragmentX fragment = new SocialFeedFragmentX();
        fragment.setFragmentManager(fragmentManager);
        return fragment;
    }
  
    /**
     * Stores the delegate, replacing any earlier one.
     */
    public void setDelegate(ReadytoShowUserProfileDelegate readytoShowUserProfileDelegate) {
        this.readytoShowUserProfileDelegate = readytoShowUserProfileDelegate;
    }  
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_social_feed, null, false);
        // The header is added before initial calls setAdapter; on Android versions before 4.4,
        // addHeaderView throws if it comes after setAdapter.
        headerView = context.getLayoutInflater().inflate(R.layout.widget_social_headerview, null);
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        listView = (ListView) rootView.findViewById(R.id.social_feed_listview);
        listView.addHeaderView(headerView);
        listView.setOnScrollListener(onScrollListener);
        listView.setOnItemClickListener(itemClickListener);

        initial();
        // Logs a named user event with UserEventManager each time the view is created.
        UserEventManager.sharedInstance().logEvent("m_evlaria_leaderboard_world");
        return rootView;
    }

    private List<WorldFeedItem> searchLocalFeedItem() {
        return QueryManager.getInstance().queryWorldFeedItem();
    }

    /**
     * Unlike the in-place update in SocialFeedFragment, this builds a new adapter from the
     * database and sets it on the list without calling setSelection. Clearing requestedUids makes
     * statuses be read again.
     */
    @Override
    public void refresh() {
        requestedUids.clear();
        long currentTimeStamp = DateUtil.getCurrentTimeInSeconds();
        List<WorldFeedItem> worldFeedItems = searchLocalFeedItem();
        adapter = new FeedListAdapter(getActivity(), worldFeedItems, currentTimeStamp);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves each item with DatabaseHelper in turn; a null list is skipped.
     */
    protected void saveWorldFeeds(List<WorldFeedItem> worldFeeds) {
        if (worldFeeds != null) {
            for (WorldFeedItem worldFeedItem : worldFeeds) {
                DatabaseHelper.getHelper().save(worldFeedItem);
            }
        }
    }

   protected void showProfile(WorldFeedItem worldFeedItem) {
        // Reads the status, id and name from the item. A null user id skips the own-profile check
        // and still opens UserProfileActivity.
        final int friendStatus = getFriendStatus(worldFeedItem);
        final String userId = worldFeedItem.getUserId();
        final String name = worldFeedItem.getName();
  	// The current user's own item navigates to the own profile instead
  	if(userId != null && userId.equals(User.getCurrentUserID()))
  	{	
  	    PrometheusBus.main.post(new NaviToProfileEvent());	
  	    return;
        }
        
        // The extras are keyed by the public constants declared above.
        Intent detail = new Intent(getActivity(), UserProfileActivity.class );
        Bundle mBundle = new Bundle();
        mBundle.putString(USER_ID, userId);
        mBundle.putInt(FRIEND_STATUS, friendStatus);
        mBundle.putString(FRIEND_NAME,name);

        detail.putExtras(mBundle);
        startActivity(detail);
    }

}
