/*
 * Sends a logout call with the caller's JSON body to the logout endpoint; the reply carries
 * nothing this class keeps.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class LogoutRequest extends PrometheusJsonObjectRequest<LogoutRequest>{
	public static final String TAG = "LogoutRequest";

	public LogoutRequest(JSONObject jsonObj, RequestListener<LogoutRequest> listener) {
		super(jsonObj, "logout", null, listener);
	}

	/**
	 * Empty because the class declares no response fields to fill.
	 */
	@Override
	protected void buildResult(Object data) {
		//do nothing
	}

}
