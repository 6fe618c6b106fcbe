/*
 * Asks shine_serials/issue for a new serial number, with optional query parameters and no body,
 * and stores the serial_number from the reply.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import java.util.Properties;

public class NewSerialNumberRequest extends PrometheusJsonObjectRequestX<NewSerialNumberRequest>{
	@SerializedName("serial_number")
	@Expose
	public String serialNumber;

	/**
	 * Same as the other constructor with null query parameters.
	 */
	public NewSerialNumberRequest(RequestListener<NewSerialNumberRequest> listener) {
		super(null, "shine_serials/issue", null, listener);
	}

	public NewSerialNumberRequest(Properties queryParams,RequestListener<NewSerialNumberRequest> listener) {
		super(null, "shine_serials/issue", queryParams, listener);
	}

	@Override
	protected void buildResult(Object data) {
		serialNumber = ((NewSerialNumberRequest)data).serialNumber;
	}

	/**
	 * Returns the fixed number 1 for every instance, whichever constructor built it, in place of
	 * the base class's value.
	 */
	@Override
	public int getMethod() {
		return 1;
	}
}
