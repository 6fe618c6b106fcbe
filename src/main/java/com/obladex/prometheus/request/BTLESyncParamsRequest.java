/*
 * Fetches sync calculation factors with no body or query parameters and keeps only the object
 * bound to the oad_android key.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.ConnectionParams;

public class BTLESyncParamsRequest extends PrometheusJsonObjectRequest<BTLESyncParamsRequest> {

	@Expose
	@SerializedName("oad_android")
	public ConnectionParams connectionParams;
	
	public BTLESyncParamsRequest(final RequestListener<BTLESyncParamsRequest> reqListener) {
		super(null, "btle_sync/calculation_factors", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// Only connectionParams is copied; the cast fails with ClassCastException if data is not
		// an instance of this class.
		BTLESyncParamsRequest response = (BTLESyncParamsRequest) data;
		this.connectionParams = response.connectionParams;
	}
	
}
