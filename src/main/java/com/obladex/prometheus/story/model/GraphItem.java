package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One bucket of a day's activity graph: its start in seconds and the points in it.
 */
public class GraphItem implements Serializable {

    private static final long serialVersionUID = -4513290378625946231L;

    @Expose @SerializedName("timestamp")
    private int timestamp;

    @Expose @SerializedName("value")
    private double value;

    public int getTimestamp() {
        return timestamp;
    }

    public double getValue() {
        return value;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
