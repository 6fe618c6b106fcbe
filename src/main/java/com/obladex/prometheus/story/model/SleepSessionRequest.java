/*
 * Keeps a day's sleep sessions for one device as a row of sleep_session_request. The session list
 * is not a database column, so buildJson must run before saving to copy it into sessionsJson, and
 * buildObj must run after loading to rebuild the list. Gson reads and writes the list directly
 * under the key sleep_sessions.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "sleep_session_request")
public class SleepSessionRequest extends Requestable {
    @Expose
    @SerializedName("date")
    @DatabaseField
    public String date;
    @Expose
    @SerializedName("device_serial")
    @DatabaseField
    public String deviceSerial;
    @Expose
    @SerializedName("sleep_sessions")
    public List<SleepSession> sessions;
    @DatabaseField
    public String sessionsJson;
    public int syncStartTime;
    public DayRange dayRange;
    @DatabaseField
    public long timestamp;

    public void buildJson() {
        if (this.sessions != null) {
            this.sessionsJson = PrometheusUtils.gson.toJson(sessions);
        } else {
            // A null list becomes an empty string, so buildObj later yields an empty list rather
            // than null.
            this.sessionsJson = "";
        }
    }

    public void buildObj() {
        if (StringUtils.isNotBlank(this.sessionsJson)) {
            // The TypeToken keeps the ArrayList<SleepSession> element type, which erasure would
            // otherwise lose and which Gson needs to build SleepSession objects.
            Type typeToken = new TypeToken<ArrayList<SleepSession>>() {
            }.getType();
            this.sessions = PrometheusUtils.gson.fromJson(sessionsJson, typeToken);
        } else {
            this.sessions = new ArrayList<SleepSession>();
        }
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public List<SleepSession> getSleepSessions() {
        return this.sessions;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setSleepSessions(List<SleepSession> sessions) {
        this.sessions = sessions;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
