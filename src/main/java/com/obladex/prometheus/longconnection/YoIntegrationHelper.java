/*
 * Keeps one shared helper that drives the Yo service for a button command: logging in, fetching
 * contacts and sending a Yo to each selected contact. The command type ("doublePress" or
 * "triplePress") picks which ButtonCommandConfig is loaded from LongConnectionHelper. The token
 * and the selected contacts are read from that config's action settings unless already set in
 * memory. Every request reports to yoListener, which passes results back to LongConnectionHelper
 * through onDataChange or onCommandSuccess.
 */
package com.obladex.prometheus.longconnection;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.ButtonCommandConfig;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.YoRequest;
import com.obladex.prometheus.story.db.QueryManagerX;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class YoIntegrationHelper {
	public static final String TAG = "YoIntegrationHelper";
	public static final String SELECTED_FRIENDS = "selectedFriends";
	public static final String YO_SELECED_CONTACTS_PREF = "yo_selected_contacts";
	public static final String YO_TOKN_PREF = "yo_token";
	/**
	 * Null until first read or set; getSelectedContactList then loads it once from the config and
	 * keeps it, even when empty.
	 */
	private ArrayList<String> selectedContacts;

	public ArrayList<String> getSelectedContactList() {
		if (selectedContacts == null) {
			selectedContacts = getSelectedYoContactsFromLocal();
		}
		return selectedContacts;
	}

	public void setSelectedContactList(ArrayList<String> friendList) {
		this.selectedContacts = friendList;
	}

	private ButtonCommandConfig config;
	private String token;
	private String commandType;
	/**
	 * Reset by yoSelectedContacts so that a batch of Yo requests reports success to
	 * LongConnectionHelper once, not once per contact.
	 */
	private boolean hasSuccess = false;

	/**
	 * Copies only the press setting that matches commandType from the response into the current
	 * pedometer, then saves and republishes it. It reads the field directly, not the lazy getter,
	 * so commandType must already be set; errors are ignored.
	 */
	private RequestListener<PedometerRequest> pedometerListemer = new RequestListener<PedometerRequest>() {
		@Override
		public void onResponse(PedometerRequest result) {
			Pedometer pedometer = LongConnectionHelper.getInstance()
					.getCurrentPedometer();
			if (commandType.equals("doublePress")) {
				pedometer.setDoublePress(result.pedometer.getDoublePress());
			} else if (commandType.equals("triplePress")) {
				pedometer.setTriplePress(result.pedometer.getTriplePress());
			}
			QueryManagerX.getInstance().save(pedometer);
			LongConnectionHelper.getInstance().setCurrentPedometer(pedometer);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}

	};

	/**
	 * Shared by the login, contacts and Yo requests, so it tells responses apart by which field is
	 * filled.
	 */
	private RequestListener<YoRequest> yoListener = new RequestListener<YoRequest>() {

		@Override
		public void onResponse(YoRequest result) {
			// Responses with any other status code are dropped without notifying anyone.
			if (result.getStatusCode() == 200) {
				if (result.token != null) {
					// A login reply: the token is kept in memory only, and the contacts are
					// fetched right away with it.
					token = result.token;
					LongConnectionHelper.getInstance().onDataChange(0, null);
					getYoContacts();
				} else if (result.contactList != null) {
					LongConnectionHelper.getInstance().onDataChange(1,
							result.contactList);
				} else {
					// A Yo reply: with three selected contacts, only the first of the three
					// replies calls onCommandSuccess.
					if (!hasSuccess) {
						LongConnectionHelper.getInstance().onCommandSuccess(
								LongConnectionHelper
										.getCommandTypeShort(commandType));
						hasSuccess = true;
					}
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "error code is " + error.getMessage());
			// Any failed request, whichever kind, reports code 2 with no data.
			LongConnectionHelper.getInstance().onDataChange(2, null);
		}
	};

	private boolean isLogined = false;

	private static YoIntegrationHelper helper;

	/**
	 * Creation and lookup share one class lock, so concurrent first calls still yield a single
	 * instance.
	 */
	public static YoIntegrationHelper getInstance() {
		synchronized (YoIntegrationHelper.class) {
			if (helper == null)
				helper = new YoIntegrationHelper();
			return helper;
		}
	}

	private ArrayList<String> getSelectedYoContactsFromLocal() {
		ArrayList<String> friends = new ArrayList<String>();
		// If there is no config or no stored entry, the caller gets an empty list rather than
		// null.
		if (getConfig() != null)
			friends = (ArrayList<String>) getConfig().getActionSettings().get(
					SELECTED_FRIENDS);
		if (friends != null) {
			return friends;
		}
		return new ArrayList<String>();
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}



	public String getToken() {
		// An in-memory token, such as one from a login reply, takes precedence over the config's
		// stored value.
		if (token == null && getConfig() != null) {
			token = (String) getConfig().getActionSettings().get("token");
		}
		return token;
	}

	public String getCommandType() {
		// Falls back to LongConnectionHelper only while no type has been set.
		if (commandType == null) {
			commandType = LongConnectionHelper.getInstance().getCommandType(1);
		}
		Log.d(TAG, "get command type is " + commandType);
		return commandType;
	}

	public int getCommandTypeStringId() {
		// Any type other than "doublePress" maps to the triple-press string.
		if (getCommandType().equals("doublePress")) {
			return R.string.double_press;
		} else {
			return R.string.triple_press;
		}

	}

	public ButtonCommandConfig getConfig() {
		if (config == null) {
			Log.d(TAG, "config is not in memory");
			// For any other command type, config stays null and this lookup is retried on every
			// call.
			if (getCommandType().equals("doublePress")) {
				config = LongConnectionHelper.getInstance().getDoubleConfig();
			} else if (getCommandType()
					.equals("triplePress")) {
				config = LongConnectionHelper.getInstance().getTripleConfig();
			}
		}
		return config;
	}

	public void setConfig(ButtonCommandConfig config) {
		this.config = config;
	}

	public boolean isYoLogined() {
		ButtonCommandConfig config = getConfig();
		boolean enable = false;
		if (config != null) {
			enable = this.config.getEnable();
		}
		Log.d(TAG, "Yo logined " + enable);
		return enable;
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}

	/**
	 * Asks for the contact list with the token and an empty JSON object as the body.
	 */
	private void getYoContacts(String token, RequestListener<YoRequest> listener) {
		YoRequest request = new YoRequest(
				"https://newapi.justyo.co/rpc/get_contacts", null, listener,
				listener);
		JSONObject jsonObject = new JSONObject();
		request.setToken(token);
		request.setJsonPost(jsonObject.toString());
		request.setMethod(1);
		request.execute();

	}

	public void getYoContacts() {
		getYoContacts(getToken(), yoListener);

	}

	public void yoSelectedContacts(Context context) {
		Log.d(TAG, "yo selected contacts");
		if (isYoLogined()) {
			// When the service is not enabled in the config, nothing is sent; an empty list also
			// sends nothing. Each contact gets its own request.
			hasSuccess = false;
			ArrayList<String> selectedFriendList = getSelectedContactList();
			if (selectedFriendList != null) {
				for (String userName : selectedFriendList) {
					yoContact(userName);

				}
			}
		}
	}

	public void yoContact(String userName) {
		Log.d(TAG, "yo contact " + userName);
		yoContact(getToken(), yoListener, userName);
	}

	private void yoContact(String token, RequestListener<YoRequest> yoListener,
			String userName) {
		YoRequest request = new YoRequest("https://newapi.justyo.co/rpc/yo",
				null, yoListener, yoListener);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();

			// The body names the recipient, a sound file and an empty link.
			jsonObject.put("to", userName);
			jsonObject.put("sound", "yo.mp3");
			jsonObject.put("link", "");
			request.setToken(token);
			request.setJsonPost(jsonObject.toString());
			request.setMethod(1);
			request.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	

	public void yoLogin(String userName, String password) {
		yoLogin(userName, password, yoListener);
	}

	private void yoLogin(String userName, String password,
			RequestListener<YoRequest> listener) {
		Log.d(TAG, "yo login " + userName);
		YoRequest request = new YoRequest(
				"https://newapi.justyo.co/rpc/login", null, listener, listener);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", userName);
			jsonObject.put("password", password);
			// The login request carries no token; the token arrives in its reply.
			request.setJsonPost(jsonObject.toString());
			request.setMethod(1);
			request.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}



	/**
	 * Titles and captions are parallel arrays: index 0 is the Yo tutorial and index 1 is the error
	 * screen.
	 */
	public int[] getTutorialTitileIds() {
		return new int[] { R.string.yo_tutorial_title,
				R.string.tutorial_error_title };
	}

	public int[] getTutorialCaptionIds() {
		return new int[] { R.string.yo_tutorial_caption,
				R.string.tutorial_error_caption };
	}
}
