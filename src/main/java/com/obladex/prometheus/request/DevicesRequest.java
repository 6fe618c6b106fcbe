/*
 * Builds device requests: one factory lists all pedometers with no body, the other sends a
 * caller-built body to switch the current device, and both parse the devices array into a list.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Pedometer;

import java.util.List;

import org.json.JSONObject;

public class DevicesRequest extends PrometheusJsonObjectRequestX<DevicesRequest> {

	@Expose
	@SerializedName("devices")
	public List<Pedometer> devices;
	
	public Pedometer newDevice;
	
	public static DevicesRequest listAllDeviceRequest(final RequestListener<DevicesRequest> reqListener) {
		return new DevicesRequest(null, "pedometers/list_all", reqListener);
	}
	
	public static DevicesRequest changeCurrentRequest(final JSONObject jsonData, final RequestListener<DevicesRequest> reqListener) {
		return new DevicesRequest(jsonData, "pedometers/set_current_device", reqListener);
	}
	
	public DevicesRequest(JSONObject jsonRequest, String segment, RequestListener<DevicesRequest> reqListener) {
		super(jsonRequest, segment, null, reqListener);
		// Passes the inherited method field back to setMethod, so the request keeps whatever
		// method the superclass constructor chose.
		setMethod(method);
	}

	@Override
	protected void buildResult(final Object data) {
		DevicesRequest response = (DevicesRequest) data;
		// Only the list is copied; newDevice is not filled from the response here.
		this.devices = response.devices;
	}
	
}
