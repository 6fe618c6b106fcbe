/*
 * Fetches the user's info from the user_info path and keeps the profile, pedometer, latest goal,
 * user, third parties, statistics and goal settings it returns. After copying, buildResult asks
 * the statistics object to build its personal best record, so listeners get it ready to read.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.social.models.Statistics;
import com.obladex.prometheus.social.models.ThirdParty;

import java.util.LinkedHashMap;
import java.util.List;

public class UserInfoRequest extends PrometheusJsonObjectRequest<UserInfoRequest> {

    @Expose
    @SerializedName("profile")
    public Profile profile;

    @Expose
    @SerializedName("pedometer")
    public Pedometer pedometer;

    @Expose
    @SerializedName("latest_goal")
    public Goal lastGoal;

    @Expose
    @SerializedName("user")
    public User user;

    @Expose
    @SerializedName("third_parties")
    public List<ThirdParty> thirdParties;

    @Expose
    @SerializedName("statistics")
    public Statistics statistics;

    /**
     * LinkedHashMap keeps the goal settings in the order their keys appear in the reply.
     */
    @Expose
    @SerializedName("goal_settings")
    public LinkedHashMap<String , GoalSettings> goalSettingsList;

    public UserInfoRequest(RequestListener<UserInfoRequest> requestListener) {
        super(null, "user_info", null, requestListener);
    }

    @Override
    protected void buildResult(Object payload) {
        UserInfoRequest result = (UserInfoRequest) payload;
        profile = result.profile;
        pedometer = result.pedometer;
        lastGoal = result.lastGoal;
        user = result.user;
        thirdParties = result.thirdParties;
        statistics = result.statistics;
        // Skipped when the reply has no statistics, since the call would throw on null; it runs
        // after the assignment so it works on the copied object.
        if(statistics!=null)
        	statistics.buildPersonalBestRecord();
        goalSettingsList = result.goalSettingsList;
    }
}
