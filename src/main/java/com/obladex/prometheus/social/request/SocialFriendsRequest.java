/*
 * Loads the friend list from "friendships/list_friends", passing the caller's properties through
 * unchanged, and copies the parsed "users" array into friends.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.Friend;

import java.util.List;
import java.util.Properties;

public class SocialFriendsRequest extends PrometheusJsonObjectRequestX<SocialFriendsRequest> {

    @Expose
    @SerializedName("users")
    public List<Friend> friends;

    public SocialFriendsRequest(Properties params, RequestListener<SocialFriendsRequest> listener){
        super(null, "friendships/list_friends", params, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // Overwrites friends with the parsed list; if the response had no "users" key, the field
        // becomes null.
        this.friends = ((SocialFriendsRequest)result).friends;
    }
}
