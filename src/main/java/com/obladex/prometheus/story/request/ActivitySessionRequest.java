/*
 * Builds the delete and edit calls for an activity session. Each factory fixes the API path and
 * sends the caller's JSON body, and the constructor always passes null params to the base. Because
 * buildResult is empty, nothing from the response is stored on the instance.
 */
package com.obladex.prometheus.story.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class ActivitySessionRequest extends PrometheusJsonObjectRequestX<ActivitySessionRequest> {

	public ActivitySessionRequest(JSONObject requestBody, String apiPath,
			RequestListener<ActivitySessionRequest> listener) {
		super(requestBody, apiPath, null, listener);
	}

	public static ActivitySessionRequest buildDeleteRequest(
			JSONObject requestBody, RequestListener<ActivitySessionRequest> listener) {
        return new ActivitySessionRequest(requestBody, "activity/delete", listener);
	}

	public static ActivitySessionRequest buildEditRequest(
			JSONObject requestBody, RequestListener<ActivitySessionRequest> listener) {
        return new ActivitySessionRequest(requestBody, "activity/edit", listener);
	}

	/**
	 * Empty because this type declares no response fields to fill.
	 */
	@Override
	protected void buildResult(Object result) {
	}

}
