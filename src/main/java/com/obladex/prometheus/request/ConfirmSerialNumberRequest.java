/*
 * Sends a caller-built JSON body to the serial confirm path with no query parameters; the result
 * hook is empty, so nothing from the response body is kept on this instance.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class ConfirmSerialNumberRequest extends PrometheusJsonObjectRequestX<ConfirmSerialNumberRequest> {
	public static final String TAG = ConfirmSerialNumberRequest.class.getSimpleName();

	public ConfirmSerialNumberRequest(JSONObject jsonRequest, RequestListener<ConfirmSerialNumberRequest> reqListener) {
		super(jsonRequest, "shine_serials/confirm", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {

	}
	
}
