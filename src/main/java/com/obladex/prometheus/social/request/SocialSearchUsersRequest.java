/*
 * Searches users at "profiles/search" with the caller's query properties and copies the parsed
 * "users" array into friends as Friend objects.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.Friend;

import java.util.List;
import java.util.Properties;

public class SocialSearchUsersRequest extends PrometheusJsonObjectRequestX<SocialSearchUsersRequest> {
    @Expose
    @SerializedName("users")
    public List<Friend> friends;

    public SocialSearchUsersRequest(Properties params, RequestListener<SocialSearchUsersRequest> listener){
        super(null, "profiles/search", params, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // The result is cast to this class, so a result of any other type throws
        // ClassCastException.
        friends = ((SocialSearchUsersRequest)result).friends;
    }
}
