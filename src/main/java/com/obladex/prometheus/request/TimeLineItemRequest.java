/*
 * Requests timeline items from the server and keeps the single item or the list it returns, while
 * unexposed fields carry caller context alongside the request.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.TimeLineItem;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class TimeLineItemRequest extends PrometheusJsonObjectRequest<TimeLineItemRequest> {

    @Expose
    @SerializedName("timeline_item")
    public TimeLineItem timeLineItem;

    @Expose
    @SerializedName("timeline_items")
    public List<TimeLineItem> timeLineItems;


    public TimeLineItem originalData;

    public List<TimeLineItem> queryList;

    public long startTime;

    public long endTime;

    public Goal goal;


    public TimeLineItemRequest(Properties params, RequestListener<TimeLineItemRequest> listener) {
        // Uses the "timeline_items" path with query params and no JSON body.
        super(null, "timeline_items", params, listener);
    }

    public TimeLineItemRequest(JSONObject jsonRequest, String uri,
                               RequestListener<TimeLineItemRequest> listener) {
        // Sends a JSON body to a caller-chosen path, with no params.
        super(jsonRequest, uri, null, listener);
    }

    @Override
    protected void buildResult(Object payload) {
        TimeLineItemRequest result = (TimeLineItemRequest) payload;
        timeLineItem = result.timeLineItem;
        timeLineItems = result.timeLineItems;
    }
}
