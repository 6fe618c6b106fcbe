/*
 * Fetches firmware metadata either for a given version number, passed as a query parameter, or as
 * the latest build for a device model, appended to the path. The parsed version, checksum,
 * download location, change log, model and supported command map are copied onto this instance,
 * and exportShineFirmwareModel turns them into a ShineFirmware, reducing the command map to a
 * single reset serial number support flag.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.ShineFirmware;

import java.util.LinkedHashMap;
import java.util.Properties;

public class FirmwareRequest extends PrometheusJsonObjectRequestX<FirmwareRequest> {

	//below lines are related to PTBTLECommandCodeResetSerialNumber
	private static final String SUPPORT_RESET_SN_COMMAND = "PTBTLECommandCodeResetSerialNumber";
	private static final int SUPPORTED_INTEGER_VALUE = 1;

	@Expose
	@SerializedName("version_number")
	public String versionNumber;
	
	@Expose
	@SerializedName("checksum")
	public String checksum;

	@Expose
	@SerializedName("download_url")
	public String downloadUrl;
	
	@Expose
	@SerializedName("support_commands")
	public LinkedHashMap<String, Integer> supportCommands;
	
	@Expose
	@SerializedName("change_log")
	public String changeLog;
	
	@Expose
	@SerializedName("device_model")
	public String modelNumber;
	
	public static FirmwareRequest getSpecificRequest(String version, RequestListener<FirmwareRequest> reqListener) {
		Properties queryParams = new Properties();
		// Properties.put rejects null, so a null version throws NullPointerException here before
		// any request is built.
		queryParams.put("version_number", version);
		return new FirmwareRequest(queryParams, reqListener);
	}
	
	public static FirmwareRequest getLatestRequest(final RequestListener<FirmwareRequest> reqListener, String modelNumber) {
		return new FirmwareRequest(reqListener, modelNumber);
	}
	
	public FirmwareRequest(final RequestListener<FirmwareRequest> reqListener, String modelNumber) {
		// The model number is appended as given, so its characters are not escaped and a null
		// model becomes the literal text null in the query.
		super(null, "shine_firmwares/get_latest?deviceModel="+modelNumber, null, reqListener);
	}
	
	public FirmwareRequest(Properties queryParam, final RequestListener<FirmwareRequest> reqListener) {
		super(null, "shine_firmwares/show", queryParam, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		FirmwareRequest response = (FirmwareRequest) data;
		this.versionNumber = response.versionNumber;
		this.checksum = response.checksum;
		this.downloadUrl = response.downloadUrl;
		this.supportCommands = response.supportCommands;
		this.changeLog = response.changeLog;
		this.modelNumber = response.modelNumber;
	}
	
	public ShineFirmware exportShineFirmwareModel() {
		ShineFirmware model = new ShineFirmware();
		model.setVersionNumber(versionNumber);
		model.setDownloadUrl(downloadUrl);
		model.setChecksum(checksum);
		model.setChangeLog(changeLog);
		model.setModelNumber(modelNumber);
		// Starts false so a missing map, a missing key or any value other than 1 all report no
		// support.
		boolean supportResetSN = false;
		if(supportCommands != null && supportCommands.containsKey(SUPPORT_RESET_SN_COMMAND)) {
			Integer value = supportCommands.get(SUPPORT_RESET_SN_COMMAND);
			// The Integer is unboxed for the comparison only after the null check; a value of 1
			// sets support, while 0 or 2 leaves it false.
			if(value != null && value == SUPPORTED_INTEGER_VALUE)
				supportResetSN = true;
		}
		model.setSupportResetSN(supportResetSN);
		return model;
	}
}
