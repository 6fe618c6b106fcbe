/*
 * Persists a record as a row of the milestone table: a date string, an integer type code, a sid
 * and a timezone offset, on top of the server id, local id and generated key inherited from
 * Requestable. The fields carry only ORMLite annotations, so Gson has no snake_case names for
 * them, and the accessors copy values without checks.
 */
package com.obladex.prometheus.story.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "milestone")
public class Milestone extends Requestable {
    @DatabaseField
    private String date;
    @DatabaseField
    private int milestoneType;
    @DatabaseField
    private String sid;
    @DatabaseField
    private int timezoneOffset;

    public Milestone() {
    }

    public String getDate() {
        return date;
    }

    public int getMilestoneType() {
        return milestoneType;
    }

    public String getSid() {
        return sid;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMilestoneType(int milestoneType) {
        this.milestoneType = milestoneType;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

}
