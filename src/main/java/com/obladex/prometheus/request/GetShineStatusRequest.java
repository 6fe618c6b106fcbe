/*
 * Asks for a device's linking status using caller-supplied query parameters and copies the
 * message, result code and duplicated value from the parsed response.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import java.util.Properties;

public class GetShineStatusRequest extends
		PrometheusJsonObjectRequestX<GetShineStatusRequest> {

	@Expose
	@SerializedName("message")
	public String message;
	
	@Expose
	@SerializedName("result")
	public int result;
	
	@Expose
	@SerializedName("duplicated")
	public int duplicated;
	
	public GetShineStatusRequest(Properties queryParams, RequestListener<GetShineStatusRequest> reqListener) {
		super(null, "pedometers/device_linking_status", queryParams, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// result and duplicated are primitive ints, so keys absent from the response read as 0 and
		// cannot be told apart from an explicit 0.
		GetShineStatusRequest response = (GetShineStatusRequest) data;
		this.result = response.result;
		this.duplicated = response.duplicated;
		this.message = response.message;
	}

}
