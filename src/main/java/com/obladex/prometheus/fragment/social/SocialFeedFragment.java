/*
 * Shows the world feed in a list, filled first from feed items stored in the local database, and
 * fetches more pages from the server when the user scrolls to the end. The scroll listener records
 * the first visible position. At the bottom it calls downloadMoreWorldFeeds with the last item's
 * timestamp, and the response is appended to the adapter before the list returns to that position.
 * Tapping an item opens a shared profile dialog whose card can send a friend request. User ids
 * with status 1 are cached in requestedUids so getFriendStatus can skip the database. onCreateView
 * must run before refresh or any list event, since it creates the list and adapter.
 */
package com.obladex.prometheus.fragment.social;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.social.adapters.FeedListAdapter;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.social.request.SocialFriendAddRequest;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.AbstractCardView;

import java.util.HashSet;
import java.util.List;

import org.apache.http.util.TextUtils;

public class SocialFeedFragment extends AbstractSocialFragment {

    /**
     * Set before a page request starts and cleared in its success or error callback. Scroll events during a
     * fetch therefore do not start a second request.
     */
    private boolean isLoadingMore = false;
    /**
     * User ids known to have friend status 1. getFriendStatus and a successful friend request fill
     * it, and refresh empties it so statuses are read again.
     */
    private HashSet<String> requestedUids = new HashSet<>();

    private FeedListAdapter adapter;
    private ListView listView;
    /**
     * First visible row from the latest scroll event, used to put the list back in place after its
     * data changes.
     */
    private int currentPosition;
    /**
     * Dialog found under the tag "ProfileDetailDialogFragment" or created here; the card delegate
     * reads this field when the card is clicked.
     */
    private ProfileDetailDialogFragment dialogFragment;

    private boolean isLoadingMore() {
        return isLoadingMore;
    }

    /**
     * Resolves the status passed to the profile dialog: 4 when the item has no user id, 1 when the
     * uid is in requestedUids, 0 when no Friend row exists, and otherwise the stored status. A
     * stored status of 1 is added to the cache, so the next call for that uid returns without a
     * query. Other statuses are queried again on every call.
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
            showProfileDetailDialog(position);
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Index one past the last visible row. For example, firstVisibleItem 20 with 6 visible
            // rows out of 26 in total gives 26, which equals the total, so the end of the list is
            // showing.
            int lastIndex = firstVisibleItem + visibleItemCount;
            long lastTs = 0;
            if (adapter != null) {
                // The last item's timestamp is the cursor for the next page; if it stays 0, no
                // request is made.
                lastTs = adapter.getTimestampOfLastItem();
            }
            currentPosition = firstVisibleItem;
            if (lastIndex == totalItemCount) {
                // onScroll fires many times while the end is in view; the flag keeps this to one
                // request in flight.
                if (!isLoadingMore() && lastTs != 0) {
                    downloadMoreWorldFeeds(lastTs);
                }
            }
        }
    };

    /**
     * Fetches the feed page for the given timestamp and appends it to the adapter. On success the flag
     * is cleared only after the list has been updated and repositioned.
     */
    private void downloadMoreWorldFeeds(long timeStamp) {
        isLoadingMore = true;
        APIClient.SocialAPI.downloadWorldFeed(timeStamp, new RequestListener<DownloadWorldFeedRequest>() {
            @Override
            public void onResponse(DownloadWorldFeedRequest response) {
                adapter.addWorldFeeds(response.events);
                adapter.notifyDataSetChanged();
                listView.setSelection(currentPosition);
                isLoadingMore = false;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag lets the next scroll to the end retry with the same timestamp.
                isLoadingMore = false;
            }
        });
    }

    /**
     * Builds the adapter from locally stored feed items, passing the current time in seconds as
     * its reference time. No network call is made here.
     */
    private void initial() {
        long currentTimeStamp = DateUtil.getCurrentTimeInSeconds();
        List<WorldFeedItem> worldFeedItems = searchLocalFeedItem();
        adapter = new FeedListAdapter(getActivity(), worldFeedItems, currentTimeStamp);
        listView.setAdapter(adapter);
    }

    /**
     * Hands the given FragmentManager to setFragmentManager; showProfileDetailDialog later begins
     * transactions and shows its dialog through the manager field.
     */
    public static AbstractSocialFragment newInstance(FragmentManager fragmentManager) {
        SocialFeedFragment fragment = new SocialFeedFragment();
        fragment.setFragmentManager(fragmentManager);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context field is set here and later used to dismiss progress dialogs, so the request
        // callbacks rely on onCreateView having run.
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_social_feed, null, false);

        listView = (ListView) rootView.findViewById(R.id.social_feed_listview);
        listView.setOnScrollListener(onScrollListener);
        listView.setOnItemClickListener(itemClickListener);

