/*
 * Fetches global statistics from global_stats/get on the X request base. The static builder sends
 * no body and no query parameters, and once the reply has been decoded into an object of this same
 * class, buildResult copies its globalStats into this instance.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.GlobalStats;

import java.util.Properties;

import org.json.JSONObject;

public class GlobalStatsRequest extends PrometheusJsonObjectRequestX<GlobalStatsRequest>{
	/**
	 * Gson binds the JSON key global_stats to this field.
	 */
	@SerializedName("global_stats")
	@Expose
	public GlobalStats globalStats;
	public static GlobalStatsRequest buildGetGlobalStatsRequest(RequestListener<GlobalStatsRequest> listener){
		return new GlobalStatsRequest(null, "global_stats/get", null, listener);
	}

	public GlobalStatsRequest(JSONObject jsonObj, String endpoint, Properties queryParams,
			RequestListener<GlobalStatsRequest> listener) {
		super(jsonObj, endpoint, queryParams, listener);
	}

	@Override
	protected void buildResult(Object data) {
		// A ClassCastException results if data is not a GlobalStatsRequest.
		globalStats = ((GlobalStatsRequest)data).globalStats;
	}

}
