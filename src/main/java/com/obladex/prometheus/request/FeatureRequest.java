/*
 * Fetches the features list and, in place of the usual result parsing, reads the raw body as a
 * JSON array to find the feature named resetSerialNumber. When that feature carries a
 * firmwareVersion parameter, the version is stored and the duplicate serial number flag is turned
 * on; callers read both through the two getters after a successful response.
 */
package com.obladex.prometheus.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureRequest extends PrometheusJsonObjectRequest<FeatureRequest> {
	public static final String TAG = FeatureRequest.class.getSimpleName();

	public static final String NAME_KEY = "name";
	public static final String RESET_SN_VALUE = "resetSerialNumber";
	public static final String PARAM_KEY = "params";
	public static final String FIRMWARE_VERSION_KEY = "firmwareVersion";
	public static final String ACTIVE_KEY = FIRMWARE_VERSION_KEY;
	
	private boolean enabledDSNFix;
	private String specialFirmwareVersion;

	public FeatureRequest(RequestListener<FeatureRequest> reqListener) {
		super(null, "features", null, reqListener);
	}
	
	@Override
	protected Response<FeatureRequest> parseNetworkResponse(
			NetworkResponse response) {
		String jsonString;

		try {
			// Recorded before parsing, so the status code is set even when the body then fails to
			// parse.
			statusCode = response.statusCode;
			jsonString = new String(response.data, "utf-8");

			parseJSONArray(new JSONArray(jsonString));
			// A null cache entry means Volley stores nothing for this response; the delivered
			// result is this instance itself.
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
	
	private void parseJSONArray(JSONArray array) throws JSONException {
		if (array != null) {
            // Both values are reset before the search, so a response without the feature clears
            // any earlier result.
            enabledDSNFix = false;
            specialFirmwareVersion = null;
			JSONObject target = null;
            for(int i = 0; i < array.length(); i++) {
                JSONObject featureObj = array.getJSONObject(i);
                // A feature without a name key makes get throw JSONException, which fails the
                // whole parse as a ParseError; the first match wins, e.g. for
                // [{name:a},{name:resetSerialNumber,params:{firmwareVersion:v}}] the loop stops at
                // index 1.
                if(featureObj.get(NAME_KEY).equals(RESET_SN_VALUE)) {
					target = featureObj;
                    break;
                }
            }

			if(target != null) {
				// getJSONObject throws rather than returning null when params is missing, so a
				// matching feature without params also ends in ParseError.
				JSONObject paramsObj = target.getJSONObject(PARAM_KEY);
				if(paramsObj != null && paramsObj.has(FIRMWARE_VERSION_KEY)) {
					specialFirmwareVersion = paramsObj.getString(FIRMWARE_VERSION_KEY);
					enabledDSNFix = true;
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
