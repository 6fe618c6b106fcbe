/*
 * Loads the users listed at "friendships/list_requests_from_me" and copies the parsed "users"
 * array into friends. Unlike SocialFriendToMeRequest, it extends PrometheusJsonObjectRequest
 * rather than the X variant.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.Friend;

import java.util.List;

public class SocialFriendFromMeRequest extends PrometheusJsonObjectRequest<SocialFriendFromMeRequest> {

    @Expose
    @SerializedName("users")
    public List<Friend> friends;


    public SocialFriendFromMeRequest(RequestListener<SocialFriendFromMeRequest> listener) {
        super(null, "friendships/list_requests_from_me", null, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // Works only when the result is an instance of this class; any other type makes the cast
        // throw.
        friends = ((SocialFriendFromMeRequest)result).friends;
    }
}
