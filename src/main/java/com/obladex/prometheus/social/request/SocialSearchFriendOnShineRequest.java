/*
 * Fetches suggested users from "friendships/get_suggested_friends", sending no body or parameters,
 * and copies the parsed "users" array into friends as Friend objects.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.Friend;

import java.util.List;

public class SocialSearchFriendOnShineRequest extends PrometheusJsonObjectRequestX<SocialSearchFriendOnShineRequest> {

    @Expose
    @SerializedName("users")
    public List<Friend> friends;

    public SocialSearchFriendOnShineRequest(RequestListener<SocialSearchFriendOnShineRequest> listener) {
        super(null, "friendships/get_suggested_friends", null, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // Replaces friends with the parsed list, which is null if the response had no "users" key.
        friends = ((SocialSearchFriendOnShineRequest)result).friends;
    }
}
