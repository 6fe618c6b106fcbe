/*
 * Holds one sleep session as a row in the sleep_session table through ORMLite, with Gson
 * annotations giving each exposed field a JSON key. The list of sleep state changes has no column
 * of its own: buildJson turns it into a JSON string column before storage, and buildObj rebuilds
 * the list after loading. Several duration getters compute a value when the stored one is zero or
 * less. The edited start and end times take over from the real ones when positive, and the
 * timezone offset is read from the linked SleepDay.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "sleep_session")
public class SleepSession extends BaseSession {
    /**
     * Column that holds the foreign key to the owning SleepDay row; the same constant names the
     * column on the sleepDay field below.
     */
    public static final String SLEEP_DAY_ID_FIELD_NAME = "sleep_day_id";

    @Expose
    @SerializedName("device_serial")
    @DatabaseField
    private String deviceSerial;

    @Expose
    @SerializedName("timestamp")
    @DatabaseField
    private int timestamp;

    @Expose
    @SerializedName("real_start_time")
    @DatabaseField
    private int realStartTime;

    @Expose
    @SerializedName("real_end_time")
    @DatabaseField
    private int realEndTime;

    @Expose
    @SerializedName("sync_start_time")
    @DatabaseField
    private int syncStartTime;

    @Expose
    @SerializedName("is_auto_detected")
    @DatabaseField
    private boolean isAutoDetected;

    @Expose
    @SerializedName("bookmark_time")
    @DatabaseField
    private int bookmarkTime;

    @Expose
    @SerializedName("real_alarm_time")
    @DatabaseField
    private int realAlarmTime;

    @Expose
    @SerializedName("edited_start_time")
    @DatabaseField
    private int editedStartTime;

    @Expose
    @SerializedName("edited_end_time")
    @DatabaseField
    private int editedEndTime;

    @Expose
    @SerializedName("alarm_time")
    @DatabaseField
    private int alarmTime;

    /**
     * Foreign link to the owning day; foreignAutoRefresh makes ORMLite load the full SleepDay when
     * this row is read, which getTimezoneOffset relies on.
     */
    @DatabaseField(columnName = SLEEP_DAY_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private SleepDay sleepDay;

    @Expose
    @SerializedName("sleep_secs")
    @DatabaseField
    private int sleepSecs;

    @Expose
    @SerializedName("deep_sleep_secs")
    @DatabaseField
    private int deepSleepSecs;

    @Expose
    @SerializedName("sleep_duration")
    @DatabaseField
    private int sleepDuration;

    @Expose
    @SerializedName("light_sleep_duration")
    @DatabaseField
    private int lightSleepDuration;

    @Expose
    @SerializedName("awake_duration")
    @DatabaseField
    private int awakeDuration;

    @Expose
    @SerializedName("sleep_states")
    private List<long[]> sleepStateChanges;

    @DatabaseField
    private String sleepStateChangesJson;

    @Expose
    @SerializedName("source")
    @DatabaseField
    private int source;

    @Expose
    @SerializedName("normalized_sleep_quality")
    @DatabaseField
    private int normalizedSleepQuality;

    @Expose
    @SerializedName("is_deleted")
    @DatabaseField
    private boolean isDeleted;

    /**
     * Call before saving, since nothing else fills the JSON column. A null list is stored as "",
     * which buildObj later reads back as an empty list, so null does not survive the round trip.
     */
    public void buildJson() {
        if (sleepStateChanges != null) {
            sleepStateChangesJson = PrometheusUtils.gson.toJson(sleepStateChanges);
        } else {
            sleepStateChangesJson = "";
        }
    }

    /**
     * Call after loading from the database. Null, empty or whitespace-only JSON gives a new empty
     * list; otherwise Gson parses the string through a TypeToken, since a plain List class would
     * lose the long[] element type.
     */
    public void buildObj() {
        if (StringUtils.isNotBlank(sleepStateChangesJson)) {
            Type type = new TypeToken<ArrayList<long[]>>() {}.getType();
            sleepStateChanges = PrometheusUtils.gson.fromJson(sleepStateChangesJson, type);
        } else {
            sleepStateChanges = new ArrayList<long[]>();
        }
    }

    /**
     * Needs sleepDay to be set; if it is null this throws NullPointerException.
     */
    @Override
	public int getTimezoneOffset() {
		return sleepDay.getTimezoneOffset();
	}

    public int getAlarmTime() {
        return alarmTime;
    }

    /**
     * A positive stored value wins; otherwise the value is computed from the real times. For
     * example, start 1000, end 30000 and sleepSecs 25000 give 60 + 29000 - 25000 = 4060.
     */
    public int getAwakeDuration() {
        if (awakeDuration > 0)
            return awakeDuration;
        else
            return 60 + (realEndTime - realStartTime) - sleepSecs;
    }

    public int getBookmarkTime() {
        return bookmarkTime;
    }

    /**
     * Always derived, never read from the deepSleepSecs field directly. With sleepDuration and
     * lightSleepDuration both 0 the result works out to deepSleepSecs: sleepSecs - (sleepSecs -
     * deepSleepSecs). With sleepDuration 28800, sleepSecs 27000 and deepSleepSecs 9000 it gives
     * 28800 - 18000 = 10800.
     */
    public int getDeepSleepSecs() {
        return getSleepDuration() - getLightSleepDuration();
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getEditedEndTime() {
        return editedEndTime;
    }

    public int getEditedStartTime() {
        return editedStartTime;
    }

    /**
     * When the stored value is 0 or less, the value is derived as sleepSecs minus deepSleepSecs;
     * for example, 27000 - 9000 gives 18000.
     */
    public int getLightSleepDuration() {
        if (lightSleepDuration > 0)
            return lightSleepDuration;
        else
            return sleepSecs - deepSleepSecs;
    }

    public int getNormalizedSleepQuality() {
        return normalizedSleepQuality;
    }

    public int getRealAlarmTime() {
        return realAlarmTime;
    }

    public int getRealEndTime() {
        return realEndTime;
    }

    public int getRealStartTime() {
        return realStartTime;
    }

    public SleepDay getSleepDay() {
        return sleepDay;
    }

    /**
     * A stored value of 0 or less falls back to sleepSecs.
     */
    public int getSleepDuration() {
        if (sleepDuration > 0)
            return sleepDuration;
        else
            return sleepSecs;
    }

    public int getSleepSecs() {
        return sleepSecs;
    }

    public List<long[]> getSleepStateChanges() {
        return sleepStateChanges;
    }

    public String getSleepStateChangesJson() {
        return sleepStateChangesJson;
    }

    public int getSource() {
        return source;
    }

    public int getSyncStartTime() {
        return syncStartTime;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public boolean isAutoDetected() {
        return isAutoDetected;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setAutoDetected(boolean isAutoDetected) {
        this.isAutoDetected = isAutoDetected;
    }

    public void setAwakeDuration(int awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public void setBookmarkTime(int bookmarkTime) {
        this.bookmarkTime = bookmarkTime;
    }

    public void setDeepSleepSecs(int deepSleepSecs) {
        this.deepSleepSecs = deepSleepSecs;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setEditedEndTime(int editedEndTime) {
        this.editedEndTime = editedEndTime;
    }

    public void setEditedStartTime(int editedStartTime) {
        this.editedStartTime = editedStartTime;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public void setNormalizedSleepQuality(int normalizedSleepQuality) {
        this.normalizedSleepQuality = normalizedSleepQuality;
    }

    public void setRealAlarmTime(int realAlarmTime) {
        this.realAlarmTime = realAlarmTime;
    }

    public void setRealEndTime(int realEndTime) {
        this.realEndTime = realEndTime;
    }

    public void setRealStartTime(int realStartTime) {
        this.realStartTime = realStartTime;
    }

    public void setSleepDay(SleepDay sleepDay) {
        this.sleepDay = sleepDay;
    }

    public void setSleepDuration(int sleepDuration) {
        this.sleepDuration = sleepDuration;
    }

    public void setSleepSecs(int sleepSecs) {
        this.sleepSecs = sleepSecs;
    }

    public void setSleepStateChanges(List<long[]> sleepStateChanges) {
        this.sleepStateChanges = sleepStateChanges;
    }

    public void setSleepStateChangesJson(String sleepStateChangesJson) {
        this.sleepStateChangesJson = sleepStateChangesJson;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setSyncStartTime(int syncStartTime) {
        this.syncStartTime = syncStartTime;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

	/**
	 * A positive edited time overrides the real one; the default 0 means "not edited", so with
	 * editedStartTime 0 and realStartTime 1000 this returns 1000.
	 */
	@Override
	public int getEditingStartTime() {
		if (editedStartTime > 0) {
			return editedStartTime;
		}
		return realStartTime;
	}

	/**
	 * Writes only the edited field; passing 0 or a negative value makes getEditingStartTime fall
	 * back to realStartTime again.
	 */
	@Override
	public void setEditingStartTime(int startTime) {
		editedStartTime = startTime;
	}

	/**
	 * Same rule as the start time: a positive editedEndTime wins, otherwise realEndTime is
	 * returned.
	 */
	@Override
	public int getEditingEndTime() {
		if (editedEndTime > 0) {
			return editedEndTime;
		}
		return realEndTime;
	}

	@Override
	public void setEditingEndTime(int endTime) {
		editedEndTime = endTime;
	}
}
