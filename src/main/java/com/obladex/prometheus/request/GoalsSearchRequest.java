/*
 * Searches goals at the goals endpoint using only query parameters, with no body, then copies the
 * decoded goal list into goals.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;

import java.util.List;
import java.util.Properties;

public class GoalsSearchRequest extends PrometheusJsonObjectRequest<GoalsSearchRequest>{
	@SerializedName("goals")
	@Expose
	public List<Goal> goals;
	/**
	 * queryGoal and endTime have no JSON binding and buildResult leaves them alone, so they hold
	 * only what the caller stores.
	 */
	public Goal queryGoal;
	public long endTime;



	public GoalsSearchRequest(Properties queryParams, RequestListener<GoalsSearchRequest> listener) {
		super(null, "goals", queryParams, listener);
	}

	@Override
	protected void buildResult(Object data) {
		// The list reference is shared with the decoded object, not copied.
		goals = ((GoalsSearchRequest)data).goals;
	}


}
