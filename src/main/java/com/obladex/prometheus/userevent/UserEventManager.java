/*
 * Sends analytics to Flurry and mirrors each call to the Android log. One shared instance comes
 * from sharedInstance. startUserEventAnalyzing first sets age, gender and user id from the current
 * profile and user, then calls initialize, which starts Flurry and logs the start-app event.
 * Helper methods build parameter maps holding a "result" code and, for sync events, a duration.
 */
package com.obladex.prometheus.userevent;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.utils.PrometheusConfig;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class UserEventManager extends AbsUserEventManager {
    public static final String TAG = "UserEventManager";

    private static UserEventManager sharedManager = null;
    /**
     * Makes initialize log the start-app event once per manager instance, however often it is
     * called.
     */
    private boolean isStartedApp = false;

    public static UserEventManager sharedInstance() {
        // The instance is created on the first call under the class lock.
        synchronized (UserEventManager.class)
        {
            if (sharedManager == null) {
                synchronized (UserEventManager.class) {
                    if (sharedManager == null) {
                        sharedManager = new UserEventManager();
                    }
                }
            }
        }
        return sharedManager;
    }
    
    private UserEventManager() {
    	super();
    }

    @Override
    public void initialize(Context context) {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(context, PrometheusConfig.flurryKey);

        Log.d(TAG, "Start session");
        if (!isStartedApp) {
        	logEvent(UserEventManagerConstants.kUserEventStartApp);
        	isStartedApp = true;
        }
    }

    @Override
    public void logEvent(String eventId) {
        FlurryAgent.logEvent(eventId);
        Log.d(TAG, eventId);
    }

    /**
     * Logs nothing when keyResult is null or blank. resultCode is stored as given.
     */
    public void logEvent(String eventId, String keyResult, String resultCode) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (StringUtils.isNotBlank(keyResult)) {
            params.put(keyResult, resultCode);
            logEvent(eventId, params);
        }
    }

    @Override
    public void logEvent(String eventId, HashMap<String, String> params) {
        FlurryAgent.logEvent(eventId, params);
        if (params != null) {
            Log.d(TAG, String.format("%s params: %s", eventId, params.toString()));
        }
        else {
            Log.d(TAG, String.format("%s params: null", eventId));
        }
    }

    public void logFailedEvent(String eventId) {
        logEvent(eventId, "result", UserEventManagerConstants.kUserEventResultFailure);
    }

    public void logSuccessEvent(String eventId) {
        logEvent(eventId, "result", UserEventManagerConstants.kUserEventResultSuccess);
    }

    /**
     * PARING maps to LinkShine and any other type to ManualSync. For example, another type with 12
     * seconds and success logs ManualSync with result "0" and duration "12".
     */
    public void logSyncEvent(int type, int timeInSecs, boolean isSuccess) {
    	String eventName;
    	switch (type) {
			case SyncLog.SyncMode.PARING:
				eventName = UserEventManagerConstants.kUserEventLinkShine;
				break;
			default:
				eventName = UserEventManagerConstants.kUserEventManualSync;
				break;
		}
    	
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("result", isSuccess ? UserEventManagerConstants.kUserEventResultSuccess : UserEventManagerConstants.kUserEventResultFailure);
        params.put("duration", String.valueOf(timeInSecs));
        logEvent(eventName, params);
    	
    }

    public void logSyncFailedEvent(int type, int timeInSecs) {
    	logSyncEvent(type, timeInSecs, false);
    }

    public void logSyncSuccessEvent(int type, int timeInSecs) {
    	logSyncEvent(type, timeInSecs, true);
    }

    @Override
    public void setAge(int age) {
        FlurryAgent.setAge(age);
        Log.d(TAG, String.format("Age %d", age));
    }

    @Override
    public void setGender(byte gender) {
        FlurryAgent.setGender(gender);
        // Gender is logged as a character, so 'm' or 'f' from startUserEventAnalyzing.
        Log.d(TAG, String.format("Gender %c", (char) gender));
    }

    @Override
    public void setUserID(String userId) {
        FlurryAgent.setUserId(userId);
        Log.d(TAG, String.format("User %s", userId));
    }

    public void startUserEventAnalyzing(Context context) {
        Profile profile = ProfileService.getInstance().getCurrentProfile(false);
        UserX user = UserX.getCurrentUser();
        // User details are set only when a profile, a user and a non-blank auth token are all
        // present. The email is used as the user id only when it is not blank.
        if (profile != null && user != null && StringUtils.isNotBlank(user.getAuthToken())) {
            setAge(profile.getAge());
            // Gender 0 maps to 'm' and any other value to 'f'.
            setGender(profile.getGender() == 0 ? (byte) 'm' : (byte) 'f');
            if (StringUtils.isNotBlank(user.getEmail()))
            	setUserID(user.getEmail());
        }

        // Called even when the user details above were skipped, so the session still starts.
        initialize(context);
    }

}
