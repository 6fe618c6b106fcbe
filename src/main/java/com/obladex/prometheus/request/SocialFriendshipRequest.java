/*
 * Builds friendship actions on the X base: accepting, creating, deleting or ignoring a friend
 * request, or deleting a friend. Each static builder only picks its friendships/ endpoint and
 * passes the caller's JSON body with null query parameters. The class declares no response fields,
 * so buildResult has nothing to copy.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import java.util.Properties;

import org.json.JSONObject;

public class SocialFriendshipRequest extends PrometheusJsonObjectRequestX<SocialFriendshipRequest>{

	/**
	 * Each builder has the same shape, so adding an action means adding a builder with its own
	 * endpoint.
	 */
	public static SocialFriendshipRequest buildAcceptFriendShipRequest(JSONObject jsonObj, RequestListener<SocialFriendshipRequest> listener){
		return new SocialFriendshipRequest(jsonObj, "friendships/accept_request", null, listener);
	}
	public static SocialFriendshipRequest buildCreateFriendShipRequest(JSONObject jsonObj, RequestListener<SocialFriendshipRequest> listener){
		return new SocialFriendshipRequest(jsonObj, "friendships/create_request", null, listener);

	}
	public static SocialFriendshipRequest buildDeleteFriendShipRequest(JSONObject jsonObj, RequestListener<SocialFriendshipRequest> listener){
		return new SocialFriendshipRequest(jsonObj, "friendships/delete_request", null, listener);
	}
	public static SocialFriendshipRequest buildDeleteFriendRequest(JSONObject jsonObj, RequestListener<SocialFriendshipRequest> listener){
		return new SocialFriendshipRequest(jsonObj, "friendships/delete_friend", null, listener);
	}
	public static SocialFriendshipRequest buildIgnoreFriendShipRequest(JSONObject jsonObj, RequestListener<SocialFriendshipRequest> listener){
		return new SocialFriendshipRequest(jsonObj, "friendships/ignore_request", null, listener);
	}

	
	/**
	 * The constructor is public, so callers may also target any other endpoint directly.
	 */
	public SocialFriendshipRequest(JSONObject jsonObj, String endpoint, Properties queryParams,
			RequestListener<SocialFriendshipRequest> listener) {
		super(jsonObj, endpoint, queryParams, listener);
	}

	/**
	 * Empty because no field is bound to the reply.
	 */
	@Override
	protected void buildResult(Object data) {
		//do nothing
	}

}
