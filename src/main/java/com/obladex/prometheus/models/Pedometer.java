/*
 * Holds one paired wearable's state as a row of the ORMLite "pedometer" table and, through Gson's
 * @Expose and @SerializedName, as the JSON exchanged with the server. buildServerRequestModel
 * makes a detached copy for sending. updatePedometerValuesFromPedometer merges a fetched or newer
 * record into this one, keeping the existing serverId when the incoming one is blank. The
 * predicate methods combine deviceType, serialNumberString, serverId and isCurrent to decide
 * whether the record names a real, linked, active device, and PEDOMETER_UNLINK is a serial-number
 * marker those checks reject.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.VersionCheckService;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "pedometer")
public class Pedometer extends Requestable implements IServerRequestModel {

	private static final long serialVersionUID = -5293515225523453350L;

	public static final String PEDOMETER_PEBBLE = "PEBBLE_DEFAULT_SN";
	/**
	 * Serial number value that isValidDevice and isRealAndCurrent treat as no device, even though
	 * it is not blank.
	 */
	public static final String PEDOMETER_UNLINK = "UNLINKED-UUID";
	
	@Expose
	@SerializedName("batteryLevel")
	@DatabaseField
	private int batteryLevel;
	@Expose
	@SerializedName("bookmarkState")
	@DatabaseField
	private int bookmarkState;
	@Expose
	@SerializedName("clockState")
	@DatabaseField
	private int clockState;
	@Expose
	@SerializedName("firmwareRevisionString")
	@DatabaseField
	private String firmwareRevisionString;
	@Expose
	@SerializedName("lastSuccessfulSyncedTime")
	@DatabaseField
	private long lastSuccessfulSyncedTime;
	@Expose
	@SerializedName("lastSyncedTime")
	@DatabaseField
	private long lastSyncedTime;
	@Expose
	@SerializedName("linkedTime")
	@DatabaseField
	private long linkedTime;
	@Expose
	@SerializedName("serialNumberString")
	@DatabaseField
	private String serialNumberString;
	@Expose
	@SerializedName("unlinkedTime")
	@DatabaseField
	private long unlinkedTime;
	/**
	 * Boxed so it can be null; isShineDevice counts a null type as Shine, and isPebbleDevice never
	 * counts it as Pebble.
	 */
	@Expose
	@SerializedName("deviceType")
	@DatabaseField
	private Integer deviceType;
	@Expose
	@SerializedName("deviceModel")
	@DatabaseField
	private String deviceModel;
	
	@Expose
	@SerializedName("deviceAlias")
	@DatabaseField
	private String deviceAlias;
	
	@Expose
	@SerializedName("isCurrent")
	@DatabaseField
	private boolean isCurrent;

	@Expose
	@SerializedName("activatedTime")
	@DatabaseField
	private long activatedTime;
		
	/**
	 * ORMLite stores this in one column as Java-serialized bytes, so ButtonCommandConfig must stay
	 * Serializable and able to read rows that are already saved.
	 */
	@Expose
	@SerializedName("doublePress")
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ButtonCommandConfig doublePress;
	
	@Expose
	@SerializedName("triplePress")
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ButtonCommandConfig triplePress;
	
	/**
	 * Copies every persisted field plus localId and updatedAt into a new instance. serverId is not
	 * carried over, and the ButtonCommandConfig objects are shared by reference rather than
	 * duplicated.
	 */
	@Override
	public Object buildServerRequestModel() {
		Pedometer model = new Pedometer();
		model.localId = localId;
		model.updatedAt = updatedAt;
		model.batteryLevel = batteryLevel;
		model.bookmarkState = bookmarkState;
		model.clockState = clockState;
		model.firmwareRevisionString = firmwareRevisionString;
		model.lastSuccessfulSyncedTime = lastSuccessfulSyncedTime; 
		model.lastSyncedTime = lastSyncedTime;
		model.linkedTime = linkedTime;
		model.serialNumberString = serialNumberString;
		model.unlinkedTime = unlinkedTime;
		model.deviceType = deviceType;
		model.deviceModel = deviceModel;
		model.deviceAlias = deviceAlias;
		model.isCurrent = isCurrent;
		model.activatedTime = activatedTime;
		model.doublePress = doublePress;
		model.triplePress = triplePress;
		return model;
	}

	/**
	 * Overwrites this record's device fields from the given one; a null argument changes nothing.
	 * localId and activatedTime keep their current values.
	 */
	public void updatePedometerValuesFromPedometer(Pedometer pedometer) {
		if(pedometer != null) {
			this.serialNumberString = pedometer.serialNumberString;
			this.firmwareRevisionString = pedometer.firmwareRevisionString;
			this.linkedTime = pedometer.linkedTime;
			this.lastSyncedTime = pedometer.lastSyncedTime;
			this.lastSuccessfulSyncedTime = pedometer.lastSuccessfulSyncedTime;
			this.clockState = pedometer.clockState;
			this.bookmarkState = pedometer.bookmarkState;
			this.batteryLevel = pedometer.batteryLevel;
			this.unlinkedTime = pedometer.unlinkedTime;
			this.updatedAt = pedometer.updatedAt;
			this.deviceType = pedometer.deviceType;
			this.deviceModel = pedometer.deviceModel;
			this.deviceAlias = pedometer.deviceAlias;
			this.isCurrent = pedometer.isCurrent;
			this.doublePress = pedometer.doublePress;
			this.triplePress = pedometer.triplePress;
			
			// Only a non-blank incoming serverId replaces ours. Merging a record whose id is null,
			// empty or whitespace therefore keeps the id this one already holds.
			if(StringUtils.isNotBlank(pedometer.serverId)){
				this.serverId = pedometer.serverId;
			}
		}
	}
	
	public long getActivatedTime() {
		return activatedTime;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public int getBookmarkState() {
		return bookmarkState;
	}
	
	public int getClockState() {
		return clockState;
	}

	public String getDeviceAlias() {
		return deviceAlias;
	}

	public String getDeviceModel() {
		return deviceModel;
	}
	
	public Integer getDeviceType() {
		return deviceType;
	}

	public ButtonCommandConfig getDoublePress() {
		return doublePress;
	}

	public String getFirmwareRevisionString() {
		return firmwareRevisionString;
	}

	public long getLastSuccessfulSyncedTime() {
		return lastSuccessfulSyncedTime;
	}
	
	public long getLastSyncedTime() {
		return lastSyncedTime;
	}

	public long getLinkedTime() {
		return linkedTime;
	}

	public String getSerialNumberString() {
		return serialNumberString;
	}

	public ButtonCommandConfig getTriplePress() {
		return triplePress;
	}
	
	public long getUnlinkedTime() {
		return unlinkedTime;
	}

	public boolean isCurrent() {
		return isCurrent;
	}
	
	public boolean isPebbleDevice() {
		// False when deviceType is null, so an untyped record is never Pebble.
		return deviceType != null && deviceType.intValue() == EvlariaDeviceOptions.PEBBLE;
	}

	/**
	 * True only when the server id is non-blank, the serial is not the unlink marker and the
	 * record is flagged current. A null serial passes the marker check, because equals on the
	 * constant returns false for null.
	 */
	public boolean isRealAndCurrent() {
		return StringUtils.isNotBlank(serverId) && !PEDOMETER_UNLINK.equals(serialNumberString) && isCurrent;
	}
	
	public boolean isShineDevice() {
		// A null deviceType returns true, which makes Shine the default for records saved without
		// a type.
		return deviceType == null || deviceType.intValue() == EvlariaDeviceOptions.EVLARIA_SHINE;
	}

	public boolean isValidDevice() {
		// Rejects a null, empty or whitespace-only serial, as well as the unlink marker.
		return StringUtils.isNotBlank(serialNumberString) && !PEDOMETER_UNLINK.equals(serialNumberString);
	}

	public void setActivatedTime(long activatedTime) {
		this.activatedTime = activatedTime;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setBookmarkState(int bookmarkState) {
		this.bookmarkState = bookmarkState;
	}

	public void setClockState(int clockState) {
		this.clockState = clockState;
	}

	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}
	
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	
	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public void setDoublePress(ButtonCommandConfig doublePress) {
		this.doublePress = doublePress;
	}

	public void setFirmwareRevisionString(String firmwareRevisionString) {
		this.firmwareRevisionString = firmwareRevisionString;
	}

	public void setLastSuccessfulSyncedTime(long lastSuccessfulSyncedTime) {
		this.lastSuccessfulSyncedTime = lastSuccessfulSyncedTime;
	}
	
	public void setLastSyncedTime(long lastSyncedTime) {
		this.lastSyncedTime = lastSyncedTime;
	}

	public void setLinkedTime(long linkedTime) {
		this.linkedTime = linkedTime;
	}

	public void setSerialNumberString(String serialNumberString) {
		this.serialNumberString = serialNumberString;
	}

	public void setTriplePress(ButtonCommandConfig triplePress) {
		this.triplePress = triplePress;
	}

	public void setUnlinkedTime(long unlinkedTime) {
		this.unlinkedTime = unlinkedTime;
	}
	
	/**
	 * Only 1 and 3 return true; 0, 2 and every other value return false.
	 */
	public static boolean isTripleTapIsOn(int currentTriplePress) {
    	return currentTriplePress == 1 || currentTriplePress == 3;
	}
    
	/**
	 * Builds "<phone model>'s <device type string>". For example, a phone model of "X" and a type
	 * string of "Y" give "X's Y".
	 */
	public static String createDefaultDeviceAlias(Pedometer pedometer) {
		return String.format("%s's %s", VersionCheckService.PHONE_MODEL, DeviceManager.getCurrentDeviceTypeString(pedometer));
	}
}
