/*
 * Wraps the sleep endpoints. A batch get sends params to "resource/batch_get" with no body. A
 * batch insert sends a JSON body to "sleep/batch_insert" with null params. In both cases
 * buildResult copies the parsed sleep list onto this instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.SleepDay;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SleepDayRequest extends PrometheusJsonObjectRequestX<SleepDayRequest> {

	/**
	 * Bound to "sleep_list"; null until buildResult assigns it.
	 */
	@SerializedName("sleep_list")
	@Expose
	public List<SleepDay> sleepDays;

	public SleepDayRequest(JSONObject requestBody, String apiPath,
			Properties params, RequestListener<SleepDayRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	public static SleepDayRequest buildBatchGetRequest(Properties params,
			RequestListener<SleepDayRequest> listener) {
		return new SleepDayRequest(null, "resource/batch_get", params,
				listener);
	}

	public static SleepDayRequest buildBatchInsertRequest(
			JSONObject requestBody, RequestListener<SleepDayRequest> listener) {
		return new SleepDayRequest(requestBody, "sleep/batch_insert",
				null, listener);
	}

	@Override
	protected void buildResult(Object result) {
        // Copies only the reference; a response without "sleep_list" sets this to null.
        this.sleepDays = ((SleepDayRequest)result).sleepDays;
	}

}
