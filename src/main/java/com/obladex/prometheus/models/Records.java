/*
 * Gson-mapped pair of an int point and a long timestamp, with plain getters and setters and no
 * checks on either value.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Records {
    
    /**
     * Both fields are primitives, so a JSON object missing a key leaves 0 rather than null.
     */
    @SerializedName("point")
    @Expose
    private int point;
    @SerializedName("timestamp")
    @Expose
    private long timestamp;

    /**
     * 
     * @return
     *     The point
     */
    public int getPoint() {
        return point;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param point
     *     The point
     */
    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * 
     * @param timestamp
     *     The timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
  
}
