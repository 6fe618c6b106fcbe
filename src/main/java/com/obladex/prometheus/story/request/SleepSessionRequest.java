/*
 * Builds the delete and edit calls for a sleep session. Each factory fixes its path and sends the
 * caller's JSON body, and the constructor always passes null params. Because buildResult is empty,
 * the response leaves no data on the instance.
 */
package com.obladex.prometheus.story.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class SleepSessionRequest extends PrometheusJsonObjectRequestX<SleepSessionRequest> {

	public SleepSessionRequest(JSONObject requestBody, String apiPath,
			RequestListener<SleepSessionRequest> listener) {
		super(requestBody, apiPath, null, listener);
	}

	public static SleepSessionRequest buildDeleteRequest(
			JSONObject requestBody, RequestListener<SleepSessionRequest> listener) {
        return new SleepSessionRequest(requestBody, "sleep/delete", listener);
	}

	public static SleepSessionRequest buildEditRequest(
			JSONObject requestBody, RequestListener<SleepSessionRequest> listener) {
        return new SleepSessionRequest(requestBody, "sleep/edit", listener);
	}

	/**
	 * Empty because this type declares no response fields.
	 */
	@Override
	protected void buildResult(Object result) {
	}

}
