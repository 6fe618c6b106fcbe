/*
 * Holds a timezone change as a row in the timezone_change table; it has no Gson annotations, so it
 * is a database-only record. It extends the Requestable type from the story.model package.
 * Instances are either loaded by ORMLite through the no-argument constructor or built from a
 * TimelineSession, then filled in with setters.
 */
package com.obladex.prometheus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "timezone_change")
public class TimezoneChange extends com.obladex.prometheus.story.model.Requestable {
    @DatabaseField
    private String sid;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private int timezoneOffset;
    @DatabaseField
    private int beforeTimezoneOffset;
    @DatabaseField
    private int afterTimezoneOffset;
    @DatabaseField
    private String date;

    public TimezoneChange() {
    }

    /**
     * Copies the two offsets, the server id and the timestamp from the session. timezoneOffset and
     * date are not set here and stay 0 and null until their setters are called.
     */
    public TimezoneChange(TimelineSession timelineSession) {
        afterTimezoneOffset = timelineSession.getAfterTimezoneOffset();
        beforeTimezoneOffset = timelineSession.getBeforeTimezoneOffset();
        sid = timelineSession.getServerId();
        timestamp = timelineSession.getTimestamp();
    }

    public int getAfterTimezoneOffset() {
        return afterTimezoneOffset;
    }

    public int getBeforeTimezoneOffset() {
        return beforeTimezoneOffset;
    }

    public String getDate() {
        return date;
    }

    public String getSid() {
        return sid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setAfterTimezoneOffset(int afterTimezoneOffset) {
        this.afterTimezoneOffset = afterTimezoneOffset;
    }

    public void setBeforeTimezoneOffset(int beforeTimezoneOffset) {
        this.beforeTimezoneOffset = beforeTimezoneOffset;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Takes an int although the field is a long, so values outside the int range can only come
     * from the TimelineSession constructor or from the database.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}
