/*
 * Loads the users listed at "friendships/list_requests_to_me", sending no body or parameters, and
 * copies the parsed "users" array into friends.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.Friend;

import java.util.List;

public class SocialFriendToMeRequest extends PrometheusJsonObjectRequestX<SocialFriendToMeRequest> {

    @Expose
    @SerializedName("users")
    public List<Friend> friends;

    public SocialFriendToMeRequest(RequestListener<SocialFriendToMeRequest> listener) {
        super(null, "friendships/list_requests_to_me", null, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // The result is cast to this class, so a result of any other type throws
        // ClassCastException.
        friends = ((SocialFriendToMeRequest)result).friends;
    }
}
