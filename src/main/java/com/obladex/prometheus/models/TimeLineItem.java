/*
 * Stores one timeline entry as both a database row and a server payload; its item type decides
 * which class its data object is. The data lives in memory as an Object and in the database as the
 * timeLineDataJson column. buildDataToJson writes the column before a save, buildDataFromJson
 * rebuilds the typed object after a load, and convertDataField does the same for data that Gson
 * parsed into a generic map. buildServerRequestModel nests the data's own request model into a
 * fresh item, and updateInfoFromItem overwrites this row's fields, ids included, from another
 * item.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.StringMap;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "timelineitem")
public class TimeLineItem extends Requestable implements IServerRequestModel, Serializable {

	private static final long serialVersionUID = -8108172257325811407L;
	/**
	 * Declared as Object so one column can hold several data classes; its real type follows
	 * itemType.
	 */
	@Expose
	@SerializedName("data")
	private Object data;
	@Expose
	@SerializedName("itemType")
	@DatabaseField
	private int itemType;
	@Expose
	@SerializedName("source")
	@DatabaseField
	private String source;
	@Expose
	@SerializedName("state")
	@DatabaseField
	private int state;
	@DatabaseField
	private String timeLineDataJson;
	@Expose
	@SerializedName("timestamp")
	@DatabaseField
	private long timestamp;

	public static final int SERVER_CALCULATED = 1;

	public TimeLineItem() {
	}

	/**
	 * Writes the JSON column at once, so an item built this way can be saved without a separate
	 * buildDataToJson call.
	 */
	public TimeLineItem(TimeLineData data, int itemType) {
		setTimestamp(data.getTimestamp());
		setItemType(itemType);
		this.data = data;
		buildDataToJson();
	}

	/**
	 * Returns true only for sleep sessions and time travel items.
	 */
	public static boolean isItemTypeNeedToPushToServer(int itemType) {
		if (itemType == TimelineItemTypeOptions.SLEEP_SESSION
				|| itemType == TimelineItemTypeOptions.TIME_TRAVEL) {
			return true;
		}
		return false;
	}

	/**
	 * Seven item types are supported, the same types that both JSON conversions handle.
	 */
	public static boolean isItemTypeSupported(int itemType) {
		if (itemType == TimelineItemTypeOptions.SESSION_ACTIVE
				|| itemType == TimelineItemTypeOptions.SESSION_INACTIVE
				|| itemType == TimelineItemTypeOptions.SLEEP_SESSION
				|| itemType == TimelineItemTypeOptions.TIME_TRAVEL
				|| itemType == TimelineItemTypeOptions.RUN_KEEPER
				|| itemType == TimelineItemTypeOptions.MAP_MY_FITNESS
				|| itemType == TimelineItemTypeOptions.SESSION_FOOD
		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restores the data object from the stored JSON string, by item type.
	 */
	public void buildDataFromJson() {
		// A blank column, or an item type with no case below, leaves data as it is.
		if (StringUtils.isNotBlank(timeLineDataJson)) {
			switch (itemType) {
			case TimelineItemTypeOptions.SESSION_ACTIVE:
			case TimelineItemTypeOptions.SESSION_INACTIVE:
			case TimelineItemTypeOptions.RUN_KEEPER:
			case TimelineItemTypeOptions.MAP_MY_FITNESS:
				data = PrometheusUtils.gson.fromJson(timeLineDataJson,
						TimeLineData.class);
				break;
			case TimelineItemTypeOptions.SLEEP_SESSION:
				data = PrometheusUtils.gson.fromJson(timeLineDataJson,
						TimelimeItemSleepSessionData.class);
				break;
			case TimelineItemTypeOptions.TIME_TRAVEL:
				data = PrometheusUtils.gson.fromJson(timeLineDataJson,
						TimelineItemTimezoneData.class);
				break;
			case TimelineItemTypeOptions.SESSION_FOOD:
				data = PrometheusUtils.gson.fromJson(timeLineDataJson,
                        TimelineFoodData.class);
				break;
			}
		}
	}

	/**
	 * Serializes the data object into the JSON column stored in the database.
	 */
	public void buildDataToJson() {
		// When data is null, the column keeps its previous text rather than being cleared.
		if (data != null) {
			timeLineDataJson = PrometheusUtils.gson.toJson(data);
		}
	}

	/**
	 * Get a server consistent (all field json annotated) model to be pushed to
	 * the server.
	 */
	@Override
	public Object buildServerRequestModel() {
		TimeLineItem item = new TimeLineItem();
		item.setItemType(itemType);
		item.setTimestamp(timestamp);
		if (data != null) {
			// The cast needs data to implement IServerRequestModel. A map still in its parsed form
			// would throw ClassCastException here, so map data must first go through
			// convertDataField.
			Object workout = ((IServerRequestModel) data)
					.buildServerRequestModel();
			item.setData(workout);
		}
		item.setState(state);
		item.localId = localId;
		item.updatedAt = updatedAt;
		return item;
	}

	/**
	 * Converts the data field from its parsed JSON map form to the typed object.
	 */
	public void convertDataField() {
		if (data != null) {
			// Gson parses an Object-typed field into a LinkedHashMap or its own StringMap, so only
			// those two forms are converted. Each is written back to JSON and parsed into the
			// class for itemType; data that is already typed is left alone.
			if ((data instanceof LinkedHashMap) || (data instanceof StringMap)) {
				String dataStr = PrometheusUtils.gson.toJson(data);
				switch (itemType) {
				case TimelineItemTypeOptions.SESSION_ACTIVE:
				case TimelineItemTypeOptions.SESSION_INACTIVE:
				case TimelineItemTypeOptions.RUN_KEEPER:
				case TimelineItemTypeOptions.MAP_MY_FITNESS:
					data = PrometheusUtils.gson.fromJson(dataStr,
							TimeLineData.class);
					break;
				case TimelineItemTypeOptions.SLEEP_SESSION:
					data = PrometheusUtils.gson.fromJson(dataStr,
							TimelimeItemSleepSessionData.class);
					break;
				case TimelineItemTypeOptions.TIME_TRAVEL:
					data = PrometheusUtils.gson.fromJson(dataStr,
							TimelineItemTimezoneData.class);
					break;
				case TimelineItemTypeOptions.SESSION_FOOD:
					data = PrometheusUtils.gson.fromJson(dataStr,
                            TimelineFoodData.class);
					break;
				}
			}
		}
	}

	public Object getData() {
		return data;
	}

	public int getItemType() {
		return itemType;
	}

	public String getSource() {
		return source;
	}

	public int getState() {
		return state;
	}

	public String getTimeLineDataJson() {
		return timeLineDataJson;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTimeLineDataJson(String timeLineDataJson) {
		this.timeLineDataJson = timeLineDataJson;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Takes the other item's data reference, not a copy. It also takes the inherited serverId,
	 * updatedAt, id and localId, so this object then stands for the other item's row.
	 */
	public void updateInfoFromItem(TimeLineItem item) {
		setItemType(item.itemType);
		setTimestamp(item.timestamp);

		data = item.data;
		timeLineDataJson = item.timeLineDataJson;
		state = item.state;
		source = item.source;

		serverId = item.serverId;
		updatedAt = item.updatedAt;
		id = item.id;
		localId = item.localId;
	}

}
