/*
 * Wraps a JSON object request whose body and path segment both come from the caller, with no query
 * parameters; its result hook keeps nothing from the response.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class ActivityRequest extends PrometheusJsonObjectRequest<ActivityRequest> {

	public long startTime;
	public long endTime;
	
	public ActivityRequest(JSONObject jsonRequest, String segment, RequestListener<ActivityRequest> reqListener) {
		super(jsonRequest, segment, null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
	}
	
}
