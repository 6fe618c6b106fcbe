/*
 * Reads settings, reads a range of setting changes, or writes settings on the X base, and each
 * static builder fixes one setting endpoint. A reply may carry a single setting, a setting_list,
 * or both. buildResult copies both fields, so whichever key is missing ends up null.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Settings;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SettingsRequest extends PrometheusJsonObjectRequestX<SettingsRequest>{
	@SerializedName("setting")
	@Expose
	public Settings settings;
	@SerializedName("setting_list")
	@Expose
	public List<Settings> settingsChanges;
	/**
	 * This field has no JSON binding and buildResult does not set it; only callers set it.
	 */
	public int startQueryTime;


	public SettingsRequest(JSONObject jsonObj, String endpoint, Properties queryParams,
			RequestListener<SettingsRequest> listener) {
		super(jsonObj, endpoint, queryParams, listener);
	}

	/**
	 * The range is given only through queryParams; no body is sent.
	 */
	public static SettingsRequest buildGetSettingsChangeRequest(Properties queryParams,
			RequestListener<SettingsRequest> listener){
		return new SettingsRequest(null, "setting/range_get", queryParams, listener);
	}
	public static SettingsRequest buildGetSettingsRequest(RequestListener<SettingsRequest> listener){
		return new SettingsRequest(null, "setting/get", null, listener);
	}
	
	/**
	 * Only the update builder carries a JSON body.
	 */
	public static SettingsRequest buildUpdateSettingsRequest(JSONObject jsonObj,RequestListener<SettingsRequest> listener){
		return new SettingsRequest(jsonObj, "setting/set", null, listener);
	}
	
	@Override
	protected void buildResult(Object data) {
		settings = ((SettingsRequest)data).settings;
		settingsChanges = ((SettingsRequest)data).settingsChanges;
	}

}
