/*
 * Fetches the user's statistics from the statistics/get path and keeps the parsed StatisticsX
 * object.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.StatisticsX;

public class UserStatisticsRequest extends PrometheusJsonObjectRequestX<UserStatisticsRequest> {

    @Expose
    @SerializedName("statistics")
    public StatisticsX statistics;

    public UserStatisticsRequest(RequestListener<UserStatisticsRequest> requestListener) {
        super(null, "statistics/get", null, requestListener);
    }

    @Override
    protected void buildResult(Object payload) {
    	UserStatisticsRequest result = (UserStatisticsRequest) payload;
        // Copied as parsed; no further processing is done on the statistics here.
        statistics = result.statistics;
    }
}
