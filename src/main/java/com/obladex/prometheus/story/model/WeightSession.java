/*
 * Carries a single weight reading with an id, an int source code and an int timestamp, which Gson
 * reads and writes under the keys weight, id, source and timestamp. It has no ORMLite annotations
 * and does not extend Requestable, so it has no table mapping of its own.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeightSession implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization compatible when the class changes.
     */
    private static final long serialVersionUID = -9011685478374723438L;
    @Expose
    @SerializedName("weight")
    private double weight;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("source")
    private int source;
    @Expose
    @SerializedName("timestamp")
    private int timestamp;

    public WeightSession() {
    }

    public String getId() {
        return id;
    }

    public int getSource() {
        return source;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public double getWeight() {
        return weight;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

}
