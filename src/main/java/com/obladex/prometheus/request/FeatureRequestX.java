/*
 * Fetches the features index, reads the raw body as a JSON object and searches its features array
 * for the entry named resetSerialNumber. If that entry's params hold a firmwareVersion, the
 * version is stored and the duplicate serial number flag is set; both are read through the getters
 * once parsing succeeds.
 */
package com.obladex.prometheus.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureRequestX extends PrometheusJsonObjectRequestX<FeatureRequestX> {
	/**
	 * Built from FeatureRequest's class name, so its text matches FeatureRequest.TAG.
	 */
	public static final String TAG = FeatureRequest.class.getSimpleName();

	public static final String NAME_KEY = "name";
	public static final String RESET_SN_VALUE = "resetSerialNumber";
	public static final String PARAM_KEY = "params";
	public static final String FIRMWARE_VERSION_KEY = "firmwareVersion";
	public static final String ACTIVE_KEY = FIRMWARE_VERSION_KEY;

	public static final String FEATURES_KEY = "features";

	private boolean enabledDSNFix;
	private String specialFirmwareVersion;

	public FeatureRequestX(RequestListener<FeatureRequestX> reqListener) {
		super(null, "features/index", null, reqListener);
	}

	@Override
	protected Response<FeatureRequestX> parseNetworkResponse(
			NetworkResponse response) {
		String jsonString;

		try {
			statusCode = response.statusCode;
			jsonString = new String(response.data, "utf-8");

			// Any JSONException, including a body that is a bare array instead of an object,
			// becomes a ParseError and is logged at debug level.
			parseJSONObject(new JSONObject(jsonString));
			return Response.success(this, null);
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(response));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			return Response.error(new ParseError(response));
		}

	}

	@Override
	protected void buildResult(Object data) {

	}

	private void parseJSONObject(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			// getJSONArray throws JSONException when the features key is absent, so such a body
			// fails the parse.
			JSONArray array = jsonObject.getJSONArray(FEATURES_KEY);
			if(array != null) {
				enabledDSNFix = false;
				specialFirmwareVersion = null;
				JSONObject target = null;
				for(int i = 0; i < array.length(); i++) {
					JSONObject featureObj = array.getJSONObject(i);
					// The first entry with that name wins: for
					// [{name:a},{name:resetSerialNumber,params:{firmwareVersion:v}}] the loop
					// breaks at index 1 and later duplicates are ignored.
					if(featureObj.get(NAME_KEY).equals(RESET_SN_VALUE)) {
						target = featureObj;
						break;
					}
				}

				if(target != null) {
					JSONObject paramsObj = target.getJSONObject(PARAM_KEY);
					if(paramsObj != null && paramsObj.has(FIRMWARE_VERSION_KEY)) {
						specialFirmwareVersion = paramsObj.getString(FIRMWARE_VERSION_KEY);
						enabledDSNFix = true;
					}
				}
			}
		}
	}

	public boolean isEnabledDuplicateSerialNumberFix() {
		return enabledDSNFix;
	}

	public String getSpecialFirmwareVersion() {
		return specialFirmwareVersion;
	}
}
