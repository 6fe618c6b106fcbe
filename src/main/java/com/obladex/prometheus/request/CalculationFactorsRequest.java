/*
 * Fetches calculation factors with no body or query parameters, keeping the distance map and
 * calorie factor object from the parsed response.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.CalorieFactor;

import java.util.HashMap;

public class CalculationFactorsRequest extends
		PrometheusJsonObjectRequestX<CalculationFactorsRequest> {

	@Expose
	@SerializedName("distance")
	public HashMap<String, Float> distanceFactorMap;
	
	@Expose
	@SerializedName("calorie")
	public CalorieFactor calorieFactor;
	
	public CalculationFactorsRequest(RequestListener<CalculationFactorsRequest> reqListener) {	
		super(null, "calculation_factors/index", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// Both fields are copied by reference, so changes made to the map through either instance
		// show in the other; an absent key leaves the field null.
		CalculationFactorsRequest response = (CalculationFactorsRequest) data;
		this.distanceFactorMap = response.distanceFactorMap;
		this.calorieFactor = response.calorieFactor;
	}

}
