/*
 * Posts a timezone change as a JSON body to "timeline/insert_timezone_change", with null params.
 * From the response it keeps only the "id" string, which buildResult copies onto this instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.model.TimelineSession;

import java.util.Properties;

import org.json.JSONObject;

public class TimezoneChangeRequest extends PrometheusJsonObjectRequestX<TimezoneChangeRequest> {

	/**
	 * Bound to the response key "id"; null until buildResult assigns it.
	 */
	@SerializedName("id")
	@Expose
	public String id;

	/**
	 * Has no Gson annotations and is never assigned by buildResult, so it holds only what a caller
	 * sets.
	 */
	public TimelineSession session;

	public TimezoneChangeRequest(JSONObject requestBody, String apiPath,
			Properties params, RequestListener<TimezoneChangeRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	public static TimezoneChangeRequest buildInsertTimezoneChangeRequest(JSONObject requestBody, RequestListener<TimezoneChangeRequest> listener) {
        return new TimezoneChangeRequest(requestBody, "timeline/insert_timezone_change", null, listener);
	}

	@Override
	protected void buildResult(Object result) {
        // If the response lacks "id", this becomes null; the cast throws ClassCastException on any
        // other result type.
        this.id = ((TimezoneChangeRequest)result).id;
	}

}
