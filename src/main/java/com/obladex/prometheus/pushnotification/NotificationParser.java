/*
 * Builds a NotificationModel from a push broadcast by reading the JSON string stored in the
 * intent's com.parse.Data extra.
 */
package com.obladex.prometheus.pushnotification;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser
{
	
	public static NotificationModel parseIntent(Intent intent){
		// Only the staging and production status actions are accepted; a null intent or any other
		// action throws IllegalArgumentException.
		if (intent == null || (!"com.obladex.prometheus.staging.UPDATE_STATUS".equals(intent.getAction()) && !"com.obladex.prometheus.UPDATE_STATUS".equals(intent.getAction()))) {
			throw new IllegalArgumentException("Invalid intent to parse notification");
		}
		// These defaults are what callers get when the payload is missing, is not valid JSON or
		// has a type that does not split into two parts.
		NotificationModel model = new NotificationModel(0, 0, "", null, null, null);
		JSONObject json;
		try {
			json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			String message = json.optString("message");
			String type = json.optString("type");
			// A type of "2-5" gives category 2 and sub-type 5; "", "2" or "2-5-1" fail the length
			// check, so even the message stays empty.
			String[] result = type.split("-");
			if (result.length == 2) {
				int category = Integer.parseInt(result[0]);
				int subType = Integer.parseInt(result[1]);
				model.setMessage(message);
				model.setCategory(category);
				model.setType(subType);
                model.setAvatar(json.optString("avatar"));
                model.setHandle(json.optString("handle"));
                model.setUid(json.optString("friend_id"));
			}
			
		} catch (JSONException e) {
			// A missing extras bundle surfaces as the NullPointerException below; both cases are
			// logged and the default model is still returned.
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
        return model;
    }
}
