/*
 * Requests the latest public events from "public_events/latest", optionally narrowed by a "before"
 * value, and copies the parsed "events" list into events.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.WorldFeedItem;

import java.util.List;
import java.util.Properties;

public class DownloadWorldFeedRequest extends PrometheusJsonObjectRequestX<DownloadWorldFeedRequest> {
    @Expose
    @SerializedName("events")
    public List<WorldFeedItem> events;


    /**
     * A null before sends no parameters at all; otherwise one "before" entry is set, e.g. before =
     * 1500 gives params {before=1500}. The Long goes in through Hashtable put, so it is not turned
     * into a string here.
     */
    public static DownloadWorldFeedRequest requestWorldFeedBefore(Long before, RequestListener<DownloadWorldFeedRequest> listener){
        Properties params = null;
        if(before != null){
            params = new Properties();
            params.put("before", before);
        }
        return new DownloadWorldFeedRequest(listener, params);
    }

    /**
     * Takes the listener first and params second, the reverse of the other Properties-taking
     * constructors in this package.
     */
    public DownloadWorldFeedRequest(RequestListener<DownloadWorldFeedRequest> listener, Properties params){
        super(null, "public_events/latest", params, listener);
    }

    @Override
    protected void buildResult(Object result) {
        this.events = ((DownloadWorldFeedRequest)result).events;
    }
}
