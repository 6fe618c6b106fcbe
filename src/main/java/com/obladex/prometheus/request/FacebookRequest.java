/*
 * Sends a caller-built JSON body either to the connect_facebook segment or to a caller-chosen
 * segment, then copies the auth token and user type from the parsed response.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class FacebookRequest extends PrometheusJsonObjectRequest<FacebookRequest> {

	/**
	 * serialize=true is already Expose's default, so this annotation behaves like the plain Expose
	 * on userType.
	 */
	@Expose(serialize=true)
	@SerializedName(value="auth_token")
	public String authToken;
	
	@Expose
	@SerializedName(value="type")
	public String userType;
	
	public FacebookRequest(JSONObject jsonRequest,
			RequestListener<FacebookRequest> reqListener) {
		super(jsonRequest, "connect_facebook", null, reqListener);
	}
	
	public FacebookRequest(JSONObject jsonRequest, String segment,
			RequestListener<FacebookRequest> reqListener) {
		super(jsonRequest, segment, null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		FacebookRequest response = (FacebookRequest) data;
		this.authToken = response.authToken;
		this.userType = response.userType;
	}
	
}
