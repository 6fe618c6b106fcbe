/*
 * Persists one recorded activity interval as an ORMLite row in the activity table. A row is built
 * either empty or from a device result, copying its points, step count, start and end timestamps
 * and variance. Duration, step rate and the score in
 * updateIntensityLevelAndPointWithHeightInInches are all derived from startTime, endTime and
 * bipedalCount, so those must be set before the derived methods are called.
 */
package com.obladex.prometheus.models;

import android.annotation.SuppressLint;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="activity")
public class Activity extends Requestable implements Serializable{
    
    private static final long serialVersionUID = 5301844933296957975L;

    public static final int ACTIVITY_STATUS_UNUSED = 0;
    public static final int ACTIVITY_STATUS_USED = 1;
    public static final int ACTIVITY_STATUS_UPLOADED = 1;
    
    @DatabaseField
    private long startTime;
    
    @DatabaseField
    private long endTime;
    
    @DatabaseField
    private long timeZoneOffsetInSeconds;
    
    @DatabaseField
    private int status;

    @DatabaseField
    private int uploadStatus;
    
    @DatabaseField
    private int activityType;
    
    @DatabaseField
    private float bipedalCount;
    
    @DatabaseField
    private float point;

    @DatabaseField
    private float rawPoint;

    @DatabaseField
    private int intensityLevel;
    
    @DatabaseField
    private int sleepState;

    @DatabaseField
    private int sleepVariance;

    @DatabaseField
    private String requestChangedValues;


    public Activity() {
    }
    
    /**
     * Copies mPoints into both point and rawPoint, so the two start out equal. Fields the device
     * result does not supply, such as activityType, status, uploadStatus and the time zone offset,
     * keep their Java defaults of zero or null until set.
     */
    public Activity(com.obladex.ble.shine.result.Activity shineActivity) {
        this.setPoint(shineActivity.mPoints);
        this.setRawPoint(shineActivity.mPoints);
        this.setBipedalCount(shineActivity.mBipedalCount);
        this.setStartTime(shineActivity.mStartTimestamp);
        this.setEndTime(shineActivity.mEndTimestamp);
        this.setSleepVariance(shineActivity.mVariance);
    }

    public int getActivityType() {
        return this.activityType;
    }

    public float getBipedalCount() {
        return this.bipedalCount;
    }

    /**
     * The long second count is divided by 60f, so it is converted to float first: 600 seconds
     * gives 10.0 and 90 seconds gives 1.5.
     */
    public double getDurationInMinutes() {
        return this.getDurationInSeconds() / 60f;
    }

    /**
     * Plain difference of endTime minus startTime. It is zero when both are equal, which the
     * scoring method treats as a special case, and negative if the end is earlier than the start.
     */
    public long getDurationInSeconds(){
        return this.getEndTime()-this.getStartTime();
    }
    
    public long getEndTime() {
        return this.endTime;
    }

    public int getIntensityLevel() {
        return this.intensityLevel;
    }

    public float getPoint() {
        return this.point;
    }

    public float getRawPoint() {
        return rawPoint;
    }

    public String getRequestChangedValues()
    {
        return this.requestChangedValues;
    }

    public int getSleepState() {
        return sleepState;
    }

    public int getSleepVariance() {
        return sleepVariance;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTimeZoneOffsetInSeconds() {
        return this.timeZoneOffsetInSeconds;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setBipedalCount(float bipedalCount) {
        this.bipedalCount = bipedalCount;
    }

    public void setEndTime(long pEndTime) {
        this.endTime = pEndTime;
    }

    public void setIntensityLevel(int intensityLevel) {
        this.intensityLevel = intensityLevel;
    }

    public void setPoint(float pPoint) {
        this.point = pPoint;
    }

    public void setRawPoint(float rawPoint) {
        this.rawPoint = rawPoint;
    }

    public void setRequestChangedValues(String requestChangedValues) {
        this.requestChangedValues = requestChangedValues;
    }

    public void setSleepState(int sleepState) {
        this.sleepState = sleepState;
    }

    public void setSleepVariance(int sleepVariance) {
        this.sleepVariance = sleepVariance;
    }

    public void setStartTime(long pStartTime) {
        this.startTime = pStartTime;
    }

    public void setStatus(int pStatus) {
        this.status = pStatus;
    }

    public void setTimeZoneOffsetInSeconds(long pTimeZoneOffsetInSeconds) {
        this.timeZoneOffsetInSeconds = pTimeZoneOffsetInSeconds;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * Steps divided by duration in minutes: 1000 steps over 600 seconds gives 100 per minute. A
     * zero duration makes the divisor 0.0, which in floating point yields infinity or NaN rather
     * than an exception.
     */
    public double stepRatePerMinute(){
        return this.getBipedalCount()/this.getDurationInMinutes();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%d,%s,%s,%s,%s,%d,%s,%s,%s,%d,%d",
                activityType, bipedalCount, startTime, endTime, timeZoneOffsetInSeconds, intensityLevel, point,
                rawPoint, requestChangedValues, 
                sleepState, sleepVariance);
    }
    
    /**
     * With zero duration, intensityLevel becomes 1 and point 0, while rawPoint is left as it was.
     * Otherwise point and rawPoint both receive the same score, and intensityLevel is not changed.
     */
    public void updateIntensityLevelAndPointWithHeightInInches(float heightInInches){
        if (this.getDurationInSeconds() == 0){
            this.setIntensityLevel(1);
            this.setPoint(0.0f);
        }else {
            float minHeight = 115f;
            // h is the step rate per minute, computed the same way as stepRatePerMinute.
            float h = (float) (this.getBipedalCount()/this.getDurationInMinutes());
            // The multiplier is 0.25 up to a rate of 115 and grows by 0.01 for each unit above it,
            // plus a 0.0001 offset. A rate of 100 gives 100*0.25+0.0001 = 25.0001; a rate of 135
            // gives 135*(0.25+0.20)+0.0001 = 60.7501.
            float point = h * (0.25f + 0.01f * (Math.max(minHeight, h) - minHeight)) + 0.0001f;
            this.setPoint(point);
            this.setRawPoint(point);
        }
    }

}
