/*
 * Requests calculation factors with caller-supplied query parameters and no body, then copies the
 * quiet-sync and connection parameter objects from the parsed response onto this instance.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.ConnectionParams;
import com.obladex.prometheus.models.QuietSyncFactor;

import java.util.Properties;

public class BTLESyncFactorsRequest extends PrometheusJsonObjectRequestX<BTLESyncFactorsRequest> {

	@Expose
	@SerializedName("quiet_sync")
	public QuietSyncFactor quietSyncFactors;
	
	@Expose
	@SerializedName("oad")
	public ConnectionParams connectionParams;
	
	public BTLESyncFactorsRequest(Properties queryParams, RequestListener<BTLESyncFactorsRequest> reqListener) {
		super(null, "calculation_factors/index", queryParams, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// The cast requires the parsed response to be an instance of this class; both fields are
		// copied by reference and stay null when their keys are absent from the response.
		BTLESyncFactorsRequest response = (BTLESyncFactorsRequest) data;
		this.quietSyncFactors = response.quietSyncFactors;
		this.connectionParams = response.connectionParams;
	}
	
}
