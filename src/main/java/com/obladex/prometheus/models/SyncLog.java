/*
 * Describes one sync attempt with a device, for upload as JSON: times, success flag, firmware
 * strings, serial number, a free-form log, and a data map of device facts. Every instance built by
 * either constructor uses the single static deviceInfoHashMap as its data, filled once with OS and
 * phone details when the class loads. setBattery, setFailureReason, setRetries, setSyncMode and
 * setModelNumber write into that shared map, so their values appear in every such SyncLog and stay
 * there until overwritten.
 */
package com.obladex.prometheus.models;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class SyncLog {

	/**
	 * Nothing here removes keys, so a value put during one sync stays in the map for the next
	 * unless the same key is set again.
	 */
	public static final HashMap<String, Object> deviceInfoHashMap = new HashMap<String, Object>();
	static {
		deviceInfoHashMap.put("androidOsVersion", Build.VERSION.RELEASE);
		deviceInfoHashMap.put("androidSdk", String.valueOf(Build.VERSION.SDK_INT));
		deviceInfoHashMap.put("androidPhoneManufacturer", Build.MANUFACTURER);
		deviceInfoHashMap.put("androidPhoneModel", Build.MODEL);
	}

	/**
	 * Mode codes are plain ints and are not declared in numeric order; getSyncModeString turns
	 * them into readable names.
	 */
	public interface SyncMode {
		public static final int UNKNOWN = 0;
		public static final int SYNCING = 9;
		public static final int PARING = 10;
		public static final int PEBBLE_PARING = 11;
		public static final int PEBBLE_SYNC = 12;
		public static final int STREAMING = 13;
		public static final int STREAMING_PLAY_LED = 14;
		public static final int STREAMING_MANUAL = 15;
		public static final int MANUAL = 1;
		public static final int FOREGROUND_QUIET = 2;
		public static final int BACKGROUND_QUIET = 3;
		public static final int PLAY_LED = 4;
		public static final int SWITCH_DEVICE = 5;
		public static final int UPDATE_FIRMWARE = 6;
	}

	@Expose
	@SerializedName("data")
	private Map<String, Object> data;
	@Expose
	@SerializedName("deviceModel")
	private String deviceModel;
	@Expose
	@SerializedName("deviceType")
	private int deviceType;
	@Expose
	@SerializedName("endTime")
	private long endTime;
	@Expose
	@SerializedName("firmwareRevisionString")
	private String firmwareRevisionString;
	@Expose
	@SerializedName("initialFirmware")
	private String initialFirmware;
	@Expose
	@SerializedName("isSuccessful")
	private int isSuccessful;
	@Expose
	@SerializedName("log")
	private String log;
	@Expose
	@SerializedName("serialNumberString")
	private String serialNumberString;
	@Expose
	@SerializedName("startTime")
	private long startTime;

	public SyncLog() {
		data = deviceInfoHashMap;
	}

	/**
	 * Puts the failure reason and retry count into the shared map before linking data to it, and
	 * marks the device type as 1.
	 */
	public SyncLog(int failureReason, int retries) {
		setFailureReason(failureReason);
		setRetries(retries);
		this.deviceType = 1;
		data = deviceInfoHashMap;
	}

	/**
	 * Maps a mode code to its constant's name; for example, 12 gives "PEBBLE_SYNC" and 0 gives
	 * "UNKNOWN".
	 */
	public static String getSyncModeString(int syncMode) {
		switch (syncMode) {
		case SyncMode.UNKNOWN:
			return "UNKNOWN";
		case SyncMode.MANUAL:
			return "MANUAL";
		case SyncMode.FOREGROUND_QUIET:
			return "FOREGROUND_QUIET";
		case SyncMode.BACKGROUND_QUIET:
			return "BACKGROUND_QUIET";
		case SyncMode.PLAY_LED:
			return "PLAY_LED";
		case SyncMode.SWITCH_DEVICE:
			return "SWITCH_DEVICE";
		case SyncMode.UPDATE_FIRMWARE:
			return "UPDATE_FIRMWARE";
		case SyncMode.PARING:
			return "PARING";
		case SyncMode.PEBBLE_PARING:
			return "PEBBLE_PARING";
		case SyncMode.PEBBLE_SYNC:
			return "PEBBLE_SYNC";
		case SyncMode.STREAMING:
			return "STREAMING";
		case SyncMode.SYNCING:
			return "SYNCING";
		case SyncMode.STREAMING_PLAY_LED:
			return "STREAMING_PLAY_LED";
		case SyncMode.STREAMING_MANUAL:
			return "STREAMING_MANUAL";
		// Any code without a case above is reported as "UNKNOWN".
		default:
			return "UNKNOWN";
		}
	}

	public Map<String, Object> getData() {
		return data;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getFirmwareRevisionString() {
		return firmwareRevisionString;
	}

	/**
	 * Returns the initial firmware string set by setInitialFirmwareRevisionString.
	 */
	public String getInitialRevisionString() {
		return initialFirmware;
	}

	public int getIsSuccessful() {
		return isSuccessful;
	}

	public String getLog() {
		return log;
	}

	public String getSerialNumberString() {
		return serialNumberString;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setBattery(int battery) {
		deviceInfoHashMap.put("battery", battery);
	}

	/**
	 * Replacing data here detaches this instance from the shared map, but the put-based setters
	 * still write to the shared map, not to the map given here.
	 */
	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setFailureReason(int error) {
		deviceInfoHashMap.put("failureReason", error);
	}

	public void setFirmwareRevisionString(String firmwareVersion) {
		this.firmwareRevisionString = firmwareVersion;
	}

	public void setInitialFirmwareRevisionString(String firmwareRevision) {
		this.initialFirmware = firmwareRevision;
	}

	public void setIsSuccessful(int isSuccessful) {
		this.isSuccessful = isSuccessful;
	}

	public void setLog(String log) {
		this.log = log;
	}

	/**
	 * Writes the model both into the shared map and into this instance's own deviceModel field.
	 */
	public void setModelNumber(String modelNumber) {
		deviceInfoHashMap.put("deviceModel", modelNumber);
		setDeviceModel(modelNumber);
	}

	public void setRetries(int retries) {
		deviceInfoHashMap.put("retries", retries);
	}

	public void setSerialNumberString(String serialNumberString) {
		this.serialNumberString = serialNumberString;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setSyncMode(int syncMode) {
		deviceInfoHashMap.put("syncMode", syncMode);
	}

}
