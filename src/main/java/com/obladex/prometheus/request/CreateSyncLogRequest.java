/*
 * Sends a caller-built JSON body to the sync log create path without query parameters, and keeps
 * nothing from the response because its result hook is empty.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class CreateSyncLogRequest extends PrometheusJsonObjectRequestX<CreateSyncLogRequest> {

	public CreateSyncLogRequest(
			final JSONObject jsonRequest,
			final RequestListener<CreateSyncLogRequest> reqListener) {
		super(jsonRequest, "sync_logs/create", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		
	}
	
}
