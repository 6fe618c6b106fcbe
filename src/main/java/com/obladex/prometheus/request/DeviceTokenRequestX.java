/*
 * Sends a caller-built JSON body to the users register device path without query parameters and
 * keeps nothing from the response.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class DeviceTokenRequestX extends PrometheusJsonObjectRequestX<DeviceTokenRequestX> {
	/**
	 * Built from DeviceTokenRequest's class name, so its text is the same as
	 * DeviceTokenRequest.TAG.
	 */
	public static final String TAG = DeviceTokenRequest.class.getSimpleName();

	public DeviceTokenRequestX(
			final JSONObject jsonRequest,
			final RequestListener<DeviceTokenRequestX> reqListener) {
		super(jsonRequest, "users/register_device", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {

	}
	
}
