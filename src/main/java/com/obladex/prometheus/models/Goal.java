/*
 * Models one goal period, stored as a row of the "goal" table and exchanged with the server as
 * JSON through Gson. The progress data, the triple-tap change list and the update-fields map exist
 * twice: as objects used in memory and as JSON string columns that the database stores.
 * buildJsonFields writes the objects into those columns, and buildObjectFields parses the columns
 * back into objects, so the two forms only agree after one of them runs. buildServerRequestModel
 * copies the sendable values into a fresh Goal, and equality and hashing depend on startTime
 * alone.
 */
package com.obladex.prometheus.models;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "goal")
public class Goal extends Requestable implements IServerRequestModel, Serializable {

	private static final long serialVersionUID = -394743153984513484L;

	/**
	 * Resolves to AUTO_SLEEP_STATUS_ON, the value 1.
	 */
	public static final int DEFAULT_AUTOSLEEP_VALUE = AutoSleepStatus.AUTO_SLEEP_STATUS_ON;

    /**
     * Integer codes held in autosleepState: 0 for off, 1 for on.
     */
    public interface AutoSleepStatus {
        public static final int AUTO_SLEEP_STATUS_OFF = 0;
        public static final int AUTO_SLEEP_STATUS_ON = 1;
    }

	@DatabaseField
	@Expose
	@SerializedName("endTime")
	private long endTime;

	@DatabaseField
	@Expose
	@SerializedName("goalValue")
	private float goalValue;

	@DatabaseField
	@Expose
	@SerializedName("startTime")
	private long startTime;

	@DatabaseField
	@Expose
	@SerializedName("timeZoneOffsetInSeconds")
	private int timeZoneOffsetInSeconds;
	
	/**
	 * Gson reads and writes this list, but it has no database column of its own; it is stored
	 * through tripleTapTypeChangesJson.
	 */
	@Expose
    @SerializedName("tripleTapTypeChanges")
    private List<TripleTapTypeChanges> tripleTapTypeChanges;

    /**
     * Like the triple-tap list, this object is stored only through progressDataJson.
     */
    @Expose
    @SerializedName("progressData")
    private ProgressData progressData;

    @DatabaseField
    private String tripleTapTypeChangesJson;
	
	@DatabaseField
	private String progressDataJson;

	/**
	 * Nullable, so a row without a value loads as null; isNeedUpdate reads null as false.
	 */
	@DatabaseField
	private Boolean needUpdate;
	
	@Expose
    @SerializedName("autosleepState")
	@DatabaseField
	private int autosleepState;

	public Goal() {
    }

    @DatabaseField
    private String updateFieldsJson;

    /**
     * Neither exposed to Gson nor stored directly; it lives in updateFieldsJson.
     */
    private Map<String, Object> updateFields;

    /**
     * Sorts triple-tap changes by ascending timestamp, using the sign of the timestamp difference
     * cast to int.
     */
    public static Comparator<TripleTapTypeChanges> tripleTapTypeChangesComparator = new Comparator<TripleTapTypeChanges>() {

        @Override
        public int compare(TripleTapTypeChanges lhs, TripleTapTypeChanges rhs) {
            return (int) (lhs.getTimestamp() - rhs.getTimestamp());
        }

    };

    /**
     * Creates the list on first use, even when triple is null; a null triple is ignored, and any
     * added entry causes the whole list to be serialised again so the column matches.
     */
    public void addTripleTapTypeChange(TripleTapTypeChanges triple) {
        if (tripleTapTypeChanges == null) {
            tripleTapTypeChanges = new ArrayList<TripleTapTypeChanges>();
        }
        if (triple != null) {
            tripleTapTypeChanges.add(triple);
            setTripleTapTypeChangesJson(PrometheusUtils.gson.toJson(tripleTapTypeChanges));
        }
    }
	
	/**
	 * After this runs, progressData is never null. A null list or map is stored as an empty
	 * string, which buildObjectFields later reads as absent.
	 */
	public void buildJsonFields() {
        if (progressData == null) progressData = new ProgressData();
		setProgressDataJson(null == progressData ? "" : PrometheusUtils.gson.toJson(progressData));
        setTripleTapTypeChangesJson(null == tripleTapTypeChanges ? "" : PrometheusUtils.gson.toJson(tripleTapTypeChanges));
        setUpdateFieldsJson(null == updateFields ? "" : PrometheusUtils.gson.toJson(updateFields));
	}
	
