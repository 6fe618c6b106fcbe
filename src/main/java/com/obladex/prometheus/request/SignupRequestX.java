/*
 * Runs the same sign-up flow as the non-X variant, but sends it to users/signup through the X
 * base, keeping the auth token and user type.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class SignupRequestX extends PrometheusJsonObjectRequestX<SignupRequestX>{
	/**
	 * Gson maps the JSON key type to this field, not a key named userType.
	 */
	@SerializedName("type")
	@Expose
	public String userType;
	@SerializedName("auth_token")
	@Expose
	public String authToken;

	public SignupRequestX(JSONObject jsonObj,RequestListener<SignupRequestX> listener) {
		super(jsonObj, "users/signup", null, listener);
	}

	@Override
	protected void buildResult(Object data) {
		// A ClassCastException results if data is not a SignupRequestX; a missing key leaves its
		// field null.
		SignupRequestX obj = (SignupRequestX) data;
		this.authToken = obj.authToken;
		this.userType = obj.userType;
	}

}
