/*
 * Records one activity-type value with its timestamp, serializable by Java and named for Gson;
 * unlike its neighbours it does not implement the request-model interface.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TripleTapTypeChanges implements Serializable{
	private static final long serialVersionUID = -255289747752396194L;
	@Expose @SerializedName("activityType")
	private int activityType;
	@Expose @SerializedName("timestamp")
	private long timestamp;
	
	/**
	 * Leaves both fields at 0 for filling through setters or Gson.
	 */
	public TripleTapTypeChanges(){
		
	}
	
	/**
	 * Takes the timestamp first and the activity type second, the reverse of the field order.
	 */
	public TripleTapTypeChanges(long timestamp,int activityType){
		this.timestamp = timestamp;
		this.activityType = activityType;
	}

	public int getActivityType() {
		return activityType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	
}
