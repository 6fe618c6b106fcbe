/*
 * Holds one row of the "monthlyaggregate" table: a date, kept both as a string and as
 * milliseconds, with total points and total sleep seconds for it.
 */
package com.obladex.prometheus.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "monthlyaggregate")
public class MonthlyAggregate {

    /**
     * ORMLite assigns this id on insert, and the class offers no getter or setter for it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String date;

    @DatabaseField
    private long dateMilliseconds;

    @DatabaseField
    private int totalPoints;

    /**
     * Stored as an int count of seconds.
     */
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

    public void setDateMilliseconds(long dateMilliseconds) {
        this.dateMilliseconds = dateMilliseconds;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public void setTotalSleepSeconds(int totalSleepSeconds) {
        this.totalSleepSeconds = totalSleepSeconds;
    }
}
