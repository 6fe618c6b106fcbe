/*
 * Holds one graph point, an average value at a timestamp. It is stored in the "graphitem" table
 * and read from and written to JSON under the same names.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "graphitem")
public class GraphItem extends Requestable implements Serializable {

	private static final long serialVersionUID = 98002559765386595L;

	@DatabaseField
    @Expose
    @SerializedName("averageValue")
    private double averageValue;

    @DatabaseField
    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    public double getAverageValue() {
        return averageValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAverageValue(double averageValue) {
        this.averageValue = averageValue;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