	/**
	 * A blank progress column yields a new empty ProgressData, but a blank list or map column
	 * yields null. A parsed list is sorted by timestamp, so readers see the changes in time order.
	 */
	public void buildObjectFields() {
		if (StringUtils.isNotBlank(progressDataJson))
			progressData = PrometheusUtils.gson.fromJson(progressDataJson,
					ProgressData.class);
		else progressData = new ProgressData();

		if(StringUtils.isNotBlank(tripleTapTypeChangesJson)){
		    // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		    // TripleTapTypeChanges objects instead of maps.
		    Type tripleTapListType = new TypeToken<ArrayList<TripleTapTypeChanges>>(){}.getType();
            tripleTapTypeChanges = PrometheusUtils.gson.fromJson(tripleTapTypeChangesJson, tripleTapListType);

            if (tripleTapTypeChanges != null) {
                Collections.sort(tripleTapTypeChanges, tripleTapTypeChangesComparator);
            }
        } else tripleTapTypeChanges = null;

        if (StringUtils.isNotBlank(updateFieldsJson)) {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            updateFields = PrometheusUtils.gson.fromJson(updateFieldsJson, type);
        } else updateFields = null;
	}
	
	/**
	 * Copies only the fields that are sent. progressData, serverId, updateFields, needUpdate and
	 * the JSON columns stay unset, and the triple-tap list is shared with this goal, not copied.
	 */
	@Override
	public Object buildServerRequestModel() {
        Goal sendingGoal = new Goal();
        sendingGoal.endTime = endTime;
        sendingGoal.goalValue = goalValue;
        sendingGoal.startTime = startTime;
        sendingGoal.timeZoneOffsetInSeconds = timeZoneOffsetInSeconds;
        sendingGoal.tripleTapTypeChanges = tripleTapTypeChanges;
        sendingGoal.localId = localId;
        sendingGoal.updatedAt = updatedAt;
        sendingGoal.autosleepState = autosleepState;
        return sendingGoal;
	}

    /**
     * Two goals are equal when their start times match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof Goal) {
            Goal another = (Goal) o;
            return this.getStartTime() == another.getStartTime();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit start time into an int, which keeps it consistent with equals. For
        // example, startTime 0x100000002 gives 1 ^ 2 = 3.
        return (int) (startTime ^ (startTime >>> 32));
    }

    /**
     * Unlike setProgressData, this always overwrites the column, but it does nothing when
     * progressData is null.
     */
    public void forceToRefreshProgressJson() {
        if (null != progressData)
            setProgressDataJson(PrometheusUtils.gson.toJson(progressData));
    }

    public int getAutoSleepState() {
        return autosleepState;
    }

    /**
     * Returns null when there is no progress data or it has no calorie value.
     */
    public BigDecimal getCalories() {
        if (progressData != null && progressData.getCalorie() != null) {
            return progressData.getCalorie();
        } else {
            return null;
        }
    }

    /**
     * Passes the span endTime - startTime to convertSecondToHour, so both times are treated as
     * seconds.
     */
    public double getDurationInHours() {
        return UnitConverter.convertSecondToHour(endTime - startTime);
    }

    public long getEndTime() {
        return endTime;
    }

    public float getGoalValue() {
		return goalValue;
	}

	/**
	 * Returns 0 when there is no progress data.
	 */
	public int getPoints() {
        if (null == progressData) return 0;
		return progressData.getPoints();
	}

	public ProgressData getProgressData() {
		return progressData;
    }

	public String getProgressDataJson() {
		return progressDataJson;
	}

	public long getStartTime() {
		return startTime;
    }

	/**
	 * Returns 0 when there is no progress data.
	 */
	public int getSteps() {
        if (null == progressData) return 0;
		return progressData.getSteps();
	}

	public int getTimeZoneOffsetInSeconds() {
		return timeZoneOffsetInSeconds;
	}

	public List<TripleTapTypeChanges> getTripleTapTypeChanges() {
		return tripleTapTypeChanges;
    }

    public String getTripleTapTypeChangesJson() {
        return tripleTapTypeChangesJson;
    }

    public Map<String, Object> getUpdateFields() {
        return updateFields;
    }

