/*
 * Sends a goal JSON body to a goals endpoint on the non-X base and takes the decoded goal back out
 * of the reply.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;

import org.json.JSONObject;

public class GoalRequest extends PrometheusJsonObjectRequest<GoalRequest>{
	/**
	 * This field has no JSON binding, and buildResult never touches it, so it keeps whatever the
	 * caller set.
	 */
	public Goal originalGoal;
	@SerializedName("goal")
	@Expose
	public Goal goal;
	public GoalRequest(JSONObject jsonObj, RequestListener<GoalRequest> listener) {
		this(jsonObj, "goals", listener);
	}
	public GoalRequest(JSONObject jsonObj, String endpoint, RequestListener<GoalRequest> listener) {
		super(jsonObj, endpoint, null, listener);
	}
	@Override
	protected void buildResult(Object data) {
		// The cast fails with a ClassCastException if data is not a GoalRequest.
		goal = ((GoalRequest)data).goal;
	}

}
