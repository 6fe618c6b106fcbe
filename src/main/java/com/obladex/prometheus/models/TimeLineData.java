/*
 * Carries one timeline entry's activity figures for JSON exchange with the server: type and name,
 * steps, distance, calories, duration, points, a best-record flag, a timestamp and a list of
 * session changes. It can be built blank, filled with zeros for a given time, or copied from
 * another instance. It also serves as its own server request model.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TimeLineData implements IServerRequestModel, Serializable {

	private static final long serialVersionUID = -8462576676336119593L;

	@Expose
	@SerializedName("activityName")
	private String activityName;
	@Expose
	@SerializedName("activityType")
	private int activityType;
	@Expose
	@SerializedName("calories")
	private double calories;
	@Expose
	@SerializedName("distance")
	private double distance;
	/**
	 * Held as a double; getIntDuration truncates it, so 90.6 gives 90.
	 */
	@Expose
	@SerializedName("duration")
	private double duration;
	@Expose
	@SerializedName("isBestRecord")
	private boolean isBestRecord;
	/**
	 * Stored as a double but read and written as an int: setPoint widens the value and getPoint
	 * truncates toward zero, so a parsed 7.9 reads back as 7.
	 */
	@Expose
	@SerializedName("point")
	private double point;
	@Expose
	@SerializedName("rawPoint")
	private int rawPoint;
	@Expose
	@SerializedName("steps")
	private int steps;
	@Expose
	@SerializedName("timestamp")
	private long timestamp;
	@Expose
	@SerializedName("typeChanges")
	private List<SessionChange> typeChanges;

	public TimeLineData() {

	}

	/**
	 * Copies every field one by one. typeChanges is the source's own list, not a copy, so changes
	 * to that list show in both objects.
	 */
	public TimeLineData(TimeLineData data) {
		this.point = data.getPoint();
		this.activityName = data.getActivityName();
		this.activityType = data.getActivityType();
		this.calories = data.getCalories();
		this.distance = data.getDistance();
		this.duration = data.getDuration();
		this.isBestRecord = data.getIsBestRecord();
		this.point = data.getPoint();
		this.rawPoint = data.getRawPoint();
		this.steps = data.getSteps();
		this.timestamp = data.getTimestamp();
		this.typeChanges = data.getSessionChanges();
	}

	/**
	 * Sets the numeric fields to zero at the given time; activityName and typeChanges stay null
	 * and isBestRecord stays false.
	 */
	public static TimeLineData buildEmptyData(long timestamp) {
		TimeLineData data = new TimeLineData();
		data.setTimestamp(timestamp);
		data.setActivityType(0);
		data.setDuration(0);
		data.setPoint(0);
		data.setRawPoint(0);
		data.setDistance(0);
		data.setCalories(0);
		data.setSteps(0);
		return data;
	}

	@Override
	public Object buildServerRequestModel() {
		return this;
	}

	public String getActivityName() {
		return activityName;
	}

	public int getActivityType() {
		return activityType;
	}

	public double getCalories() {
		return calories;
	}

	public double getDistance() {
		return distance;
	}

	public double getDuration() {
		return duration;
	}

	public int getIntDuration() {
		return (int) duration;
	}

	public boolean getIsBestRecord() {
		return isBestRecord;
	}

	public int getPoint() {
		return (int) point;
	}

	public int getRawPoint() {
		return rawPoint;
	}

	/**
	 * The accessor names say "session changes", while the field and its JSON key are typeChanges.
	 */
	public List<SessionChange> getSessionChanges() {
		return typeChanges;
	}

	public int getSteps() {
		return steps;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public void setCalories(double calories) {
		this.calories = calories;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public void setIsBestRecord(boolean isBestRecord) {
		this.isBestRecord = isBestRecord;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setRawPoint(int rawPoint) {
		this.rawPoint = rawPoint;
	}

	public void setSessionChanges(List<SessionChange> typeChanges) {
		this.typeChanges = typeChanges;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
