/*
 * Sends the caller's JSON body to goal_settings, with type=2 written into the endpoint, and stores
 * the goal_settings object returned in the reply.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.GoalSettings;

import org.json.JSONObject;

public class SleepGoalSettingsRequest extends PrometheusJsonObjectRequest<SleepGoalSettingsRequest>{
	/**
	 * Gson binds the key goal_settings here, even though the field name differs from the key.
	 */
	@SerializedName("goal_settings")
	@Expose
	public GoalSettings sleepGoalSettings;
	public SleepGoalSettingsRequest(JSONObject jsonObj, RequestListener<SleepGoalSettingsRequest> listener) {
		super(jsonObj, "goal_settings?type=2", null, listener);
	}
	@Override
	protected void buildResult(Object data) {
		// A ClassCastException results if data is not a SleepGoalSettingsRequest.
		sleepGoalSettings = ((SleepGoalSettingsRequest)data).sleepGoalSettings;
	}

}
