package com.obladex.prometheus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.utils.QueryManager;

/**
 * Started from a notification, with a NotificationAction as JSON in the intent's action. It shows
 * nothing itself. The Accept and Ignore buttons of a friend-request notification (their actions
 * carry the sender's handle) answer the request and close the notification. A tap on the
 * notification hands the action to HomeScreenActivity, which closes the notification and opens
 * the screen of its category.
 */
public class SpecificNotificationActivity extends Activity {

    private static final String TAG = "SpecificNotificationActivity";

    /**
     * Same store updates as the friend lists make when a request is accepted.
     */
    private static RequestListener<SocialFriendshipRequest> acceptFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            android.util.Log.w(TAG, "accept friend request fail " + error);
        }

        @Override
        public void onResponse(SocialFriendshipRequest request) {
            QueryManager.getInstance().changeFriendsStatusByUid(request.customData, Friend.FRIEND_STATUS_APPROVED);
        }
    };

    private static RequestListener<SocialFriendshipRequest> ignoreFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            android.util.Log.w(TAG, "ignore friend request fail " + error);
        }

        @Override
        public void onResponse(SocialFriendshipRequest request) {
            QueryManager.getInstance().deleteFriendsByUid(request.customData);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        NotificationAction notificationAction = NotificationAction.parseNotificationActionFromJSon(action);
        if (notificationAction.isFriendRequest() && notificationAction.getHandle() != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationAction.getNotificationId());
            if (notificationAction.doesAccept()) {
                APIClientX.SocialAPI.acceptFriend(notificationAction.getUid(), acceptFriendRequestListener);
            } else {
                APIClientX.SocialAPI.ignoreFriend(notificationAction.getUid(), ignoreFriendRequestListener);
            }
        } else {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.setAction(action);
            startActivity(intent);
        }
        finish();
    }
}