    public String getUpdateFieldsJson() {
        return updateFieldsJson;
    }

    public boolean isNeedUpdate() {
		if (null == needUpdate || !needUpdate) {
			return false;
		}
		return true;
	}
    public void setAutoSleepState(int autosleepState) {
        this.autosleepState = autosleepState;
    }

	/**
	 * Creates ProgressData on demand. progressDataJson is left unchanged until buildJsonFields or
	 * forceToRefreshProgressJson runs.
	 */
	public void setCalorie(BigDecimal calorie) {
        if (null == progressData) progressData = new ProgressData();
		progressData.setCalorie(calorie);
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Same lazy creation as setCalorie, and it likewise leaves the JSON column untouched.
	 */
	public void setFullBmrCalorie(BigDecimal fullBmrCalorie) {
        if (null == progressData) progressData = new ProgressData();
		progressData.setFullBmrCalorie(fullBmrCalorie);
	}

    public void setGoalValue(float goalValue) {
		this.goalValue = goalValue;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
    }

    /**
     * Writes the JSON column only when it is empty, so an existing column value is kept.
     */
    public void setProgressData(ProgressData progressData) {
        this.progressData = progressData;
        if (StringUtils.isEmpty(progressDataJson) && this.progressData != null) {
            setProgressDataJson(PrometheusUtils.gson.toJson(progressData));
        }
    }

	/**
	 * Besides storing the string, this fills in progressData from it when none is held in memory.
	 * If no list is held, it also parses and sorts the triple-tap list from that list's own
	 * column.
	 */
	public void setProgressDataJson(String progressDataJson) {
        this.progressDataJson = progressDataJson;
        if (progressData == null && StringUtils.isNotBlank(this.progressDataJson)) {
            progressData = PrometheusUtils.gson.fromJson(progressDataJson, ProgressData.class);
        }
        if (tripleTapTypeChanges == null && StringUtils.isNotBlank(tripleTapTypeChangesJson)) {
            Type tripleTapListType = new TypeToken<ArrayList<TripleTapTypeChanges>>() {
            }.getType();
            tripleTapTypeChanges = PrometheusUtils.gson.fromJson(tripleTapTypeChangesJson, tripleTapListType);

            if (tripleTapTypeChanges != null) {
                Collections.sort(tripleTapTypeChanges, tripleTapTypeChangesComparator);
            }
        }
    }

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void setTimeZoneOffsetInSeconds(int timeZoneOffsetInSeconds) {
		this.timeZoneOffsetInSeconds = timeZoneOffsetInSeconds;
	}

	/**
	 * Serialises with a new Gson instance, not the shared PrometheusUtils.gson.
	 */
	public void setTripleTapTypeChanges(List<TripleTapTypeChanges> tripleTapTypeChanges) {
		this.tripleTapTypeChanges = tripleTapTypeChanges;
        setTripleTapTypeChangesJson(new Gson().toJson(tripleTapTypeChanges));
    }

    public void setTripleTapTypeChangesJson(String tripleTapTypeChangesJson) {
        this.tripleTapTypeChangesJson = tripleTapTypeChangesJson;
    }

    /**
     * Leaves updateFieldsJson as it is; buildJsonFields brings the column in line.
     */
    public void setUpdateFields(Map<String, Object> updateFields) {
        this.updateFields = updateFields;
    }

    public void setUpdateFieldsJson(String updateFieldsJson) {
        this.updateFieldsJson = updateFieldsJson;
    }


    /**
     * Takes progress data, the triple-tap list and the update map by reference, so both goals
     * share them afterwards. The JSON columns and needUpdate are not copied.
     */
    public void updateGoalValuesFromGoal(Goal goal) {
		this.endTime = goal.getEndTime();
		this.goalValue = goal.getGoalValue();
		this.progressData = goal.getProgressData();
		this.startTime = goal.getStartTime();
		this.timeZoneOffsetInSeconds = goal.getTimeZoneOffsetInSeconds();
		this.tripleTapTypeChanges = goal.getTripleTapTypeChanges();
		this.serverId = goal.getServerId();
		this.localId = goal.getLocalId();
		this.updatedAt = goal.getUpdatedAt();
		this.autosleepState = goal.getAutoSleepState();
        this.updateFields = goal.getUpdateFields();
    }
}
