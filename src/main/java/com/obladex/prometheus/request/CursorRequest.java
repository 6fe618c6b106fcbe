/*
 * Fetches the cursors path with no body or query parameters and copies seven long counters, one
 * per response key, onto this instance.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

public class CursorRequest extends PrometheusJsonObjectRequest<CursorRequest> {

	@Expose
	@SerializedName("activity_sessions")
	public long activitySessions;
	
	@Expose
	@SerializedName("sleep_sessions")
	public long sleepSessions;
	
	@Expose
	@SerializedName("notable_events")
	public long notableEvents;
	
	/**
	 * Bound to the milestones key whatever the field is called; renaming the field does not change
	 * parsing as long as the annotation stays.
	 */
	@Expose
	@SerializedName("milestones")
	public long milestomes;

	@Expose
	@SerializedName("progress")
	public long progress;
	
	@Expose
	@SerializedName("statistics")
	public long statistics;
	
	@Expose
	@SerializedName("graph_items")
	public long graph_items;
	
	public CursorRequest(RequestListener<CursorRequest> reqListener) {
		super(null, "cursors", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// Being primitive longs, any counter whose key is absent from the response arrives as 0,
		// so a zero cannot be told apart from a missing key.
		CursorRequest response = (CursorRequest) data;
		this.activitySessions = response.activitySessions;
		this.sleepSessions = response.sleepSessions;
		this.notableEvents = response.notableEvents;
		this.milestomes = response.milestomes;
		this.progress = response.progress;
		this.statistics = response.statistics;
		this.graph_items = response.graph_items;
		
	}
	
}
