/*
 * Holds one timeline entry, stored in the timeline_session table and mapped to JSON. Each row
 * links to its TimelineDay through a foreign key, and ORMLite uses that link to fill the day's
 * session collection. The entry carries an int type and a set of per-kind int fields, among them
 * the before and after timezone offsets that TimezoneChange copies.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "timeline_session")
public class TimelineSession extends Requestable {

	/**
	 * Column for the foreign key to the owning TimelineDay.
	 */
	private static final String TIMELINE_DAY_ID_FIELD_NAME = "timeline_day_id";

	@Expose
	@SerializedName("type")
	@DatabaseField
	private int type;

	/**
	 * Stored as a long here, unlike the int timestamps in SleepSession.
	 */
	@Expose
	@SerializedName("timestamp")
	@DatabaseField
	private long timestamp;

	/**
	 * Together with afterTimezoneOffset, this value is read by the TimezoneChange constructor.
	 */
	@Expose
	@SerializedName("before_timezone_offset")
	@DatabaseField
	private int beforeTimezoneOffset;

	@Expose
	@SerializedName("after_timezone_offset")
	@DatabaseField
	private int afterTimezoneOffset;

	@Expose
	@SerializedName("milestone_type")
	@DatabaseField
	private int milestoneType;

	@Expose
	@SerializedName("streak_number")
	@DatabaseField
	private int streakNumber;

	@Expose
	@SerializedName("exceeded_amount")
	@DatabaseField
	private int exceededAmount;

	@Expose
	@SerializedName("event_type")
	@DatabaseField
	private int eventType;

	@Expose
	@SerializedName("point")
	@DatabaseField
	private int point;

	@DatabaseField(columnName = TIMELINE_DAY_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private TimelineDay timelineDay;

	public int getAfterTimezoneOffset() {
		return afterTimezoneOffset;
	}

	public int getBeforeTimezoneOffset() {
		return beforeTimezoneOffset;
	}

	public int getEventType() {
		return eventType;
	}

	public int getExceededAmount() {
		return exceededAmount;
	}

	public int getMilestoneType() {
		return milestoneType;
	}

	public int getPoint() {
		return point;
	}

	public int getStreakNumber() {
		return streakNumber;
	}

	public TimelineDay getTimelineDay() {
		return timelineDay;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getType() {
		return type;
	}

	public void setAfterTimezoneOffset(int afterTimezoneOffset) {
		this.afterTimezoneOffset = afterTimezoneOffset;
	}

	public void setBeforeTimezoneOffset(int beforeTimezoneOffset) {
		this.beforeTimezoneOffset = beforeTimezoneOffset;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public void setExceededAmount(int exceededAmount) {
		this.exceededAmount = exceededAmount;
	}

	public void setMilestoneType(int milestoneType) {
		this.milestoneType = milestoneType;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setStreakNumber(int streakNumber) {
		this.streakNumber = streakNumber;
	}

	public void setTimelineDay(TimelineDay timelineDay) {
		this.timelineDay = timelineDay;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setType(int type) {
		this.type = type;
	}
}
