/*
 * Wraps the activity endpoints. The static factories pair a fixed API path with either query
 * parameters or a JSON body, and hand both to the shared request base. A batch get sends params
 * with a null body, and a batch insert sends a body with null params. buildResult then moves the
 * parsed activity list onto this instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.ActivityDay;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class ActivityDayRequest extends PrometheusJsonObjectRequestX<ActivityDayRequest> {

	/**
	 * Bound to the response key "activity_list"; it is null until buildResult assigns it.
	 */
	@SerializedName("activity_list")
	@Expose
	public List<ActivityDay> activityDays;

	public ActivityDayRequest(JSONObject requestBody, String apiPath,
			Properties params, RequestListener<ActivityDayRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	public static ActivityDayRequest buildBatchGetRequest(Properties params,
			RequestListener<ActivityDayRequest> listener) {
		return new ActivityDayRequest(null, "resource/batch_get", params,
				listener);
	}

	public static ActivityDayRequest buildBatchInsertRequest(
			JSONObject requestBody, RequestListener<ActivityDayRequest> listener) {
		return new ActivityDayRequest(requestBody,
				"activity/batch_insert", null, listener);
	}

	@Override
	protected void buildResult(Object result) {
		// The cast throws ClassCastException if the parsed result is another type. Only the list
		// reference is taken over.
		this.activityDays = ((ActivityDayRequest) result).activityDays;
	}

}
