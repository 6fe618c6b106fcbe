/*
 * Binds a shared LinkedList of wrapped friends to rows whose remove, accept and ignore buttons
 * depend on each wrapper's status. Accepting shows a progress dialog, calls the social API, and on
 * success marks the friend approved in QueryManager and in memory. Ignoring removes the row at
 * once, then calls the API and deletes the friend from QueryManager on success. Removing first
 * asks for confirmation: the friend is held in targetItem until onClick receives the confirm
 * button and sends the delete request. On success the friend is deleted from both QueryManager and
 * the list. Each success path that changes the list calls notifyDataSetChanged.
 */
package com.obladex.prometheus.social.adapters;

import android.app.Activity;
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
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.SocialHTTPStatus;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.social.request.SocialFriendAcceptRequest;
import com.obladex.prometheus.social.request.SocialFriendDeleteRequest;
import com.obladex.prometheus.social.request.SocialFriendIgnoreRequest;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNetworkImageView;

import java.util.LinkedList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter implements ShineDialogBuilder.OnClickOnShineDialog {
    /**
     * Caches one row's views together with the friend that row currently shows.
     */
    public class ViewHolder {
        ShineNetworkImageView avatarImg;
        TextView fullNameTv;
        TextView handleTv;
        Button removeBtn;
        Button acceptBtn;
        Button ignoreBtn;

        /**
         * Updated by getView every time the row is bound, so the click listeners, which are
         * installed only once, always act on the friend currently displayed in a recycled row.
         */
        Friend friend;

        /**
         * Called once per inflated row. Each listener reads the friend field when clicked, not
         * when installed.
         */
        public void setButtonClickCallback() {
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFriend(friend);
                }
            });

            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    acceptFriend(friend);
                }
            });

            ignoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ignoreFriend(friend);
                }
            });
        }
    }

    /**
     * The same list object the caller passed in. The adapter adds to it, removes from it and
     * changes statuses in it directly.
     */
    private final LinkedList<FriendWrapper> myFriends;
    private Activity mContext;
    /**
     * Set by removeFriend and read by onClick after the user confirms, so the confirmation dialog
     * needs no other way to carry the friend.
     */
    private Friend targetItem;
    private QueryManager queryManager;

    public FriendListAdapter(Activity context, LinkedList<FriendWrapper> myFriends) {
        super();
        mContext = context;
        this.myFriends = myFriends;
        queryManager = QueryManager.getInstance();
    }

    /**
     * The progress dialog shown here is dismissed by the listener in both the success and the
     * error case.
     */
    private void acceptFriend(Friend friend) {
        if (PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertProgress(mContext, R.string.loading_message);
            APIClient.SocialAPI.acceptFriend(friend.getUid(), acceptFriendRequestListener);
        } else {
            DialogUtils.alertNetworkError(mContext);
        }
    }

    private RequestListener<SocialFriendAcceptRequest> acceptFriendRequestListener = new RequestListener<SocialFriendAcceptRequest>() {

        @Override
        public void onResponse(SocialFriendAcceptRequest request) {

            // The uid comes back in request.customData and is used to update both the stored
            // record and the in-memory wrapper, before the list is redrawn.
            queryManager.changeFriendsStatusByUid(request.customData, Friend.FRIEND_STATUS_APPROVED);
            updateFromMemory(request.customData, FriendWrapper.FRIEND_STATUS_APPROVED);
            notifyDataSetChanged();
            DialogUtils.dismissProgress(mContext);

        }


        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(mContext);
            DialogUtils.alertUnexpectedError(mContext);
        }
    };

    /**
     * On success the friend is only deleted from QueryManager, because ignoreFriend already
     * removed the row from memory. On error only an alert is shown.
     */
    private RequestListener<SocialFriendIgnoreRequest> ignoreFriendRequestListener = new RequestListener<SocialFriendIgnoreRequest>() {
        @Override
        public void onResponse(SocialFriendIgnoreRequest request) {
            queryManager.deleteFriendsByUid(request.customData);
        }

        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            DialogUtils.alertUnexpectedError(mContext);
        }
    };

    /**
     * The row is removed and redrawn before the request is sent, so it disappears whatever the
     * server answers.
     */
    private void ignoreFriend(final Friend friend) {
        if (PrometheusUtils.isNetworkAvailable()) {
            removeFromMemory(friend.getUid());
            notifyDataSetChanged();
            APIClient.SocialAPI.ignoreFriend(friend.getUid(), ignoreFriendRequestListener);
        } else {
            DialogUtils.alertNetworkError(mContext);
        }
    }

    /**
     * Shows a confirmation dialog with cancel at index 0 and remove at index 1. This adapter is
     * the delegate, so onClick receives the choice.
     */
    private void removeFriend(Friend friend) {
        targetItem = friend;
        DialogUtils.alert(mContext, mContext.getString(R.string.remove_friend),
                PrometheusUtils.getFormatCharacters(mContext.getString(R.string.remove_friend_message), new String[]{friend.getName()}, false, 0).toString(),
                new String[]{mContext.getString(R.string.alert_cancel), mContext.getString(R.string.remove)},
                this);
    }

    private RequestListener<SocialFriendDeleteRequest> removeFriendRequestListener = new RequestListener<SocialFriendDeleteRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(mContext);
            // The error is cast to ShineRequestError. The "not your friend" alert appears only for
            // a custom response with status ERR_NOT_FRIENDED_YET. Any other failure, including one
            // with no custom response, shows the generic network error alert.
            ShineRequestError er = (ShineRequestError) error;
            if (er.customNetworkResponse!=null && er.customNetworkResponse.statusCode== SocialHTTPStatus.ERR_NOT_FRIENDED_YET) {
                DialogUtils.alert(mContext, R.string.alert_oops,R.string.alert_social_not_your_friend, R.string.try_again);
            } else {
                DialogUtils.alert(mContext, R.string.alert_network_error,R.string.alert_network_error_msg, R.string.alert_ok);
            }
        }

        @Override
        public void onResponse(SocialFriendDeleteRequest request) {
            queryManager.deleteFriendsByUid(request.customData);
            removeFromMemory(request.customData);
            notifyDataSetChanged();
            DialogUtils.dismissProgress(mContext);

        }
    };

    /**
     * Removes only the first wrapper whose friend uid matches. The break right after remove is
     * what ends the for-each loop, since continuing to iterate over a list changed during the loop
     * would throw ConcurrentModificationException.
     */
    private void removeFromMemory(String fuid) {
        for (FriendWrapper friend : myFriends) {
            if (friend.getFriend().getUid().equals(fuid)) {
                myFriends.remove(friend);
                break;
            }
        }

    }

    /**
     * Changes the status of the first wrapper with a matching uid. A uid that is not in the list
     * leaves the list unchanged.
     */
    private void updateFromMemory(String fuid, int status) {
        for (FriendWrapper friend : myFriends) {
            if (friend.getFriend().getUid().equals(fuid)) {
                friend.setStatus(status);
                break;
            }
        }

    }

    /**
     * Each wrapper goes to the front in turn, so a batch [A, B] ends up as B, A, followed by the
     * existing entries. All the new entries get the requested-to-me status, which shows the accept
     * and ignore buttons.
     */
    public void addFriendToMe(List<Friend> friendToMes) {
        List<FriendWrapper> arrayFriends = FriendWrapper.wrappList(friendToMes, FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME);
        for (FriendWrapper addBuddy : arrayFriends) {
            myFriends.addFirst(addBuddy);
        }
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.social_friends_list_item, null);
            viewHolder.avatarImg = (ShineNetworkImageView) convertView.findViewById(R.id.friends_list_item_avatar);
            viewHolder.avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
            viewHolder.fullNameTv = (TextView) convertView.findViewById(R.id.friends_list_item_fullname_tv);
            viewHolder.handleTv = (TextView) convertView.findViewById(R.id.friends_list_item_handle_tv);
            viewHolder.removeBtn = (Button) convertView.findViewById(R.id.friend_list_item_remove_btn);
            viewHolder.acceptBtn = (Button) convertView.findViewById(R.id.friend_list_item_accept_btn);
            viewHolder.ignoreBtn = (Button) convertView.findViewById(R.id.friend_list_item_ignore_btn);
            viewHolder.setButtonClickCallback();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FriendWrapper wrapperFriend = myFriends.get(position);
        if (wrapperFriend != null) {
            viewHolder.avatarImg.setImageUrl(wrapperFriend.getFriend().getAvatar(), EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
            viewHolder.fullNameTv.setText(wrapperFriend.getFriend().getName());
            viewHolder.handleTv.setText(wrapperFriend.getFriend().getHandle());
            // Button visibility depends on the friendship status
            if (wrapperFriend.getStatus() == FriendWrapper.FRIEND_STATUS_APPROVED) {
                viewHolder.removeBtn.setVisibility(View.GONE);
                viewHolder.acceptBtn.setVisibility(View.GONE);
                viewHolder.ignoreBtn.setVisibility(View.GONE);
            } else if (wrapperFriend.getStatus() == FriendWrapper.FRIEND_STATUS_EDITABLE) {
                viewHolder.removeBtn.setVisibility(View.VISIBLE);
                viewHolder.acceptBtn.setVisibility(View.GONE);
                viewHolder.ignoreBtn.setVisibility(View.GONE);
            } else if (wrapperFriend.getStatus() == FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME) {
                viewHolder.removeBtn.setVisibility(View.GONE);
                viewHolder.acceptBtn.setVisibility(View.VISIBLE);
                viewHolder.ignoreBtn.setVisibility(View.VISIBLE);
            }
            // Set last, after the views are filled, so the row's buttons act on this friend from
            // now on.
            viewHolder.friend = wrapperFriend.getFriend();
        }

        return convertView;
    }

    @Override
    public void onClick(TextView whichButton, int whichId, int layoutId) {
        DialogUtils.dismissAlert();
        // Index 1 is the remove button of the confirmation dialog. Every other choice only closes
        // the alert, which is dismissed first in all cases.
        if (whichId == 1) {
            if (!PrometheusUtils.isNetworkAvailable()) {
                DialogUtils.alertNetworkError(mContext);
                return;
            }
            DialogUtils.alertProgress(mContext, R.string.loading_message);
            APIClient.SocialAPI.removeFriend(targetItem.getUid(), removeFriendRequestListener);
        }
    }

}
