/*
 * Wraps the graph endpoints with the same pattern as the other day requests. A batch get sends
 * params to "resource/batch_get" with no body. A batch insert sends a JSON body to
 * "graph/batch_insert" with null params. buildResult copies the parsed graph list onto this
 * instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.GraphDay;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class GraphDayRequest extends PrometheusJsonObjectRequestX<GraphDayRequest> {
	
	/**
	 * Bound to "graph_list"; null until buildResult assigns it.
	 */
	@SerializedName("graph_list")
	@Expose
	public List<GraphDay> graphDays;

	public GraphDayRequest(JSONObject requestBody, String apiPath,
			Properties params, RequestListener<GraphDayRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	public static GraphDayRequest buildBatchGetRequest(Properties params,
			RequestListener<GraphDayRequest> listener) {
		return new GraphDayRequest(null, "resource/batch_get", params,
				listener);
	}

	public static GraphDayRequest buildBatchInsertRequest(
			JSONObject requestBody, RequestListener<GraphDayRequest> listener) {
		return new GraphDayRequest(requestBody, "graph/batch_insert",
				null, listener);
	}

	@Override
	protected void buildResult(Object result) {
        // The cast throws ClassCastException if result is another type; a missing key yields null.
        this.graphDays = ((GraphDayRequest)result).graphDays;
	}

}
