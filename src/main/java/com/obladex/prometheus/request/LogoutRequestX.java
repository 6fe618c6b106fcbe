/*
 * Sends a logout call with the caller's JSON body to users/logout on the X base; no reply data is
 * kept.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class LogoutRequestX extends PrometheusJsonObjectRequestX<LogoutRequestX>{
	/**
	 * TAG reads LogoutRequest, the same value as in the non-X class.
	 */
	public static final String TAG = "LogoutRequest";

	public LogoutRequestX(JSONObject jsonObj, RequestListener<LogoutRequestX> listener) {
		super(jsonObj, "users/logout", null, listener);
	}

	@Override
	protected void buildResult(Object data) {
		//do nothing
	}

}
