/*
 * Sends an HTTP DELETE to "friends/" followed by userID with no body or parameters; buildResult is
 * empty, so nothing from the response is stored.
 */
package com.obladex.prometheus.social.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

public class SocialFriendDeleteRequest extends PrometheusJsonObjectRequest<SocialFriendDeleteRequest> {

    public SocialFriendDeleteRequest(String userID, RequestListener<SocialFriendDeleteRequest> listener) {
        super(null, "friends/" + userID, null, listener);
    }

    @Override
    protected void buildResult(Object result) {

    }

    @Override
    public int getMethod() {
        return Method.DELETE;
    }
}
