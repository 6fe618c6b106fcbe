/*
 * Creates or updates a pedometer record by posting a JSON body to pedometers/create or
 * pedometers/update on the X base, then copies the pedometer from the reply. The two static
 * builders differ only in their endpoint, and both pass null query parameters.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Pedometer;

import java.util.Properties;

import org.json.JSONObject;

public class PedometerRequest extends PrometheusJsonObjectRequestX<PedometerRequest>{
	/**
	 * This field has no JSON binding and buildResult does not set it, so it holds data only if the
	 * caller sets it.
	 */
	public Pedometer originalData;
	@SerializedName("pedometer")
	@Expose
	public Pedometer pedometer;
	
	public static PedometerRequest buildCreateRequest(JSONObject jsonObj, RequestListener<PedometerRequest> listener){
		return new PedometerRequest("pedometers/create", null, jsonObj, listener);
	}
	
	public static PedometerRequest buildUpdateRequest(JSONObject jsonObj, RequestListener<PedometerRequest> listener){
		return new PedometerRequest("pedometers/update", null, jsonObj, listener);
	}

	/**
	 * The parameter order differs from the base: endpoint and queryParams come first here, and the
	 * body is moved to the front when passed to super.
	 */
	public PedometerRequest(String endpoint, Properties queryParams,
			JSONObject jsonObj, RequestListener<PedometerRequest> listener) {
		super(jsonObj, endpoint, queryParams, listener);
	}

	@Override
	protected void buildResult(Object data) {
		pedometer = ((PedometerRequest)data).pedometer;
	}

}
