/*
 * Reads or writes sleep goal progress on the non-X base. The query and body constructors both
 * target goal_progresses with type=2 already written into the endpoint string, while the third
 * builds goal_progresses/ plus a suffix from the caller. buildResult copies both the list and the
 * single-progress field, so one of them is null when the reply has only the other key.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.SleepGoalProgress;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SleepGoalProgressRequest extends PrometheusJsonObjectRequest<SleepGoalProgressRequest>{
	@SerializedName("goal_progresses")
	@Expose
	public List<SleepGoalProgress> goalProgresses;
	@SerializedName("goal_progress")
	@Expose
	public SleepGoalProgress sleepGoalProgress;
	/**
	 * goal and originProgress have no JSON binding and are not set by buildResult.
	 */
	public Goal goal;
	public SleepGoalProgress originProgress;

	public SleepGoalProgressRequest(Properties queryParams, RequestListener<SleepGoalProgressRequest> listener) {
		super(null, "goal_progresses?type=2", queryParams, listener);
	}

	public SleepGoalProgressRequest(JSONObject jsonObj, RequestListener<SleepGoalProgressRequest> listener) {
		super(jsonObj, "goal_progresses?type=2", null, listener);
	}

	public SleepGoalProgressRequest(JSONObject jsonObj, String endpoint, RequestListener<SleepGoalProgressRequest> listener) {
		// A suffix of 15 gives goal_progresses/15, and this form does not add type=2.
		super(jsonObj, "goal_progresses/"+endpoint, null, listener);
	}

	@Override
	protected void buildResult(Object data) {
		SleepGoalProgressRequest obj = ((SleepGoalProgressRequest)data);
		goalProgresses = obj.goalProgresses;
		sleepGoalProgress = obj.sleepGoalProgress;
	}
}
