/*
 * Sets the tagging type of one timeline item and keeps the updated item and goal that the server
 * returns.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.TimeLineItem;

public class UpdateActvityTaggingTypeRequest extends PrometheusJsonObjectRequest<UpdateActvityTaggingTypeRequest> {

    @Expose
    @SerializedName("timeline_item")
    public TimeLineItem timeLineItem;

    @Expose
    @SerializedName("goal")
    public Goal goal;

    public UpdateActvityTaggingTypeRequest(String timelineItemId, int tagType,
                                              RequestListener<UpdateActvityTaggingTypeRequest> listener) {
        // The id and type go into the path and no body is sent, so id "42" with type 3 gives
        // "timeline_items/42/tagging?type=3"; a null id becomes "null".
        super(null, String.format("timeline_items/%s/tagging?type=%d", timelineItemId, tagType), null,
                listener);
    }

    @Override
    protected void buildResult(Object payload) {
        // Copies both parsed objects onto this instance for the listener.
        UpdateActvityTaggingTypeRequest result = (UpdateActvityTaggingTypeRequest) payload;
        timeLineItem = result.timeLineItem;
        goal = result.goal;
    }
}
