/*
 * Holds a day's activity sessions for a device, kept both as a Gson-exposed list for requests and
 * as a JSON string column in the local table. The list has no column of its own, so buildJson must
 * run before a save and buildObj after a load to move the sessions between the two forms.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "activity_session_request")
public class ActivitySessionRequest extends Requestable{
	
	@Expose @SerializedName("device_serial")
	@DatabaseField
	public String deviceSerial;
	
	@DatabaseField
	public long timestamp;

	@Expose @SerializedName("date")
	@DatabaseField
	public String date;

	@Expose @SerializedName("activity_sessions")
	public List<ActivitySession> sessions;
	
	@DatabaseField
	public String sessionsJson;
	
	/**
	 * Neither a column nor exposed; these two fields live in memory only.
	 */
	public DayRange dayRange;
	public List<Activity> activities;
	
	/**
	 * A null list is stored as an empty string, which buildObj reads back as an empty list, so
	 * null does not survive a round trip.
	 */
	public void buildJson() {
		if(sessions != null) {
			sessionsJson = PrometheusUtils.gson.toJson(sessions);
		}
		else {
			sessionsJson = "";
		}
	}

	public void buildObj() {
		if(StringUtils.isNotBlank(sessionsJson)) {
			// The TypeToken keeps the element type that erasure would drop, so Gson builds
			// ActivitySession objects rather than generic maps.
			Type type = new TypeToken<ArrayList<ActivitySession>>(){}.getType();
			sessions = PrometheusUtils.gson.fromJson(sessionsJson, type);
		}
		else {
			sessions = new ArrayList<ActivitySession>();
		}
	}
	
	public List<ActivitySession> getActivitySessions(){
		return sessions;
	}
	
	public String getDeviceSerial(){
		return deviceSerial;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public void setActivitySessions(List<ActivitySession> activitySessions){
		this.sessions=activitySessions;
	}
	
	public void setDeviceSerial(String deviceSerial){
		this.deviceSerial=deviceSerial;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp=timestamp;
	}
}
