/*
 * Sends or fetches the user profile at the profile endpoint of the non-X base, with an optional
 * JSON body and optional query parameters, and keeps the decoded profile.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;

import java.util.Properties;

import org.json.JSONObject;

public class ProfileRequest extends PrometheusJsonObjectRequest<ProfileRequest>{
	@SerializedName("profile")
	@Expose
	public Profile profile;
	public ProfileRequest(JSONObject jsonObj,RequestListener<ProfileRequest> listener) {
		// Delegates with null query parameters.
		this(jsonObj, null, listener);
	}
	public ProfileRequest(JSONObject jsonObj, Properties queryParams,RequestListener<ProfileRequest> listener) {
		super(jsonObj, "profile", queryParams, listener);
	}
	@Override
	protected void buildResult(Object data) {
		// Replaces profile with the decoded value, even when that value is null.
		profile = ((ProfileRequest)data).profile;
	}

}
