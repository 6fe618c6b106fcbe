/*
 * Downloads the user's info from the server, stores each part through local services off the main
 * thread, and tells registered observers whether the load succeeded. loadUserInfo first checks a
 * persisted flag and reports success at once if it is set. Otherwise it marks the request as
 * running in a shared map under a lock, shows a progress dialog when not in foreground mode, and
 * starts the download. The listener either clears the mark and reports failure, or passes the
 * result to a background task. That task saves the data, clears the mark, sets the flag and
 * reports success; clearTimesRecord resets both mark and flag so the next call downloads again.
 */
package com.obladex.prometheus.services;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.request.UserInfoRequest;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * this class is used to manage the requests which lead to saving data to the local
 * database
 * 
 */
public class GlobalRequestManager {
    /**
     * result is true after a save completes or when the flag was already set, and false when the
     * download fails.
     */
    public class UserInfoLoadingEvent {
        public boolean result;
    }

    public interface UserInfoRequestObserver {
        public void onNotify(UserInfoLoadingEvent event);
    }

    private static GlobalRequestManager sDefaultInstance;

    private static final String GLOBAL_REQUEST_USER_INFO = "user_info";

    /**
     * The presence of a key, not its value, means the request is running; most accesses
     * synchronize on this map itself.
     */
    private Map<String, Boolean> loadingStatusArray = new HashMap<String, Boolean>();

    private List<UserInfoRequestObserver> userInfoRequestObservers;
    private SharedPreferencesUtils sharedInstance;

    private GlobalRequestManager() {
        sharedInstance = SharedPreferencesUtils.sharedInstance();
        // Observers can add or remove themselves inside onNotify without a
        // ConcurrentModificationException, because iteration walks a snapshot.
        userInfoRequestObservers = new CopyOnWriteArrayList<UserInfoRequestObserver>();
    }

    public static GlobalRequestManager getDefault() {
        // Creation runs under the class lock so that concurrent first calls share one instance.
        synchronized (GlobalRequestManager.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new GlobalRequestManager();
            }
            return sDefaultInstance;
        }
    }

    /**
     * Observers are called in turn on the calling thread, and all of them receive the same event
     * object.
     */
    private void postUserInfoLoadFinishedEvent(boolean result) {
        UserInfoLoadingEvent event = new UserInfoLoadingEvent();
        event.result = result;
        for (UserInfoRequestObserver observer : userInfoRequestObservers) {
            observer.onNotify(event);
        }
    }

    private void removeFromStatusMap(String key) {
        synchronized (loadingStatusArray) {
            Boolean value = loadingStatusArray.get(key);
            if (value != null) {
                loadingStatusArray.remove(key);
            }
        }

    }

    private void saveUserInfoToLocal(UserInfoRequest userInfoRequest) {
        // save social profile
        Profile profile = userInfoRequest.profile;
        SocialProfile socialProfile = null;
        if (profile != null) {
            // When profile is null this step is skipped, and socialProfile is still passed on as
            // null.
            socialProfile = userInfoRequest.profile.deriveSocialProfile();
            // attach statistics
            socialProfile.setStatistics(userInfoRequest.statistics);
        }
        SocialProfileService.getDefault().saveSocialProfile(socialProfile);
        SocialProfileService.getDefault().saveThirdParties(userInfoRequest.thirdParties);

        // profile
        ProfileService.getInstance().saveProfileFromServer(userInfoRequest.profile);
        // pedometer
        PedometerService.getInstance().savePedometerFromServer(userInfoRequest.pedometer);
        // device type
        if (userInfoRequest.pedometer != null) {
            // Runs only when a pedometer came back; the device type comes from its model.
            DeviceManager.getDefault().initialDeviceType(userInfoRequest.pedometer.getDeviceModel());
        }
        // goal
        GoalCalculationManager.getDefault().syncServerToLocal(userInfoRequest.lastGoal);
        // user
        User.saveUserFromServer(userInfoRequest.user);
        
        // sleep
        GoalSettings sleepGoal = null;
        // The sleep goal is the entry keyed "2"; a missing map or entry leaves it null.
        if (userInfoRequest.goalSettingsList != null && userInfoRequest.goalSettingsList.get("2") != null) {
            sleepGoal = userInfoRequest.goalSettingsList.get("2");
        }
        SleepGoalService.getDefault().saveSleepGoalSettingsFromServer(sleepGoal);

    }

    public void addUserInfoRequestObserver(UserInfoRequestObserver observer) {
        userInfoRequestObservers.add(observer);
    }

    public void clearTimesRecord() {
        loadingStatusArray.clear();
        sharedInstance.reset("com.obladex.prometheus.services.GlobalRequestManager.launchapp");
    }

    public void clearUserInfoRequestObserver() {
        userInfoRequestObservers.clear();
    }

    public boolean isRunning() {
        boolean returnValue = false;
        synchronized (loadingStatusArray) {
            // Gives true only while a download or its save is in progress.
            if (loadingStatusArray.get(GLOBAL_REQUEST_USER_INFO) != null) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * load user info, profile, goal, pedometer
     */
    public void loadUserInfo(boolean foreground, Activity activity) {
        // Once a save has finished, later calls skip the network until clearTimesRecord resets
        // this flag.
        if (sharedInstance.getBoolean("com.obladex.prometheus.services.GlobalRequestManager.launchapp",
                GLOBAL_REQUEST_USER_INFO, false)) {
            // user info was already loaded successfully before, just report success
            postUserInfoLoadFinishedEvent(true);
            return;
        }

        synchronized (loadingStatusArray) {
            // A second call made while the load is running returns here, with no new download and
            // no dialog.
            if (loadingStatusArray.get(GLOBAL_REQUEST_USER_INFO) == null) {
                if (!foreground) {
                    DialogUtils.alertProgress(activity, R.string.loading_message, false);
                }
            } else {
                return;
            }
            // The mark is set inside the lock before the download starts, so a concurrent caller
            // sees it.
            loadingStatusArray.put(GLOBAL_REQUEST_USER_INFO, true);
            APIClient.CommonAPI.downloadUserInfo(userInfoRequestListener);
        }

    }

    public void removeUserInfoRequestObserver(UserInfoRequestObserver observer) {
        userInfoRequestObservers.remove(observer);
    }

    private RequestListener<UserInfoRequest> userInfoRequestListener = new RequestListener<UserInfoRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The flag stays unset, so a later loadUserInfo call retries the download.
            removeFromStatusMap(GLOBAL_REQUEST_USER_INFO);
            postUserInfoLoadFinishedEvent(false);
        }

        @Override
        public void onResponse(UserInfoRequest result) {
            // THREAD_POOL_EXECUTOR lets the save run in parallel with other AsyncTasks instead of
            // on the default serial executor.
            new SaveUserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    };

    private class SaveUserInfoTask extends AsyncTask<UserInfoRequest, Void, String> {

        @Override
        protected String doInBackground(UserInfoRequest... params) {
            UserInfoRequest request = params[0];
            saveUserInfoToLocal(request);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // This runs on the main thread after the save; clearing the mark and setting the flag
            // before notifying means an observer that calls loadUserInfo again gets immediate
            // success.
            removeFromStatusMap(GLOBAL_REQUEST_USER_INFO);
            sharedInstance.saveBoolean("com.obladex.prometheus.services.GlobalRequestManager.launchapp",
                    GLOBAL_REQUEST_USER_INFO, true);

            postUserInfoLoadFinishedEvent(true);
        }

    }

}
