/*
 * Java-serializable, Gson-mapped record of an activity type, a duration and a timestamp, read and
 * written through plain getters and setters.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SessionChange implements Serializable {    
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1571162926726107020L;

    @SerializedName("activityType")
    @Expose
    private int activityType;
    @SerializedName("duration")
    @Expose
    private double duration;
    @SerializedName("timestamp")
    @Expose
    private long timestamp;

    public int getActivityType() {
        return activityType;
    }

    public double getDuration() {
        return duration;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }
    
    public void setDuration(double duration) {
        this.duration = duration;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
