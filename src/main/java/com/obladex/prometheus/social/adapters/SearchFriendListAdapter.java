/*
 * Feeds a list view with one row per FriendWrapper, showing an add icon or a pending icon
 * according to the wrapper's status. Tapping add first marks the row pending in the shared list
 * and in local storage through QueryManager. It then sends a create request, posts a
 * SendFriendEvent and shows a snackbar whose Undo action cancels the request. A failed create
 * reverts the row. Tapping pending, or Undo, sends a delete request, and the row reverts only when
 * that request succeeds. The list passed to the constructor is kept by reference, so status
 * changes made here are visible to whoever holds it.
 */
package com.obladex.prometheus.social.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.services.SnackBarManager;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.story.event.SendFriendEvent;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.obladex.prometheus.widgets.Snackbar;

import java.util.LinkedList;

public class SearchFriendListAdapter extends BaseAdapter {
    private Activity mContext;
    /**
     * The caller's list itself, not a copy; getFriends hands the same object back.
     */
    private final LinkedList<FriendWrapper> myFriends;
    private Snackbar mSnackbar;

    public SearchFriendListAdapter(Context context, LinkedList<FriendWrapper> friendsList) {
        // The context must be an activity (friend search or onboarding), or this cast throws
        // ClassCastException. The snackbar is shown in it.
        mContext = (Activity) context;
        myFriends = friendsList;
    }

    /**
     * On error nothing is changed, so a row whose cancel fails stays pending.
     */
    private RequestListener<SocialFriendshipRequest> cancleFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(SocialFriendshipRequest response) {
            // The request's customData is read as the friend's uid, which is used both to revert
            // the in-memory row and to delete the stored friend.
            updateFromMemory(response.customData, Friend.FRIEND_STATUS_NOT_REQUESTED);
            QueryManager.getInstance().deleteFriendsByUid(response.customData);
            notifyDataSetChanged();
        }
    };

    /**
     * Without a network nothing happens; the row changes only once the delete succeeds, through
     * cancleFriendRequestListener.
     */
    protected void cancelFriend(Friend friend) {
        if (PrometheusUtils.isNetworkAvailable()) {
            APIClientX.SocialAPI
                    .deleteFriendRequest(friend.getUid(), cancleFriendRequestListener);
        }
    }

    /**
     * The update is optimistic: the row shows pending before the server answers, and
     * addFriendRequestListener undoes it on error. Without a network nothing is changed or sent.
     */
    private void addFriend(Friend friend) {
        if (PrometheusUtils.isNetworkAvailable()) {
            updateFromMemory(friend.getUid(), Friend.FRIEND_STATUS_REQUESTED_FROM_ME);
            // The friend passed in is the same object held by its wrapper, so updateFromMemory has
            // already set its status to requested before it is saved.
            QueryManager.getInstance().save(friend);
            QueryManager.getInstance().changeFriendsStatusByUid(friend.getUid(),
                    Friend.FRIEND_STATUS_REQUESTED_FROM_ME);
            APIClientX.SocialAPI.createFriendRequest(friend.getUid(), addFriendRequestListener);
            // Redraws so getView hides the add icon and shows the pending one for this row.
            notifyDataSetChanged();
            PrometheusBus.main.post(new SendFriendEvent(friend.getUid()));
        }
    }

    /**
     * Scans linearly and updates only the first wrapper whose uid matches; with no match nothing
     * changes. Both statuses are set because getView reads the wrapper's status while storage uses
     * the Friend's.
     */
    private void updateFromMemory(String uid, int status) {
        for (FriendWrapper friend : myFriends) {
            if (friend.getFriend().getUid().equals(uid)) {
                friend.setStatus(status);
                friend.getFriend().setStatus(status);
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return myFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return myFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.social_search_friends_list_item, null);
            holder = new ViewHolder();
            holder.avatarImg = (ShineNetworkImageView) convertView
                    .findViewById(R.id.friends_list_item_avatar);
            holder.avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
            holder.fullNameTv = (TextView) convertView
                    .findViewById(R.id.friends_list_item_fullname_tv);
            holder.handleTv = (TextView) convertView.findViewById(R.id.friends_list_item_handle_tv);
            holder.addBtn = (ImageView) convertView.findViewById(R.id.friend_list_item_add_btn);
            holder.pendingBtn = (ImageView) convertView
                    .findViewById(R.id.friend_list_item_pending_btn);
            // The listeners are attached once per view and read holder.friend at click time, so
            // they act on whichever row the view shows now.
            holder.setButtonClickCallback();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry leaves the recycled view showing the previous row's data and friend.
        FriendWrapper friend = myFriends.get(position);
        if (friend != null) {
            holder.avatarImg.setImageUrl(friend.getFriend().getAvatar(),
                    EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK)
                            .getImageLoader());
            holder.fullNameTv.setText(friend.getFriend().getName());
            holder.handleTv.setText(friend.getFriend().getHandle());
            // Only these two statuses set the icons; any other status leaves them as the recycled
            // view last had them.
            if (friend.getStatus() == Friend.FRIEND_STATUS_NOT_REQUESTED) {
                holder.addBtn.setVisibility(View.VISIBLE);
                holder.pendingBtn.setVisibility(View.GONE);
            } else if (friend.getStatus() == Friend.FRIEND_STATUS_REQUESTED_FROM_ME) {
                holder.addBtn.setVisibility(View.GONE);
                holder.pendingBtn.setVisibility(View.VISIBLE);
            }
            // The click listeners read this field, so it must be updated on every bind.
            holder.friend = friend.getFriend();
        }

        return convertView;
    }

    private RequestListener<SocialFriendshipRequest> addFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The request carried the friend's uid; undo the pending state set in addFriend.
            String uid = ((ShineRequestError) error).customData;
            updateFromMemory(uid, Friend.FRIEND_STATUS_NOT_REQUESTED);
            QueryManager.getInstance().deleteFriendsByUid(uid);
            notifyDataSetChanged();
        }

        // Success needs no action, because addFriend already applied the pending state.
        @Override
        public void onResponse(SocialFriendshipRequest response) {
        }
    };

    /**
     * Caches one row's views. It is an inner class so its listeners can call the adapter's
     * addFriend and cancelFriend.
     */
    public class ViewHolder {
        ShineNetworkImageView avatarImg;
        TextView fullNameTv;
        TextView handleTv;
        ImageView addBtn;
        ImageView pendingBtn;
        Friend friend;

        public void setButtonClickCallback() {
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFriend(friend);
                    // The snackbar is shown after addFriend and captures the same Friend, so Undo
                    // cancels that request.
                    showCancleFriendToast(friend);
                }
            });
            pendingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelFriend(friend);
                }
            });
        }
    }

    /**
     * Looks up the list view by id in the hosting activity to attach the snackbar. The Undo
     * listener is set after show and calls cancelFriend, which reverts the row only if the delete
     * succeeds.
     */
    protected void showCancleFriendToast(final Friend friend) {
        Snackbar snackbar = Snackbar.with(mContext)
                .text(mContext.getResources().getString(R.string.friend_request_sent))
                .actionLabel("Undo").actionColor(Color.parseColor("#FF8A80"))
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .attachToAbsListView((AbsListView) mContext.findViewById(R.id.search_friends_lv));
        SnackBarManager.getInstance().show(snackbar, mContext);
        snackbar.getUndoTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFriend(friend);
            }
        });
    }

    public LinkedList<FriendWrapper> getFriends() {
        return myFriends;
    }
}
