/*
 * Routes the app between its onboarding and home screens and remembers which screen was last
 * started. Every screen switch goes through showScreen. It maps a screen id to an activity, starts
 * that activity, finishes the caller and records the id. Screen classes also keep their own step
 * state through saveInfo and getInfo. All of this state lives under one preferences name, so
 * resetSavedState wipes every key at once, including the last screen id and each screen's step.
 */
package com.obladex.prometheus.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obladex.prometheus.MainActivity;
import com.obladex.prometheus.TutorialActivity;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.enums.Extra;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.Map;

public class ActivityFlowController {
	public static final String LAST_ACTIVITY_KEY = "last_activity_id";

	private static ActivityFlowController sharedInstance = null;

	private ActivityFlowController() {

	}

	/**
	 * Needs ProfileService to hold a current profile, because the profile is dereferenced directly
	 * without a null check.
	 */
	private int nextActivityIdBaseOnProfile() {
		Profile currentProfile = ProfileService.getInstance().getCurrentProfile();
		int nextActivityId = ActivityFlowOptions.HOME_SCREEN_ACTIVITY;

		// A profile without a server id still needs the user info screen
		if (TextUtils.isEmpty(currentProfile.getServerId())) {
			nextActivityId = ActivityFlowOptions.USER_INFO_ACTIVITY;
		}

		return nextActivityId;
	}

	public static ActivityFlowController sharedController() {
		// The null check and the creation both run under the class lock, so concurrent first
		// callers still end up sharing one instance.
		synchronized (ActivityFlowController.class) {
			if (sharedInstance == null) {
				sharedInstance = new ActivityFlowController();
			}
			return sharedInstance;
		}
	}

	public String getInfo(String key, String defaultValue) {
		return SharedPreferencesUtils.sharedInstance().getInfo("flow_controller_ref", key, defaultValue);
	}

	public int getLastActivityId() {
		int lastActivityId = 0;
		try {
			// The id is stored as a string, and a missing key yields "0". A stored value that
			// fails to parse is logged and also gives 0.
			String storedId = SharedPreferencesUtils.sharedInstance().getInfo("flow_controller_ref",
					LAST_ACTIVITY_KEY, "0");
			lastActivityId = Integer.parseInt(storedId);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ActivityFlow", e.toString());
		}

		return lastActivityId;
	}

	public void resetSavedState() {
		SharedPreferencesUtils.sharedInstance().reset("flow_controller_ref");
	}

	public void resumeLastActivity(Activity currentActivity) {
		// Reopens the stored screen, starting it before the caller finishes. An id that matches no
		// case in showScreen starts nothing.
		showScreen(currentActivity, getLastActivityId(), true, null);
	}

	public void saveInfo(String key, String value) {
		SharedPreferencesUtils.sharedInstance().saveInfo("flow_controller_ref", key, value);
	}

	public void saveMapInfo(Context context, Map<String, String> data) {

	}

	public void showScreen(Activity currentActivity, int id, boolean startFirst, Bundle extras) {
		Intent i = null;
		switch (id) {
		case ActivityFlowOptions.SIGNIN_SIGN_UP_ACTIVITY:
			// Clears every flow key before opening sign-in. startedActivity at the end of this
			// method then stores this screen's id again.
			resetSavedState();

			i = new Intent(currentActivity, SigninSignupActivity.class);

			// Only this case copies the extras argument; every other case ignores it.
			if (null != extras) {
				i.putExtras(extras);
			}
			// NEW_TASK together with CLEAR_TASK removes the activities already in the task, so
			// back cannot return to earlier screens.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			break;
		case ActivityFlowOptions.REGISTRATION_ACTIVITY:
			i = new Intent(currentActivity, RegistrationActivity.class);
			break;
		case ActivityFlowOptions.USER_INFO_ACTIVITY:
			i = new Intent(currentActivity, UserInfoActivity.class);
			break;
		case ActivityFlowOptions.DEVICE_SETUP_ACTIVITY:
			i = new Intent(currentActivity, DeviceSetupActivity.class);
			break;
		case ActivityFlowOptions.HOME_SCREEN_ACTIVITY:
			i = new Intent(currentActivity, MainActivity.class);
			break;
		case ActivityFlowOptions.RESET_PASSWORD_ACTIVITY:
			i = new Intent(currentActivity, ResetPasswordActivity.class);
			break;
		case ActivityFlowOptions.TUTORIAL_ACTIVITY:
			i = new Intent(currentActivity, TutorialActivity.class);
			break;
		default:
			break;
		}

		// An unknown id leaves i null, so nothing starts, the caller stays open and the stored
		// last id is unchanged.
		if (i != null) {
			i.putExtra(Extra.EXTRA_LAST_SCREEN, id);
			// startFirst picks whether the new screen starts before the caller finishes or after
			// it.
			if (startFirst) {
				currentActivity.startActivity(i);
				currentActivity.finish();
			} else {
				currentActivity.finish();
				currentActivity.startActivity(i);
			}

			startedActivity(id);
		}
	}

	public void showScreenAfterSigningInOrSigningUp(Activity currentActivity) {
		if (null == currentActivity)
			return;
		showScreen(currentActivity, nextActivityIdBaseOnProfile(), true, null);
	}

	/**
	 * Stored as a decimal string, which getLastActivityId parses back.
	 */
	public void startedActivity(int id) {
		SharedPreferencesUtils.sharedInstance().saveInfo("flow_controller_ref", LAST_ACTIVITY_KEY,
				String.valueOf(id));
	}
}
