/*
 * Sends a POST with no body or parameters to "friend_requests/accept/" followed by the given id;
 * buildResult is empty, so nothing is read from the response.
 */
package com.obladex.prometheus.social.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

public class SocialFriendAcceptRequest extends PrometheusJsonObjectRequest<SocialFriendAcceptRequest> {

    public SocialFriendAcceptRequest(String friendId, RequestListener<SocialFriendAcceptRequest> listener) {
        super(null, "friend_requests/accept/" + friendId, null, listener);
    }

    @Override
    protected void buildResult(Object result) {

    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
