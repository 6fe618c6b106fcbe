/*
 * Stores an event record as a row of the notable_event table: a type code, a date string, a sid, a
 * timezone offset and three integer counts (exceeded amount, streak number and point), plus the
 * ids inherited from Requestable. The fields carry only ORMLite annotations, so Gson has no
 * snake_case names for them, and the accessors copy values without checks.
 */
package com.obladex.prometheus.story.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notable_event")
public class NotableEvent extends Requestable {
    @DatabaseField
    private int exceededAmount;
    /**
     * eventType is a plain int; nothing here limits it to a set of codes, and the other counts are
     * not tied to it.
     */
    @DatabaseField
    private int eventType;
    @DatabaseField
    private String date;
    @DatabaseField
    private int streakNumber;
    @DatabaseField
    private String sid;
    @DatabaseField
    private int point;
    @DatabaseField
    private int timezoneOffset;

    public NotableEvent() {
    }

    public String getDate() {
        return date;
    }

    public int getEventType() {
        return eventType;
    }

    public int getExceededAmount() {
        return exceededAmount;
    }

    public int getPoint() {
        return point;
    }

    public String getSid() {
        return sid;
    }

    public int getStreakNumber() {
        return streakNumber;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setExceededAmount(int exceededAmount) {
        this.exceededAmount = exceededAmount;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStreakNumber(int streakNumber) {
        this.streakNumber = streakNumber;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

}
