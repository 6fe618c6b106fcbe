/*
 * Shows, creates or updates a profile on the X base. The get builder sends no body and puts the
 * user id into the endpoint string, while create and update send a JSON body to their own
 * endpoints. Each builder passes null query parameters, and buildResult copies the returned
 * profile.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;

import java.util.Properties;

import org.json.JSONObject;

public class ProfileRequestX extends PrometheusJsonObjectRequestX<ProfileRequestX>{
	/**
	 * This field has no JSON binding and buildResult does not touch it; only callers set it.
	 */
	public Profile postProfile;
	@SerializedName("profile")
	@Expose
	public Profile profile;
	public static ProfileRequestX buildGetProfileRequest(String userId, RequestListener<ProfileRequestX> listener){
		// The id is joined into the path rather than passed as queryParams, so user 42 gives
		// profiles/show?user_id=42.
		return new ProfileRequestX(null, "profiles/show?user_id="+userId, null, listener);
	}
	
	public static ProfileRequestX buildCreateProfileRequest(JSONObject jsonObj, RequestListener<ProfileRequestX> listener){
		return new ProfileRequestX(jsonObj,  "profiles/create", null, listener);
	}
	
	public static ProfileRequestX buildUpdateProfileRequest(JSONObject jsonObj, RequestListener<ProfileRequestX> listener){
		return new ProfileRequestX(jsonObj,  "profiles/update", null, listener);
	}
	
	public ProfileRequestX(JSONObject jsonObj,String endpoint,Properties queryParams,RequestListener<ProfileRequestX> listener) {
        super(jsonObj, endpoint, queryParams, listener);
	}

	@Override
	protected void buildResult(Object data) {
		profile = ((ProfileRequestX)data).profile;
	}
}
