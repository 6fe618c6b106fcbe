/*
 * Fetches profile info with caller-supplied query parameters and copies the statistics, profile
 * and friend status from the parsed response onto this instance.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.social.models.StatisticsX;

import java.util.Properties;

public class FriendUserInfoRequest extends PrometheusJsonObjectRequestX<FriendUserInfoRequest> {

	@Expose
	@SerializedName("statistics")
	public StatisticsX statistics;
	
	@Expose
	@SerializedName("profile")
	public Profile profile;
	
	/**
	 * A primitive int, so a response without friend_status leaves it 0 rather than null.
	 */
	@Expose
	@SerializedName("friend_status")
	public int friend_status;
	
	public FriendUserInfoRequest(Properties queryParams, final RequestListener<FriendUserInfoRequest> reqListener) {
		super(null, "profiles/info", queryParams, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// The cast requires data to be an instance of this class; statistics and profile are
		// shared by reference with it.
		FriendUserInfoRequest response = (FriendUserInfoRequest) data;
		this.statistics = response.statistics;
		this.profile = response.profile;
		this.friend_status = response.friend_status;
	}
	
}
