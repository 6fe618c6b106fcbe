/*
 * Sends a POST with no body or parameters to "friend_requests/" followed by remote_id; buildResult
 * is empty, so the response body is not kept.
 */
package com.obladex.prometheus.social.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

public class SocialFriendAddRequest extends PrometheusJsonObjectRequest<SocialFriendAddRequest> {


    public SocialFriendAddRequest(String remote_id, RequestListener<SocialFriendAddRequest> listener) {
        super(null, "friend_requests/" + remote_id, null, listener);
    }

    @Override
    protected void buildResult(Object result) {

    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
