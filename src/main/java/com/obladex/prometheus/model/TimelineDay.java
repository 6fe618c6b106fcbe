/*
 * Holds one day of timeline sessions, stored in the timeline_day table and mapped to JSON.
 * Sessions come from one of two places: the sessions list filled from JSON or by hand, or the
 * ORMLite foreign collection of TimelineSession rows that point back to this day. buildObj copies
 * the second into the first after a database load.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "timeline_day")
public class TimelineDay extends Requestable {
	@Expose
	@SerializedName("date")
	@DatabaseField
	private String date;

	/**
	 * Filled by ORMLite from timeline_session rows whose foreign key points at this day; it has no
	 * JSON mapping.
	 */
	@ForeignCollectionField
	private ForeignCollection<TimelineSession> localSessions;

	@Expose
	@SerializedName("sessions")
	private List<TimelineSession> sessions;

	@Expose
	@SerializedName("timezone_offset")
	@DatabaseField
	private int timezoneOffset;

	/**
	 * Gives a day whose session list is empty, not null, so callers can iterate it at once.
	 */
	public static TimelineDay createEmptyInstance() {
		TimelineDay sleepDay = new TimelineDay();
		sleepDay.setSessions(new ArrayList<TimelineSession>());
		return sleepDay;
	}

	/**
	 * Copies only when sessions is still null, so a list set earlier is kept and a second call
	 * does not add duplicates or pick up newer rows.
	 */
	public void buildObj() {
		if (localSessions != null && sessions == null) {
			sessions = new ArrayList<TimelineSession>();
			for (TimelineSession session : localSessions) {
				sessions.add(session);
			}
		}
	}

	public String getDate() {
		return date;
	}

	public List<TimelineSession> getSessions() {
		return sessions;
	}

	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setSessions(List<TimelineSession> sessions) {
		this.sessions = sessions;
	}

	public void setTimezoneOffset(int timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}
}
