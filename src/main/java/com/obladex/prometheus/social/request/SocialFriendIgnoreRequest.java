/*
 * Sends a POST with no body or parameters to "friend_requests/ignore/" followed by the given id;
 * buildResult is empty, so no response data is kept.
 */
package com.obladex.prometheus.social.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

public class SocialFriendIgnoreRequest extends PrometheusJsonObjectRequest<SocialFriendIgnoreRequest> {

    public SocialFriendIgnoreRequest(String friendId, RequestListener<SocialFriendIgnoreRequest> listener) {
        super(null, "friend_requests/ignore/" + friendId, null, listener);
    }

    @Override
    protected void buildResult(Object result) {

    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
