/*
 * Represents one activity session stored in activity_session and exchanged as JSON, linked to its
 * owning ActivityDay through the activity_day_id foreign column. The list of type changes cannot
 * be a column, so buildJson flattens it into typeChangesJson and buildObj parses it back; the
 * day's buildObj calls the latter for every stored session. Editing start and end times live only
 * in memory and fall back to values derived from startTime and duration when unset. updateFrom
 * overwrites the session's data with a newer copy while leaving its identity and parent day in
 * place.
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

@DatabaseTable(tableName = "activity_session")
public class ActivitySession extends BaseSession {

    /**
     * Used as the column name of the activityDay foreign field, so code that queries sessions by
     * day can refer to the column through this constant.
     */
    public static final String ACTIVITY_DAY_ID_FIELD_NAME = "activity_day_id";

    @Expose
    @SerializedName("calories")
    @DatabaseField
    private double calories;

    @Expose
    @SerializedName("raw_points")
    @DatabaseField
    private int rawPoints;

    @Expose
    @SerializedName("start_time")
    @DatabaseField
    protected long startTime;

    @Expose
    @SerializedName("points")
    @DatabaseField
    private int points;

    @Expose
    @SerializedName("steps")
    @DatabaseField
    private int steps;

    @Expose
    @SerializedName("intensity_level")
    @DatabaseField
    private int intensityLevel;

    @Expose
    @SerializedName("source")
    @DatabaseField
    private int source;

    @Expose
    @SerializedName("duration")
    @DatabaseField
    protected int duration;

    @Expose
    @SerializedName("is_deleted")
    @DatabaseField
    private boolean isDeleted;

    @Expose
    @SerializedName("distance")
    @DatabaseField
    private double distance;

    @Expose
    @SerializedName("sync_start_time")
    @DatabaseField
    private int syncStartTime;

    @Expose
    @SerializedName("activity_type")
    @DatabaseField
    private int activityType;

    @Expose
    @SerializedName("is_best_record")
    @DatabaseField
    private boolean isBestRecord;

    @Expose
    @SerializedName("tracking_method")
    @DatabaseField
    private int trackingMethod;

    @Expose
    @SerializedName("activity_name")
    @DatabaseField
    private String activityName;

    @Expose
    @SerializedName("device_serial")
    @DatabaseField
    private String deviceSerial;

    @Expose
    @SerializedName("is_gap_session")
    @DatabaseField
    private boolean isGapSession;

    /**
     * Each entry is an int array; the list is not a column and reaches the database only through
     * typeChangesJson.
     */
    @Expose
    @SerializedName("type_changes")
    private List<int[]> typeChanges;

    /**
     * Holds typeChanges as JSON text; after buildJson sees a null list it is an empty string
     * rather than null.
     */
    @DatabaseField
    private String typeChangesJson;

    /**
     * foreignAutoRefresh makes ORMLite load the parent day's fields when the session is read,
     * which getTimezoneOffset depends on.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ACTIVITY_DAY_ID_FIELD_NAME)
    private ActivityDay activityDay;

    /**
     * Neither persisted nor exposed; 0 means unset, and the getters then fall back to the stored
     * times.
     */
    private int editingStartTime;

    private int editingEndTime;

    public void ActivitySession() {
    }

    /**
     * Builds a session that carries only a start time; every counted field is set to 0 explicitly,
     * and the timestamp is cast to int before it is stored.
     */
    public static ActivitySession buildEmptyData(long timestamp) {
        ActivitySession session = new ActivitySession();
        session.setStartTime((int) timestamp);
        session.setActivityType(0);
        session.setDuration(0);
        session.setPoints(0);
        session.setRawPoints(0);
        session.setDistance(0);
        session.setCalories(0);
        session.setSteps(0);
        return session;
    }

    public void buildJson(){
        // A null list is stored as an empty string, and buildObj turns that blank back into an
        // empty list, so null does not survive a round trip.
        if (typeChanges != null){
            typeChangesJson = PrometheusUtils.gson.toJson(typeChanges);
        }else{
            typeChangesJson = "";
        }
    }

    public void buildObj(){
        if (StringUtils.isNotBlank(typeChangesJson)) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<int[]> so Gson
            // builds int arrays as elements.
            Type typeChangesType = new TypeToken<ArrayList<int[]>>() {
            }.getType();
            typeChanges = PrometheusUtils.gson.fromJson(typeChangesJson, typeChangesType);
        }else{
            typeChanges = new ArrayList<int[]>();
        }
    }

    public ActivityDay getActivityDay() {
        return activityDay;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getActivityType() {
        return activityType;
    }

    public double getCalories() {
        return calories;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public double getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int getEditingEndTime() {
        // Only a positive stored value counts as set, so 0 or a negative value falls through to
        // the derived end.
        if (editingEndTime > 0) {
            return editingEndTime;
        } else {
            // The derived end is 60 less than startTime plus duration: for startTime 1000 and
            // duration 600 it returns 1540. The long start time is narrowed to int first.
            return (int) startTime + duration - 60;
        }
    }

    @Override
    public int getEditingStartTime() {
        // Same rule as the end time: a non-positive value means unset, and the stored start time
        // is used instead.
        if (editingStartTime > 0) {
            return editingStartTime;
        } else {
            return (int) startTime;
        }
    }

    public int getIntensityLevel() {
        return intensityLevel;
    }

    public int getPoints() {
        return points;
    }

    public int getRawPoints() {
        return rawPoints;
    }

    public int getSource() {
        return source;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getSteps() {
        return steps;
    }

    public int getSyncStartTime() {
        return syncStartTime;
    }

    @Override
    public int getTimezoneOffset() {
        // Needs the parent day to be set or loaded; with activityDay null this call throws a
        // NullPointerException.
        return activityDay.getTimezoneOffset();
    }

    public int getTrackingMethod() {
        return trackingMethod;
    }

    public List<int[]> getTypeChanges() {
        return typeChanges;
    }

    public String getTypeChangesJson() {
        return typeChangesJson;
    }

    public boolean isBestRecord() {
        return isBestRecord;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isGapSession() {
        return isGapSession;
    }

    public void setActivityDay(ActivityDay activityDay) {
        this.activityDay = activityDay;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setBestRecord(boolean isBestRecord) {
        this.isBestRecord = isBestRecord;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void setEditingEndTime(int endTime) {
        this.editingEndTime = endTime;
    }

    @Override
    public void setEditingStartTime(int startTime) {
        this.editingStartTime = startTime;
    }

    public void setGapSession(boolean isGapSession) {
        this.isGapSession = isGapSession;
    }

    public void setIntensityLevel(int intensityLevel) {
        this.intensityLevel = intensityLevel;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setRawPoints(int rawPoints) {
        this.rawPoints = rawPoints;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setSyncStartTime(int syncStartTime) {
        this.syncStartTime = syncStartTime;
    }

    public void setTrackingMethod(int trackingMethod) {
        this.trackingMethod = trackingMethod;
    }

    public void setTypeChanges(List<int[]> typeChanges) {
        this.typeChanges = typeChanges;
    }

    public void setTypeChangesJson(String typeChangesJson) {
        this.typeChangesJson = typeChangesJson;
    }

    /**
     * Copies every data field except id, serverId, localId, activityDay and the editing times, so
     * the row keeps its identity and parent. typeChanges is copied by reference, so both sessions
     * then share one list, and typeChangesJson is taken as is rather than rebuilt from that list.
     */
    public void updateFrom(ActivitySession latestSession) {
        this.startTime = latestSession.startTime;
        this.duration = latestSession.duration;
        this.activityType = latestSession.activityType;
        this.intensityLevel = latestSession.intensityLevel;
        this.points = latestSession.points;
        this.typeChanges = latestSession.typeChanges;
        this.typeChangesJson = latestSession.typeChangesJson;
        this.rawPoints = latestSession.rawPoints;
        this.steps = latestSession.steps;
        this.calories = latestSession.calories;
        this.source = latestSession.source;
        this.isDeleted = latestSession.isDeleted;
        this.distance = latestSession.distance;
        this.syncStartTime = latestSession.syncStartTime;
        this.isBestRecord = latestSession.isBestRecord;
        this.trackingMethod = latestSession.trackingMethod;
        this.activityName = latestSession.activityName;
        this.deviceSerial = latestSession.deviceSerial;
        this.isGapSession = latestSession.isGapSession;
    }
}
