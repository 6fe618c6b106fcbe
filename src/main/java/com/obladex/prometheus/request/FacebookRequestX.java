/*
 * Builds third-party connect and link requests that send a caller-built JSON body with the query
 * parameter service=facebook, then copy the auth token and user type from the parsed response.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import java.util.Properties;

import org.json.JSONObject;

public class FacebookRequestX extends PrometheusJsonObjectRequestX<FacebookRequestX> {

	@Expose(serialize=true)
	@SerializedName(value="auth_token")
	public String authToken;
	
	@Expose
	@SerializedName(value="type")
	public String userType;
	
	public FacebookRequestX(JSONObject jsonRequest, String url, Properties queryParams, RequestListener<FacebookRequestX> reqListener) {
		super(jsonRequest, url, queryParams, reqListener);
	}
	
	public static FacebookRequestX buildFacebookConnectRequest(JSONObject params, RequestListener<FacebookRequestX> reqListener) {
		// A new Properties is made per call, so query parameters added to one request never reach
		// another.
		Properties queryParams = new Properties();
		queryParams.put("service", "facebook");
		return new FacebookRequestX(params, "users/connect_third_party", queryParams, reqListener);
	}
	
	public static FacebookRequestX buildFacebookLinkedRequest(JSONObject params, RequestListener<FacebookRequestX> reqListener) {
		Properties queryParams = new Properties();
		queryParams.put("service", "facebook");
		// Differs from the connect factory only in the path segment; both send the same service
		// parameter.
		return new FacebookRequestX(params, "users/link_third_party", queryParams, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// The cast requires data to be an instance of this class; absent keys leave the copied
		// fields null.
		FacebookRequestX response = (FacebookRequestX) data;
		this.authToken = response.authToken;
		this.userType = response.userType;
	}
	
}
