/*
 * Looks up one profile at "profiles/show" using the caller's query properties. The returned
 * "profile" object is parsed into the Profile model, not into SocialProfile.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;

import java.util.Properties;

public class SocialProfilesRequest extends PrometheusJsonObjectRequestX<SocialProfilesRequest> {

    @Expose
    @SerializedName("profile")
    public Profile profile;

    public SocialProfilesRequest(Properties params, RequestListener<SocialProfilesRequest> listener){
        super(null, "profiles/show", params, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // A result that is not an instance of this class makes the cast throw.
        profile = ((SocialProfilesRequest)result).profile;
    }
}
