/*
 * Posts sign-up details in a JSON body to the signup endpoint of the non-X base and keeps the auth
 * token and user type from the reply.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class SignupRequest extends PrometheusJsonObjectRequest<SignupRequest>{
	/**
	 * Gson maps the JSON key type to this field, not a key named userType.
	 */
	@SerializedName("type")
	@Expose
	public String userType;
	@SerializedName("auth_token")
	@Expose
	public String authToken;

	public SignupRequest(JSONObject jsonObj,RequestListener<SignupRequest> listener) {
		super(jsonObj, "signup", null, listener);
	}

	@Override
	protected void buildResult(Object data) {
		// A ClassCastException results if data is not a SignupRequest; a missing key leaves its
		// field null.
		SignupRequest obj = (SignupRequest) data;
		this.authToken = obj.authToken;
		this.userType = obj.userType;
	}

}
