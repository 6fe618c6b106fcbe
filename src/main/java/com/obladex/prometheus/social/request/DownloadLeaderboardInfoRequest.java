/*
 * Fetches leaderboard info from "users/leaderboard", passing the caller's query properties and no
 * JSON body, and copies the parsed "leaderboard" object into parseInfo.
 */
package com.obladex.prometheus.social.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.LeaderboardInfo;

import java.util.Properties;

public class DownloadLeaderboardInfoRequest extends PrometheusJsonObjectRequestX<DownloadLeaderboardInfoRequest> {
    @Expose
    @SerializedName("leaderboard")
    public LeaderboardInfo parseInfo;

    public DownloadLeaderboardInfoRequest(Properties params, RequestListener<DownloadLeaderboardInfoRequest> listener){
        super(null, "users/leaderboard", params, listener);
    }

    @Override
    protected void buildResult(Object result) {
        // The result must be an instance of this class, or the cast throws; a null result throws
        // NullPointerException when the field is read.
        parseInfo = ((DownloadLeaderboardInfoRequest)result).parseInfo;
    }
}
