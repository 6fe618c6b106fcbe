/*
 * Shows either a friends list or a list of incoming friend requests in a RecyclerView, with
 * remove, accept and ignore buttons on each row. The adapter holds the caller's FriendWrapper list
 * by reference and edits it in place. A button click in FriendViewHolder calls removeFriend,
 * acceptFriend or ignoreFriend. Remove first asks for confirmation, and this adapter's onClick
 * sends the request once the user confirms. On success, each listener updates QueryManager's local
 * store and the in-memory list, refreshes the rows and, for remove and accept, posts change events
 * on PrometheusBus.
 */
package com.obladex.prometheus.social.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.obladex.prometheus.social.models.SocialProfile;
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

/**
 * Implementing the dialog click callback lets the remove-confirmation dialog report its button
 * press straight back to this adapter.
 */
public class FriendListXAdapter extends RecyclerView.Adapter<FriendListXAdapter.FriendViewHolder> implements
    ShineDialogBuilder.OnClickOnShineDialog {

  public static final String TAG = "FriendListXAdapter";
  private Activity mContext;
  /**
   * Same object the caller passed in, so additions and removals here also change the caller's
   * list; row positions index directly into it.
   */
  private final LinkedList<FriendWrapper> myFriends;
  private QueryManager queryManager;
  /**
   * Read only in onCreateViewHolder: true inflates the friends layout, false the request layout.
   */
  private boolean mIsFriendList;
  /**
   * Set by removeFriend and read later by onClick when the user confirms, so only one removal can
   * be pending; a second removeFriend before confirming replaces the first target.
   */
  private Friend targetItem;

  public FriendListXAdapter(FragmentActivity context, LinkedList<FriendWrapper> friends,
      boolean isForFriendList) {
    this.mContext = context;
    this.myFriends = friends;
    this.queryManager = QueryManager.getInstance();
    this.mIsFriendList = isForFriendList;
  }

  /**
   * Each friend is pushed onto the front one at a time, which reverses their order: adding [A, B]
   * gives B, A, then the existing rows.
   */
  public void addFriendToMe(final List<Friend> friends) {
    List<FriendWrapper> friendWrappers = FriendWrapper.wrappList(friends, FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME);
    for (FriendWrapper friendWrapper : friendWrappers) {
      myFriends.addFirst(friendWrapper);
    }
    this.notifyDataSetChanged();
  }

  /**
   * Ids equal positions, so an id moves to a different friend after any insert or removal.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemCount() {
    return myFriends.size();
  }

  /**
   * Buttons are indexed in the order of the labels array built in removeFriend (cancel at 0,
   * remove at 1); any other index only closes the dialog.
   */
  @Override
  public void onClick(TextView view, int buttonId, int position) {
    DialogUtils.dismissAlert();
    // Second dialog button confirms the removal
    if (buttonId == 1) {
      // The network check comes before the progress dialog, so no spinner is left open when
      // offline; the outcome is handled by removeFriendRequestListener.
      if (!PrometheusUtils.isNetworkAvailable()) {
        DialogUtils.alertNetworkError(mContext);
        return;
      }
      DialogUtils.alertProgress(mContext, R.string.loading_message);
      APIClient.SocialAPI.removeFriend(targetItem.getUid(), removeFriendRequestListener);
    }
  }

  /**
   * viewType is ignored. Both layouts must contain every id FriendViewHolder looks up, because the
   * holder calls methods on all three buttons straight away.
   */
  @Override
  public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View v = null;
    if (mIsFriendList) {
      v = inflater.inflate(R.layout.social_friends_list_item_x, parent, false);
    } else {
      v = inflater.inflate(R.layout.social_friends_request_list_item_x, parent, false);
    }
    return new FriendViewHolder(v);
  }

  @Override
  public void onBindViewHolder(FriendViewHolder holder, int position) {
    // LinkedList.get walks the list from one end, so each bind costs time proportional to the
    // position.
    FriendWrapper friendWrapper = myFriends.get(position);
    if(friendWrapper != null) {
      holder.avatarImg.setImageUrl(friendWrapper.getFriend().getAvatar(),
          EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
      holder.fullNameTv.setText(friendWrapper.getFriend().getName());
      // The first argument is true only for the two special handles; the last two arguments are
      // fixed.
      holder.joinedTv.setValue(isMisterfit(friendWrapper.getFriend().getHandle())
          || isMissfit(friendWrapper.getFriend().getHandle()),
          friendWrapper.getFriend().isEarlyUser(),
          false,
          friendWrapper.getFriend().getCreatedAt(),
          "");
      // Button visibility depends on the friendship status
      if (friendWrapper.getStatus() == FriendWrapper.FRIEND_STATUS_APPROVED) {
        holder.removeBtn.setVisibility(View.GONE);
        holder.acceptBtn.setVisibility(View.GONE);
        holder.ignoreBtn.setVisibility(View.GONE);
      } else if(friendWrapper.getStatus() == FriendWrapper.FRIEND_STATUS_EDITABLE) {
        holder.removeBtn.setVisibility(View.VISIBLE);
        holder.acceptBtn.setVisibility(View.GONE);
        holder.ignoreBtn.setVisibility(View.GONE);
      } else if(friendWrapper.getStatus() == FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME) {
        holder.removeBtn.setVisibility(View.GONE);
        holder.acceptBtn.setVisibility(View.VISIBLE);
        holder.ignoreBtn.setVisibility(View.VISIBLE);
      }
      // The click handler reads this field to know which friend the pressed button belongs to.
      holder.friend = friendWrapper.getFriend();
    }
  }

  /**
   * Only records the target and opens a confirmation dialog, with the friend's name inserted into
   * the message; no request is sent until onClick receives the remove button.
   */
  private void removeFriend(Friend targetItem) {
    this.targetItem = targetItem;
    DialogUtils.alert(this.mContext, mContext.getString(R.string.remove_friend),
        PrometheusUtils.getFormatCharacters(mContext.getString(R.string.remove_friend_message),
            new String[]{targetItem.getName()}, false, 0).toString(),
        new String[]{mContext.getString(R.string.alert_cancel),
            mContext.getString(R.string.remove)}, this);
  }

  /**
   * On success, acceptFriendRequestListener marks the row approved, which hides its accept and
   * ignore buttons on the next bind.
   */
  private void acceptFriend(final Friend targetItem) {
    if (!PrometheusUtils.isNetworkAvailable()) {
      DialogUtils.alertNetworkError(mContext);
      return;
    }

    DialogUtils.alertProgress(mContext, R.string.loading_message);
    Log.d(TAG, "fire accept friend request");
    APIClientX.SocialAPI.acceptFriend(targetItem.getUid(), acceptFriendRequestListener);
  }

  private void ignoreFriend(final Friend targetItem) {
    if (!PrometheusUtils.isNetworkAvailable()) {
      DialogUtils.alertNetworkError(mContext);
      return;
    }

    // The row is removed and the list redrawn before the request is sent, and no progress dialog
    // is shown; the local store entry is deleted only when the server replies with success.
    removeFromMemory(targetItem.getUid());
    notifyDataSetChanged();

    APIClientX.SocialAPI.ignoreFriend(targetItem.getUid(), ignoreFriendRequestListener);
  }

  /**
   * Compares against the handle of the profile ProfileService currently holds.
   */
  private boolean isCurrentUser(final String handle) {
    return ProfileService.getInstance().getCurrentProfile().getHandle().equals(handle);
  }

  /**
   * Calling equals on the constant means a null handle yields false instead of throwing.
   */
  private static boolean isMisterfit(final String handle) {
    return SocialProfile.MISTER_FIT_HANDLE.equals(handle);
  }

  private static boolean isMissfit(final String handle) {
    return SocialProfile.MISS_FIT_HANDLE.equals(handle);
  }

  /**
   * Caches the row's views and handles its three buttons itself; friend is filled in by
   * onBindViewHolder.
   */
  public class FriendViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    ShineNetworkImageView avatarImg;
    TextView fullNameTv;
    SocialJoinedDateTextView joinedTv;
    Button removeBtn;
    Button acceptBtn;
    Button ignoreBtn;
    Friend friend;

    public FriendViewHolder(View v) {
      super(v);
      avatarImg = (ShineNetworkImageView) v.findViewById(R.id.friends_list_item_avatar);
      avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
      fullNameTv = (TextView) v.findViewById(R.id.friends_list_item_fullname_tv);
      joinedTv = (SocialJoinedDateTextView) v.findViewById(R.id.friends_list_item_join_tv);
      removeBtn = (Button) v.findViewById(R.id.friend_list_item_remove_btn);
      acceptBtn = (Button) v.findViewById(R.id.friend_list_item_accept_btn);
      ignoreBtn = (Button) v.findViewById(R.id.friend_list_item_ignore_btn);
      removeBtn.setOnClickListener(this);
      acceptBtn.setOnClickListener(this);
      ignoreBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Dispatches on the pressed button's id to the matching outer-class action for this row's
      // friend.
      switch (v.getId()) {
        case R.id.friend_list_item_remove_btn:
          removeFriend(friend);
          break;
        case R.id.friend_list_item_accept_btn:
          acceptFriend(friend);
          break;
        case R.id.friend_list_item_ignore_btn:
          ignoreFriend(friend);
          break;
      }
    }
  }

  /**
   * Handles the result of the confirmed removal sent from onClick.
   */
  private RequestListener<SocialFriendDeleteRequest> removeFriendRequestListener =
      new RequestListener<SocialFriendDeleteRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtils.dismissProgress(mContext);
          // The cast gives access to the custom network response, whose status code selects the
          // message shown to the user.
          ShineRequestError shineError = (ShineRequestError) error;
          if (shineError.customNetworkResponse != null
              && shineError.customNetworkResponse.statusCode == SocialHTTPStatus.ERR_NOT_FRIENDED_YET) {
            DialogUtils.alert(mContext, R.string.alert_oops,
                R.string.alert_social_not_your_friend,
                R.string.try_again);
          } else {
            DialogUtils.alert(mContext, R.string.alert_network_error,
                R.string.alert_network_error_msg,
                R.string.alert_ok);
          }
        }

        @Override
        public void onResponse(SocialFriendDeleteRequest request) {
          // request.customData is used as the friend's uid: it is deleted from the local store
          // first, then from the in-memory list, before the rows are redrawn.
          queryManager.deleteFriendsByUid(request.customData);
          removeFromMemory(request.customData);
          notifyDataSetChanged();
          DialogUtils.dismissProgress(mContext);
          postFriendListChangeEvent();
        }
      };

  private RequestListener<SocialFriendshipRequest> acceptFriendRequestListener =
      new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtils.dismissProgress(mContext);
          DialogUtils.alertUnexpectedError(mContext);
          Log.d(TAG, "accept friend request fail");
        }

        // Writes the approved status to both the local store and the in-memory wrapper so the two
        // stay in step, then redraws so the row loses its accept and ignore buttons.
        @Override
        public void onResponse(SocialFriendshipRequest request) {
          queryManager.changeFriendsStatusByUid(request.customData, Friend.FRIEND_STATUS_APPROVED);
          updateFromMemory(request.customData, FriendWrapper.FRIEND_STATUS_APPROVED);
          notifyDataSetChanged();
          DialogUtils.dismissProgress(mContext);
          Log.d(TAG, "accept friend request success");
          postFriendListChangeEvent();
        }
      };


  /**
   * ignoreFriend opened no progress dialog, so neither branch dismisses one; the row was already
   * dropped from memory before the request.
   */
  private RequestListener<SocialFriendshipRequest> ignoreFriendRequestListener =
      new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtils.alertUnexpectedError(mContext);
        }

        @Override
        public void onResponse(SocialFriendshipRequest request) {
          queryManager.deleteFriendsByUid(request.customData);
        }
      };

  /**
   * Both events go on the main bus after a successful remove or accept, telling other screens that
   * the friend list changed and should reload.
   */
  private void postFriendListChangeEvent() {
    PrometheusBus.main.post(new FriendListChangeEvent());
    PrometheusBus.main.post(new PullToRefreshEvent());
    Log.d(TAG, "postFriendListChangeEvent");
  }

  /**
   * Removing inside the for-each is followed at once by break, so the iterator is never advanced
   * after the change. Only the first matching uid is removed; no match leaves the list unchanged.
   */
  private void removeFromMemory(final String uid) {
    for (FriendWrapper wrapper: myFriends) {
      if (wrapper.getFriend().getUid().equals(uid)) {
        myFriends.remove(wrapper);
        break;
      }
    }
  }

  /**
   * Sets the status on the first wrapper with a matching uid and leaves the list unchanged if none
   * matches.
   */
  private void updateFromMemory(final String uid, final int status) {
    for (FriendWrapper wrapper: myFriends) {
      if (wrapper.getFriend().getUid().equals(uid)) {
        wrapper.setStatus(status);
        break;
      }
    }
  }

}
