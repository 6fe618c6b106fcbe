/*
 * A log record mapped to JSON by Gson: six fields with serialized names equal to the field names,
 * all carrying @Expose so they survive a Gson built to exclude fields without that annotation.
 * Plain getters and setters hold the values, with no checks.
 */
package com.obladex.prometheus.services;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileLog {
	@SerializedName("logLevel")
	@Expose
	private String logLevel;
	/**
	 * Typed as Object, so Gson writes it according to its runtime type.
	 */
	@SerializedName("logValue")
	@Expose
	private Object logValue;
	@SerializedName("message")
	@Expose
	private String message;
	@SerializedName("tag")
	@Expose
	private String tag;
	@SerializedName("time")
	@Expose
	private String time;
	/**
	 * Kept alongside the string time as a separate numeric field.
	 */
	@SerializedName("timestamp")
	@Expose
	private long timestamp;
	
	public String getLogLevel() {
		return logLevel;
	}
	
	public Object getLogValue() {
		return logValue;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getTime() {
		return time;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	
	public void setLogValue(Object logValue) {
		this.logValue = logValue;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
