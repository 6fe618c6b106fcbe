/*
 * Stores one week's totals of points and sleep seconds in the ORMLite table "weeklyaggregate",
 * with the week's date kept both as text and as milliseconds.
 */
package com.obladex.prometheus.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "weeklyaggregate")
public class WeeklyAggregate {
	
	/**
	 * ORMLite assigns this key on insert, and no getter or setter exposes it.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private String date;
	
	@DatabaseField 
	private long dateMilliseconds;
	
	@DatabaseField
	private int totalPoints;
	
	@DatabaseField
	private int totalSleepSeconds;
	
	public String getDate() {
		return date;
	}
	
	public long getDateMilliseconds() {
		return dateMilliseconds;
	}
	
	public int getTotalPoints() {
		return totalPoints;
	}
	
	public int getTotalSleepSeconds() {
		return totalSleepSeconds;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDateMilliseconds(long milliseconds) {
		this.dateMilliseconds = milliseconds;
	}
	
	public void setTotalPoints(int totalPoints) {
		this.totalPoints = totalPoints;
	}
	
	public void setTotalSleepSeconds(int totalSleepSeconds) {
		this.totalSleepSeconds = totalSleepSeconds;
	}
}
