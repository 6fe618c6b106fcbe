/*
 * Runs the same login flow as the non-X variant, but sends it to users/login through the X base,
 * keeping the auth token and user type from the reply.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class LoginRequestX extends PrometheusJsonObjectRequestX<LoginRequestX>{
	/**
	 * Gson maps the JSON key type to this field, not a key named userType.
	 */
	@SerializedName("type")
	@Expose
	public String userType;
	@SerializedName("auth_token")
	@Expose
	public String authToken;

	public LoginRequestX(JSONObject jsonObj, RequestListener<LoginRequestX> listener) {
		super(jsonObj, "users/login", null, listener);
	}

	@Override
	protected void buildResult(Object data) {
		// A ClassCastException results if the decoded object is not a LoginRequestX.
		LoginRequestX obj = (LoginRequestX) data;
		this.authToken = obj.authToken;
		this.userType = obj.userType;
	}

}
