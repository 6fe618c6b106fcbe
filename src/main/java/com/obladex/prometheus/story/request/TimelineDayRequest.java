/*
 * Reads timeline days through "resource/batch_get", sending params and no body. buildResult copies
 * the parsed "timeline_list" onto this instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.TimelineDay;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class TimelineDayRequest extends PrometheusJsonObjectRequestX<TimelineDayRequest> {

	/**
	 * These carry no JSON annotation and are not touched by buildResult; they hold only what a
	 * caller sets.
	 */
	public String pStartDay;
	public String pEndDay;

	/**
	 * Bound to "timeline_list"; null until buildResult assigns it.
	 */
	@SerializedName("timeline_list")
	@Expose
	public List<TimelineDay> timelineDay;

	public TimelineDayRequest(JSONObject requestBody, String apiPath,
							  Properties params, RequestListener<TimelineDayRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	public static TimelineDayRequest buildBatchGetRequest(Properties params,
														  RequestListener<TimelineDayRequest> listener) {
		return new TimelineDayRequest(null, "resource/batch_get", params,
				listener);
	}

	@Override
	protected void buildResult(Object result) {
		// Takes the reference only; the cast fails with ClassCastException on any other result
		// type.
		this.timelineDay = ((TimelineDayRequest)result).timelineDay;
	}

}
