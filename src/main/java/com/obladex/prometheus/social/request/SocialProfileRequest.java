/*
 * Sends the given JSONObject as the body of a PUT to "profile" and copies the returned "profile"
 * object into profile as a SocialProfile.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.SocialProfile;

import org.json.JSONObject;

public class SocialProfileRequest extends PrometheusJsonObjectRequest<SocialProfileRequest> {

    @Expose
    @SerializedName("profile")
    public SocialProfile profile;

    public SocialProfileRequest(JSONObject info, RequestListener<SocialProfileRequest> listener) {
        // info fills the first constructor slot, the one every other request in this package
        // leaves null.
        super(info, "profile", null, listener);
    }

    @Override
    protected void buildResult(Object result) {
        profile = ((SocialProfileRequest)result).profile;
    }

    @Override
    public int getMethod() {
        return Method.PUT;
    }
}
