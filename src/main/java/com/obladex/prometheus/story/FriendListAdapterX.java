/*
 * Backs a list of friends or incoming friend requests, showing each FriendWrapper with its avatar,
 * handle, joined date and the action buttons its status allows. Row buttons use the friend bound
 * to the row's ViewHolder to call remove, accept or ignore. Remove first opens a confirmation
 * dialog whose callback is this adapter's onClick, and targetItem carries the chosen friend across
 * that gap. A successful accept or remove updates the local query store and the shared myFriends
 * list, refreshes the rows and posts change events on the main bus. Ignore drops the row from
 * memory before its request is sent.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.SocialHTTPStatus;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.social.request.SocialFriendDeleteRequest;
import com.obladex.prometheus.story.event.FriendListChangeEvent;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.obladex.prometheus.widgets.SocialJoinedDateTextView;

import java.util.LinkedList;
import java.util.List;

public class FriendListAdapterX extends BaseAdapter implements ShineDialogBuilder.OnClickOnShineDialog{


    public static final String TAG = "FriendListXAdapter";
    /**
     * The caller's list, kept by reference; addFriendToMe, removeFromMemory and updateFromMemory
     * change it in place, so the caller sees each change.
     */
    private final LinkedList<FriendWrapper> myFriends;
    /**
     * Set by removeFriend and read in onClick once a dialog button is pressed; holds the last
     * friend whose Remove button was tapped.
     */
    private Friend targetItem;
    private Activity mContext;
    /**
     * Picks the row layout in getView: the friends layout when true, the requests layout when
     * false.
     */
    private boolean mIsFriendList;
    private QueryManager queryManager;

    @SuppressWarnings("unused")
    public FriendListAdapterX(FragmentActivity context,LinkedList<FriendWrapper> myFriends, boolean isFriendList) {
        mContext = context;
        this.myFriends = myFriends;
        queryManager = QueryManager.getInstance();
        mIsFriendList = isFriendList;
    }

    /**
     * Posts a friend-list change and a pull-to-refresh event so main-bus listeners can reload;
     * called after a successful remove or accept.
     */
    private void postFriendListChangeEvent() {
        PrometheusBus.main.post(new FriendListChangeEvent());
        PrometheusBus.main.post(new PullToRefreshEvent());
        Log.d(TAG, "postFriendListChangeEvent");
    }

    /**
     * Wraps each friend with requested-to-me status and pushes it on the front one by one, so the
     * batch lands reversed at the top: friends A, B, C become C, B, A ahead of the existing rows.
     */
    public void addFriendToMe(List<Friend> friend) {
        LinkedList<FriendWrapper> dataList = FriendWrapper.wrappList(friend, FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME);
        for (FriendWrapper fw : dataList) {
            myFriends.addFirst(fw);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return myFriends.size();
    }

    @Override
    public Object getItem(int i) {
        return myFriends.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row slot, not the friend.
        return i;
    }

    /**
     * One per inflated row, stored as the view's tag. friend is reassigned on every bind, so the
     * listeners set once in setButtonClickCallback act on whichever friend the recycled row now
     * shows.
     */
    public class ViewHolder {
        ShineNetworkImageView avatarImg;
        TextView fullNameTv;
        SocialJoinedDateTextView joinedTv;
        Friend friend;

        Button removeBtn;
        Button acceptBtn;
        Button ignoreBtn;

        /**
         * Must run after the three buttons are looked up, since it sets a listener on each.
         */
        public void setButtonClickCallback(){
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFriend(friend);
                }
            });
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptFriend(friend);
                }
            });
            ignoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ignoreFriend(friend);
                }
            });
        }
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mIsFriendList) {
                view = vi.inflate(R.layout.social_friends_list_item_x, null);
            } else {
                view = vi.inflate(R.layout.social_friends_request_list_item_x, null);
            }

            viewHolder = new ViewHolder();// Creates a ViewHolder and stores references to the child views
            viewHolder.avatarImg = (ShineNetworkImageView) view
                    .findViewById(R.id.friends_list_item_avatar);
            viewHolder.avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
            viewHolder.fullNameTv = (TextView) view
                    .findViewById(R.id.friends_list_item_fullname_tv);
            viewHolder.joinedTv = (SocialJoinedDateTextView) view
                    .findViewById(R.id.friends_list_item_join_tv);
            viewHolder.removeBtn = (Button)view.findViewById(R.id.friend_list_item_remove_btn);
            viewHolder.acceptBtn = (Button)view.findViewById(R.id.friend_list_item_accept_btn);
            viewHolder.ignoreBtn = (Button)view.findViewById(R.id.friend_list_item_ignore_btn);

            viewHolder.setButtonClickCallback();
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();// view already defined, retrieve view holder
        }

        FriendWrapper data = myFriends.get(position);
        if (data != null) {
            // Loads the avatar through the disk-cache image loader; the default resource set at
            // inflation shows until it arrives.
            viewHolder.avatarImg.setImageUrl(data.getFriend().getAvatar(), EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());

            viewHolder.fullNameTv.setText(data.getFriend().getHandle());
            // Handles equal to "misterfit" or "missfit" set the flag passed to the joined-date
            // view.
            boolean isEvlariaMetricsUser = isMisterfit(data.getFriend().getHandle()) || isMissfit(data.getFriend().getHandle());
            viewHolder.joinedTv.setValue(isEvlariaMetricsUser, data.getFriend().isEarlyUser(), false, data.getFriend().getCreatedAt(), "");

            // Approved rows hide all buttons, editable rows show only Remove, and requests to me
            // show Accept and Ignore; any other status leaves the visibility the view already had.
            if (data.getStatus() == FriendWrapper.FRIEND_STATUS_APPROVED) {
                viewHolder.removeBtn.setVisibility(View.GONE);
                viewHolder.acceptBtn.setVisibility(View.GONE);
                viewHolder.ignoreBtn.setVisibility(View.GONE);

            } else if (data.getStatus() == FriendWrapper.FRIEND_STATUS_EDITABLE) {
                viewHolder.removeBtn.setVisibility(View.VISIBLE);
                viewHolder.acceptBtn.setVisibility(View.GONE);
                viewHolder.ignoreBtn.setVisibility(View.GONE);

            } else if (data.getStatus() == FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME) {
                viewHolder.removeBtn.setVisibility(View.GONE);
                viewHolder.acceptBtn.setVisibility(View.VISIBLE);
                viewHolder.ignoreBtn.setVisibility(View.VISIBLE);
            }

            // Set after binding so the row's listeners act on the friend just shown.
            viewHolder.friend = data.getFriend();
        }

        return view;
    }

    /**
     * The request's customData holds the removed friend's uid, which onResponse uses to delete the
     * friend from the query store and from myFriends.
     */
    private RequestListener<SocialFriendDeleteRequest> removeFriendRequestListener = new RequestListener<SocialFriendDeleteRequest>() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            DialogUtils.dismissProgress(mContext);
            // Casts to ShineRequestError to read the server status: a not-friended-yet code gets
            // its own alert, any other failure the generic network alert.
            ShineRequestError error = (ShineRequestError)volleyError;
            if(error.customNetworkResponse!=null && error.customNetworkResponse.statusCode == SocialHTTPStatus.ERR_NOT_FRIENDED_YET){
                DialogUtils.alert(mContext, R.string.alert_oops, R.string.alert_social_not_your_friend, R.string.try_again);
            }else{
                DialogUtils.alert(mContext, R.string.alert_network_error, R.string.alert_network_error_msg, R.string.alert_ok);
            }
        }

        @Override
        public void onResponse(SocialFriendDeleteRequest socialFriendDeleteRequest) {
            queryManager.deleteFriendsByUid(socialFriendDeleteRequest.customData);
            removeFromMemory(socialFriendDeleteRequest.customData);
            notifyDataSetChanged();

            DialogUtils.dismissProgress(mContext);
            postFriendListChangeEvent();
        }
    };

    private RequestListener<SocialFriendshipRequest> ignoreFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            DialogUtils.alertUnexpectedError(mContext);
        }

        // Only the stored record is deleted here; ignoreFriend already took the row out of memory.
        @Override
        public void onResponse(SocialFriendshipRequest socialFriendshipRequest) {
            queryManager.deleteFriendsByUid(socialFriendshipRequest.customData);
        }
    };

    private RequestListener<SocialFriendshipRequest> acceptFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            DialogUtils.dismissProgress(mContext);
            DialogUtils.alertUnexpectedError(mContext);
            Log.d(TAG, "accept friend request fail");
        }

        @Override
        public void onResponse(SocialFriendshipRequest socialFriendshipRequest) {
            // The same status 3 is written to the stored record and the in-memory wrapper so the
            // row and store agree after the refresh.
            queryManager.changeFriendsStatusByUid(socialFriendshipRequest.customData, 3);
            updateFromMemory(socialFriendshipRequest.customData, 3);
            notifyDataSetChanged();

            DialogUtils.dismissProgress(mContext);
            Log.d(TAG, "accept friend request success");
            postFriendListChangeEvent();
        }
    };

    /**
     * Sends nothing itself: it stores the friend in targetItem and opens a Cancel/Remove dialog
     * with this adapter as listener, so the request goes out from onClick.
     */
    private void removeFriend(Friend friend) {
        targetItem = friend;
        DialogUtils.alert(mContext, mContext.getString(R.string.remove_friend), PrometheusUtils.getFormatCharacters(mContext.getString(R.string.remove_friend_message), new String[]{friend.getName()}, false, 0).toString(),new String[] {mContext.getString(R.string.alert_cancel), mContext.getString(R.string.remove)},this);
    }

    private void acceptFriend(Friend friend){
        if (PrometheusUtils.isNetworkAvailable()) {
            // The accept listener dismisses this progress dialog on both success and failure.
            DialogUtils.alertProgress(mContext, R.string.loading_message);
            Log.d(TAG, "fire accept friend request");
            APIClientX.SocialAPI.acceptFriend(friend.getUid(), acceptFriendRequestListener);
        } else {
            DialogUtils.alertNetworkError(mContext);
        }
    }

    private void ignoreFriend(Friend friend){
        if (PrometheusUtils.isNetworkAvailable()) {
            // The row is removed and the list refreshed before the request is sent, so it
            // disappears without waiting for the server.
            removeFromMemory(friend.getUid());
            notifyDataSetChanged();

            APIClientX.SocialAPI.ignoreFriend(friend.getUid(), ignoreFriendRequestListener);
        } else {
            DialogUtils.alertNetworkError(mContext);
        }
    }

    @Override
    public void onClick(TextView clickedTextView, int clickedButton, int buildId) {
        DialogUtils.dismissAlert();
        if (clickedButton == 1) {
            if (PrometheusUtils.isNetworkAvailable()) {
                DialogUtils.alertProgress(mContext, R.string.loading_message);
                APIClient.SocialAPI.removeFriend(targetItem.getUid(), removeFriendRequestListener);
            } else {
                DialogUtils.alertNetworkError(mContext);
            }
        }
    }

    // remove a friend from the in-memory list.
    private void removeFromMemory(String uid) {
        // Returns right after removing the first match; carrying on the for-each after a removal
        // would throw ConcurrentModificationException.
        for (FriendWrapper i : myFriends) {
            if (i.getFriend().getUid().equals(uid)) {
                myFriends.remove(i);
                return;
            }
        }
    }

    private void updateFromMemory(String uid, int status) {
        // Sets the status on the first wrapper whose uid matches and stops; with no match the list
        // is left unchanged.
        for (FriendWrapper i : myFriends) {
            if (i.getFriend().getUid().equals(uid)) {
                i.setStatus(status);
                return;
            }
        }
    }

    private boolean isCurrentUser(String friendname) {
        return ProfileService.getInstance().getCurrentProfile().getHandle().equals(friendname);
    }

    private static boolean isMissfit(String handle) {
        // The constant comes first, so a null handle gives false instead of throwing.
        return "missfit".equals(handle);
    }
    
    private static boolean isMisterfit(String handle) {
        return "misterfit".equals(handle);
    }
}
