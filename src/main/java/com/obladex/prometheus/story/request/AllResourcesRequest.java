/*
 * Fetches every per-day resource kind in one call to "resource/batch_get". Several single-kind
 * request classes use that same endpoint, but this class declares five annotated lists, so one
 * parsed response fills activity, graph, sleep, timeline and food days together. buildResult moves
 * all five list references from the parsed result onto this instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.story.model.FoodDay;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class AllResourcesRequest extends PrometheusJsonObjectRequestX<AllResourcesRequest> {

	@SerializedName("activity_list")
	@Expose
	public List<ActivityDay> activityDays;

	@SerializedName("graph_list")
	@Expose
	public List<GraphDay> graphDays;

	@SerializedName("sleep_list")
	@Expose
	public List<SleepDay> sleepDays;

	@SerializedName("timeline_list")
	@Expose
	public List<TimelineDay> timelineDays;

	@SerializedName("food_list")
	@Expose
	public List<FoodDay> foodDays;

	public AllResourcesRequest(JSONObject requestBody, String apiPath, Properties params,
			RequestListener<AllResourcesRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	/**
	 * Passes a null body, so the query travels only in params.
	 */
	public static AllResourcesRequest buildBatchGetAllResourcesRequest(Properties params,
			RequestListener<AllResourcesRequest> listener) {
		return new AllResourcesRequest(null, "resource/batch_get", params,
				listener);
	}

	@Override
	protected void buildResult(Object result) {
        // Every field is overwritten, so a list whose key is missing from the response becomes
        // null here even if this instance held one before. The cast throws ClassCastException if
        // result is another type.
        activityDays = ((AllResourcesRequest)result).activityDays;
        graphDays = ((AllResourcesRequest)result).graphDays;
        sleepDays = ((AllResourcesRequest)result).sleepDays;
        timelineDays = ((AllResourcesRequest)result).timelineDays;
        foodDays = ((AllResourcesRequest)result).foodDays;
	}

}