        // initial sets the adapter on listView, so it must run after the list is found.
        initial();
        return rootView;
    }

    private List<WorldFeedItem> searchLocalFeedItem() {
        return QueryManager.getInstance().queryWorldFeedItem();
    }

    /**
     * Reloads items from the database but keeps the same adapter, updating its reference time and
     * items, then restores the saved scroll position. Clearing requestedUids first makes
     * getFriendStatus read statuses anew.
     */
    @Override
    public void refresh() {
        requestedUids.clear();
        long currentTimeStamp = DateUtil.getCurrentTimeInSeconds();
        List<WorldFeedItem> worldFeedItems = searchLocalFeedItem();
        adapter.setCurrentTimestamp(currentTimeStamp);
        adapter.setWorldFeedItems(worldFeedItems);
        adapter.notifyDataSetChanged();
        listView.setSelection(currentPosition);
    }

    /**
     * Saves each item with DatabaseHelper one at a time; a null list is skipped and an empty one
     * saves nothing.
     */
    protected void saveWorldFeeds(List<WorldFeedItem> worldFeeds) {
        if (worldFeeds != null) {
            for (WorldFeedItem worldFeedItem : worldFeeds) {
                DatabaseHelper.getHelper().save(worldFeedItem);
            }
        }
    }

    protected void showProfileDetailDialog(int position) {
        if (!PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertNetworkError(getActivity());
            return; // Do not show dialog if network is unreachable
        }
        // The position maps straight to the adapter, since this list has no header.
        final WorldFeedItem worldFeedItem = adapter.getItem(position);

        FragmentTransaction ft = manager.beginTransaction();

        // An existing dialog under this tag is reused as it is; a new one is built with this
        // item's user id and status only when none is found.
        dialogFragment = (ProfileDetailDialogFragment) manager
                .findFragmentByTag("ProfileDetailDialogFragment");
        final int friendStatus = getFriendStatus(worldFeedItem);
        final String userId = worldFeedItem.getUserId();
        if (dialogFragment == null) {
            dialogFragment = ProfileDetailDialogFragment.newInstance(userId, null, 0, true, new AbstractCardView.AbstractCardDelegate() {
                        @Override
                        public void onClickOnNegativeButton(int cardPosition) {

                        }

                        @Override
                        public void onClickOnPositiveButton(int cardPosition) {

                        }

                        @Override
                        public void onStateChanged(AbstractCardView card, boolean isOnEditMode, int cardPosition) {

                        }

                        @Override
                        public void onCardClick(AbstractCardView card, int cardPosition) {
                            // A friend request is offered only when the status was 0 when the
                            // dialog was built and the dialog reports that adding is allowed.
                            if (friendStatus == 0 && dialogFragment.canAddFriend()) {
                                DialogUtils.alertProgress(getActivity(), R.string.loading_message);
                                APIClient.SocialAPI.addFriend(userId, new RequestListener<SocialFriendAddRequest>() {
                                    @Override
                                    public void onResponse(SocialFriendAddRequest response) {
                                        requestFriendSuccess();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        ShineRequestError requestError = (ShineRequestError) error;
                                        // Status 305 is handled like a successful request
                                        if (requestError != null && requestError.customNetworkResponse != null
                                                && requestError.customNetworkResponse.statusCode == 305) {
                                            requestFriendSuccess();
                                        } else {
                                            // Any other error closes the progress dialog opened
                                            // before the request and shows the network error
                                            // alert.
                                            DialogUtils.dismissProgress(SocialFeedFragment.this.context);
                                            DialogUtils.alertNetworkError(getActivity());
                                        }
                                    }

                                    // Shared by the success path and the 305 case. It switches the
                                    // dialog to the requested state and caches the uid so
                                    // getFriendStatus returns 1. It also stores a Friend with
                                    // status 1, so the state holds after refresh clears the cache,
                                    // and then closes the progress dialog.
                                    private void requestFriendSuccess() {
                                        dialogFragment.updateViewToFriendRequestedState();
                                        requestedUids.add(userId);
                                        Friend friend = new Friend();
                                        friend.setUid(userId);
                                        friend.setStatus(1);
                                        QueryManager.getInstance().save(friend);
                                        DialogUtils.dismissProgress(SocialFeedFragment.this.context);
                                    }
                                });
                            }
                        }
                    },
                    friendStatus, true);

        }
        // Checking isShowing keeps repeated taps from showing the same dialog twice.
        if (!dialogFragment.isShowing()) {
            dialogFragment.show(manager, "ProfileDetailDialogFragment");
        }
        // commitAllowingStateLoss does not throw if the activity state has already been saved; the
        // dialog itself is added by show in its own transaction.
        ft.commitAllowingStateLoss();
    }
}
