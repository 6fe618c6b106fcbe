/*
 * Holds one sleep session as a Gson-named request model, filled either from the algorithm
 * library's raw sleep result, from the package's own SleepRawData, or left empty for setters. The
 * library path also turns a flat int state-change array into a list of two-element long pairs
 * through convertSDKStateChanges, and marks the session auto-detected. buildServerRequestModel
 * hands out a new instance copied from this one, and getters and setters cover every field.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimelimeItemSleepSessionData implements IServerRequestModel,Serializable{

	private static final long serialVersionUID = 1L;
	@Expose @SerializedName("bookmarkTime")
	private long bookmarkTime;
	@Expose @SerializedName("editedEndTime")
	private long editedEndTime;
	@Expose @SerializedName("editedStartTime")
	private long editedStartTime;
	@Expose @SerializedName("isAutoDetected")
	private boolean isAutoDetected = false;
	@Expose @SerializedName("isFirstSleepOfDay")
	private boolean isFirstSleepOfDay;
	@Expose @SerializedName("normalizedSleepQuality")
	private float normalizedSleepQuality;
	@Expose @SerializedName("realDeepSleepTimeInMinutes")
	private long realDeepSleepTimeInMinutes;
	@Expose @SerializedName("realEndTime")
	private long realEndTime;
	@Expose @SerializedName("realSleepTimeInMinutes")
	private long realSleepTimeInMinutes;
	@Expose @SerializedName("realStartTime")
	private long realStartTime;
	@Expose @SerializedName("sleepStateChanges")
	private List<long[]> sleepStateChanges;
	
	
	
	/**
	 * Copies start, end, both durations, quality and state changes from the library result, then
	 * sets isAutoDetected to true; bookmarkTime and isFirstSleepOfDay keep their defaults of 0 and
	 * false. A state-change array that is empty or of odd length leaves sleepStateChanges null.
	 */
	public TimelimeItemSleepSessionData(com.obladex.algorithm.model.SleepRawData sleepRawData){
		
		this.realStartTime=sleepRawData.mStartTime;
		this.realEndTime=sleepRawData.mEndTime;
		this.realSleepTimeInMinutes=sleepRawData.mSleepDuration;
		this.realDeepSleepTimeInMinutes=sleepRawData.mDeepSleepDuration;
		this.normalizedSleepQuality=sleepRawData.mSleepQuality;
		this.sleepStateChanges=convertSDKStateChanges(sleepRawData.mSleepStateChanges);
		this.isAutoDetected=true;
	}
	
	/**
	 * Copies bookmark, start, end, both durations and the state-change list reference;
	 * normalizedSleepQuality stays 0 and isAutoDetected stays false.
	 */
	public TimelimeItemSleepSessionData(SleepRawData sleepRawData){
		this.bookmarkTime=sleepRawData.getBookmarkTime();
		this.realStartTime=sleepRawData.getStartTime();
		this.realEndTime=sleepRawData.getEndTime();
		this.realSleepTimeInMinutes=sleepRawData.getSleepMinutes();
		this.realDeepSleepTimeInMinutes=sleepRawData.getDeepSleepMinutes();
		this.sleepStateChanges=sleepRawData.getSleepStateChanges();
	}
	
	/**
	 * Leaves every field at its default so the object can be filled by setters or by
	 * buildServerRequestModel.
	 */
	public TimelimeItemSleepSessionData(){
		
	}
	
	/**
	 * Reads the array as consecutive pairs, widening both values to long and adding one to the
	 * second of each pair; for example {10, 2, 25, 0} becomes [[10, 3], [25, 1]]. Returns null,
	 * not an empty list, when the array is empty or has an odd length.
	 */
	public static List<long[]> convertSDKStateChanges(int[] stateChanges) {
		List<long[]> sleepStateChanges = null;
		if (stateChanges.length != 0 && stateChanges.length % 2 == 0) {
			sleepStateChanges = new ArrayList<long[]>();
			for (int i = 0; i < stateChanges.length; i += 2) {
				long[] epoch = new long[2];
				epoch[0] = stateChanges[i];
				epoch[1] = stateChanges[i + 1] + 1;
				sleepStateChanges.add(epoch);
			}
		}
		return sleepStateChanges;
	}
	
	@Override
	public Object buildServerRequestModel() {
		// Copies every field except editedStartTime and editedEndTime, which stay 0 in the result;
		// the state-change list is the same instance, so changes to it show through both objects.
		TimelimeItemSleepSessionData requestSleepData=new TimelimeItemSleepSessionData();
		requestSleepData.bookmarkTime=this.bookmarkTime;
		requestSleepData.isAutoDetected=this.isAutoDetected;
		requestSleepData.isFirstSleepOfDay=this.isFirstSleepOfDay;
		requestSleepData.normalizedSleepQuality=this.normalizedSleepQuality;
		requestSleepData.realDeepSleepTimeInMinutes=this.realDeepSleepTimeInMinutes;
		requestSleepData.realEndTime=this.realEndTime;
		requestSleepData.realSleepTimeInMinutes=this.realSleepTimeInMinutes;
		requestSleepData.realStartTime=this.realStartTime;
		requestSleepData.sleepStateChanges=this.sleepStateChanges;
		return requestSleepData;
	}
	
	
	public long getBookmarkTime() {
		return bookmarkTime;
	}
	public long getEditedEndTime() {
		return editedEndTime;
	}
	public long getEditedStartTime() {
		return editedStartTime;
	}
	public float getNormalizedSleepQuality() {
		return normalizedSleepQuality;
	}
	public long getRealDeepSleepTimeInMinutes() {
		return realDeepSleepTimeInMinutes;
	}
	public long getRealEndTime() {
		return realEndTime;
	}
	public long getRealSleepTimeInMinutes() {
		return realSleepTimeInMinutes;
	}
	public long getRealStartTime() {
		return realStartTime;
	}

	public List<long[]> getSleepStateChanges() {
		return sleepStateChanges;
	}
	public boolean isAutoDetected() {
		return isAutoDetected;
	}
	public boolean isFirstSleepOfDay() {
		return isFirstSleepOfDay;
	}

	public void setAutoDetected(boolean isAutoDetected) {
		this.isAutoDetected = isAutoDetected;
	}


	public void setBookmarkTime(long bookmarkTime) {
		this.bookmarkTime = bookmarkTime;
	}

	public void setEditedEndTime(long editedEndTime) {
		this.editedEndTime = editedEndTime;
	}

	public void setEditedStartTime(long editedStartTime) {
		this.editedStartTime = editedStartTime;
	}
	public void setFirstSleepOfDay(boolean isFirstSleepOfDay) {
		this.isFirstSleepOfDay = isFirstSleepOfDay;
	}

	public void setNormalizedSleepQuality(float normalizedSleepQuality) {
		this.normalizedSleepQuality = normalizedSleepQuality;
	}

	public void setRealDeepSleepTimeInMinutes(long realDeepSleepTimeInMinutes) {
		this.realDeepSleepTimeInMinutes = realDeepSleepTimeInMinutes;
	}

	public void setRealEndTime(long realEndTime) {
		this.realEndTime = realEndTime;
	}

	public void setRealSleepTimeInMinutes(long realSleepTimeInMinutes) {
		this.realSleepTimeInMinutes = realSleepTimeInMinutes;
	}

	public void setRealStartTime(long realStartTime) {
		this.realStartTime = realStartTime;
	}

	public void setSleepStateChanges(List<long[]> sleepStateChanges) {
		this.sleepStateChanges = sleepStateChanges;
	}
	
}
