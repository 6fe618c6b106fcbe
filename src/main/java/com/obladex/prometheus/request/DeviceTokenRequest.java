/*
 * Sends a caller-built JSON body to the Android device registration segment with no query
 * parameters; the empty result hook keeps nothing from the response.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class DeviceTokenRequest extends PrometheusJsonObjectRequest<DeviceTokenRequest> {
	public static final String TAG = DeviceTokenRequest.class.getSimpleName();

	public DeviceTokenRequest(
			final JSONObject jsonRequest,
			final RequestListener<DeviceTokenRequest> reqListener) {
		super(jsonRequest, "register_android_device", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {

	}
	
}
