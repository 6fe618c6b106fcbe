/*
 * Reads graph items from the graph_items endpoint using only query parameters, and copies the
 * decoded list into graphItems when the reply has been parsed.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GraphItem;

import java.util.List;
import java.util.Properties;

public class GraphItemRequest extends PrometheusJsonObjectRequest<GraphItemRequest>{
	@SerializedName("graph_items")
	@Expose
	public List<GraphItem> graphItems;
	/**
	 * This field has no JSON binding and buildResult does not touch it, so it carries whatever
	 * goal the caller attaches.
	 */
	public Goal goal;
	public GraphItemRequest(Properties queryParams, RequestListener<GraphItemRequest> listener) {
		super(null, "graph_items", queryParams, listener);
	}
	@Override
	protected void buildResult(Object data) {
		// The list reference is shared with the decoded object, not copied.
		graphItems = ((GraphItemRequest)data).graphItems;
	}

}
