/*
 * Runs the start-up load of global data and reports, through PrometheusBus, when it has all
 * finished. loadGlobalData fires user info, devices, settings changes, science factor, device
 * registration and home data requests together. Two atomic counters track what is still
 * outstanding. Each network callback or bus event decrements its own counter.
 * GlobleDataLoadFinishedEvent is posted by whichever decrement leaves both counters at zero.
 * loadResultMap remembers which requests have succeeded, so their guarded fire methods can skip
 * them.
 */
package com.obladex.prometheus.loadingmodules;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.VolleyError;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.event.DailyDataLoadFinishedEvent;
import com.obladex.prometheus.story.event.SummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * DataLoader is responsible for loading all kinds of data from server.
 * It also maintains loading progress so it can report the progress if needed.
 *
 */
public class DataLoader {
    public static final String TAG = "DataLoader";

    public static final String DATA_LOAD_REQUEST_PROFILE = "req_profile";
    public static final String DATA_LOAD_REQUEST_USERINFO = "req_userinfo";
    public static final String DATA_LOAD_REQUEST_LATESTFW = "req_latestfw";
    public static final String DATA_LOAD_REQUEST_ALLDEVICES = "req_alldevices";
    public static final String DATA_LOAD_REQUEST_REGISTER_DEVICE = "req_register_device";

    public static final String DATA_LOAD_SETTINGS_CHANGES = "req_settings_changes";
    public static final String DATA_LOAD_SETTINGS = "req_settings";
    
    private static DataLoader sharedInstance;

    /**
     * Outstanding global requests; loadGlobalData sets it to 2: one slot for the user info and
     * profile chain, one for devices.
     */
    private AtomicInteger loadingStatus;
    /**
     * Outstanding home-screen loads, set to 2 by fireLoadHomeData: the daily data event and the
     * summary event.
     */
    private AtomicInteger homeLoadingStatus;
    /**
     * Only the presence of a key matters to hasLoaded; values are always true.
     */
    private Map<String, Boolean> loadResultMap;

    private PedometerService pedometerService;

    /**
     * Each outcome calls updateRequestStatus exactly once, releasing the devices slot. A failure
     * skips setLoadedStatus, so hasLoaded stays false for devices.
     */
    private RequestListener<DevicesRequest> devicesListener = new RequestListener<DevicesRequest>() {

        @Override
        public void onResponse(DevicesRequest response) {
            Log.d(TAG, "all devices request success");

            pedometerService.saveDevicesFromServer(response.devices);

            setLoadedStatus(DATA_LOAD_REQUEST_ALLDEVICES);

            // Runs after saveDevicesFromServer, so the model number it reads is taken after the
            // server devices are stored.
            fireLatestFwRequest();

            updateRequestStatus();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "all devices request fail");

            updateRequestStatus();
        }
    };

    /**
     * Success does not decrement the counter itself; the profile request it starts carries that
     * decrement. The user-info slot is therefore held until the profile returns. A failure
     * releases it directly.
     */
    private RequestListener<UserInfoRequestX> userInfoRequestListener = new RequestListener<UserInfoRequestX>() {

        @Override
        public void onResponse(UserInfoRequestX response) {
            Log.d(TAG, "user info request success");

            UserX.saveUserFromServer(response.userId, response.email);
            
            SocialProfileService service = SocialProfileService.getDefault();
            
            service.saveThirdParties(response.thirdParties);
            
            setLoadedStatus(DATA_LOAD_REQUEST_USERINFO);
            
            APIClientX.CommonAPI.loadProfile(response.userId,
                    getProfileListener);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "user info request fail");

            updateRequestStatus();
        }
    };

    /**
     * Both branches decrement, closing the user info chain begun in userInfoRequestListener.
     */
    private RequestListener<ProfileRequestX> getProfileListener = new RequestListener<ProfileRequestX>() {

        @Override
        public void onResponse(ProfileRequestX response) {
            ProfileService.getInstance().saveProfileFromServer(response.profile);

            updateRequestStatus();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "user profile request fail");

            updateRequestStatus();
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler downloadFirmwareHandler = new Handler() {
        public void handleMessage(
                Message message) {
            Log.d(TAG,
                    String.format(
                            "download firmware request message : %d",
                            message.what));
        };
    };


    /**
     * Not counted in loadingStatus, so it never delays the global finished event. A failure leaves
     * the key unmarked, so a later fireLoadSettingsChange sends the request again.
     */
    private RequestListener<SettingsRequest> settingsChangesRequestListener = new RequestListener<SettingsRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "settings request fail");
        }

        @Override
        public void onResponse(SettingsRequest response) {
            // Stored settings from startQueryTime onward are deleted before the server changes are
            // saved, replacing that window instead of duplicating it.
            QueryManagerX.getInstance().deleteSettingsFrom(response.startQueryTime);

            for (Settings settings : response.settingsChanges) {
                QueryManagerX.getInstance().save(settings);
            }
            
            setLoadedStatus(DATA_LOAD_SETTINGS_CHANGES);
        }
    };

    private DataLoader() {
        loadResultMap = new HashMap<String, Boolean>();

        pedometerService = PedometerService.getInstance();
        loadingStatus = new AtomicInteger(0);
        homeLoadingStatus = new AtomicInteger(0);
    }

    private void fireAllDevicesRequest() {
        if (!hasLoaded(DATA_LOAD_REQUEST_ALLDEVICES)) {
            Log.d(TAG, "fire all devices request");
            loadingStatus.incrementAndGet();
            APIClientX.CommonAPI.listAllDevices(devicesListener );
        }
    }

    private void fireLatestFwRequest() {
        String modelNumber = pedometerService.getModelNumber();
        
        if (StringUtils.isNotBlank(modelNumber)) {
            Log.d(TAG, "fire latest fw request");

            APIClientX.CommonAPI.downloadLatestFirmwareWithHandler(downloadFirmwareHandler, modelNumber);
        }
    }

    /**
     * The counter is set to 2 before either load starts, so each finished event has a count to
     * decrement.
     */
    private void fireLoadHomeData() {
        Log.d(TAG, "fire load home data");

        homeLoadingStatus.set(2);
        //fire request
        HomeDataLoader.getDefault().loadDataFromToday();
        SummaryService.getInstance().loadFromToday();
        
        // Registration lets the two @Subscribe handlers receive the finished events;
        // updateHomeRequestStatus unregisters once both have arrived.
        PrometheusBus.main.register(this);
    }
    
    private void fireLoadSettingsChange() {
        if (!hasLoaded(DATA_LOAD_SETTINGS_CHANGES)) {
            Log.d(TAG, "fire settings changes request");
          
            // When the last successful sync time is 0, the window falls back to 30 days before
            // now.
            long lastSyncTime = pedometerService.getCurrentPedometer().getLastSuccessfulSyncedTime();
            
            // fall back to the last 30 days when never synced
            if (lastSyncTime == 0) {
                lastSyncTime = DateUtil.getTimeBeforeDays(30);
            }
            
            // The start time is narrowed to int for the API call, while the end time is passed as
            // returned.
            APIClientX.CommonAPI.getSettingsChanges((int)lastSyncTime
                    , DateUtil.getCurrentTimeInSeconds(), settingsChangesRequestListener);
        }
    }

    private void fireRegisterDevice() {
        PushNotificationService.sharedService().regisAndroidDeviceAPI();
        PushNotificationService.sharedService().subscribeNotification(PrometheusApplication.getContext());
    }

    private void fireScienceFactorRequest() {        
        FactorManager.checkParamsFromServer();
    }

    private void fireUserInfoRequest() {
        if (!hasLoaded(DATA_LOAD_REQUEST_USERINFO)) {
            Log.d(TAG, "fire user info request");
            loadingStatus.incrementAndGet();
            APIClientX.CommonAPI.downloadUserInfo(userInfoRequestListener);
        }
    }

    public static DataLoader sharedInstance() {
        synchronized (DataLoader.class) {
            if (null == sharedInstance) {
                sharedInstance = new DataLoader();
            }
            return sharedInstance;
        }
    }

    /**
     * The second home event takes the counter from 1 to 0, unregisters from the bus, and posts the
     * global event only if loadingStatus is already 0. Otherwise updateRequestStatus posts it
     * later.
     */
    private void updateHomeRequestStatus() {
        Log.d(TAG, "updateHomeRequestStatus");
        
        if (homeLoadingStatus.decrementAndGet() == 0) {
            //unregister from bus
            PrometheusBus.main.unregister(this);
           
            if (loadingStatus.get() == 0) {
                Log.d(TAG, "post global data load finish event");
                
                PrometheusBus.main.post(new GlobleDataLoadFinishedEvent());
            }
        }
    }

    /**
     * update loading status
     */
    private void updateRequestStatus() {
        // Example: devices finish (2→1), then the profile (1→0) while home is still 2, so nothing
        // is posted. The second home event later finds loadingStatus at 0 and posts.
        if (loadingStatus.decrementAndGet() == 0 && homeLoadingStatus.get() == 0) {
            /*
             * if all request for global profile data (user profile/devices)
             * and required data for home screen finished then post global profile data load
             * finished event
             * 
             */
            PrometheusBus.main.post(new GlobleDataLoadFinishedEvent());
        }
    }
    
    @Subscribe
    public void handleOnHomeDataLoadFinished(DailyDataLoadFinishedEvent event) {
        Log.d(TAG, "handleOnHomeDataLoadFinished");
        
        updateHomeRequestStatus();
    }

    @Subscribe
    public void handleOnSummaryDataLoadFinished(SummaryDataInitialFinishedEvent event) {
        Log.d(TAG, "handleOnSummaryDataLoadFinished");
        
        updateHomeRequestStatus();
   }

    public boolean hasLoaded(String key) {
        if (null != loadResultMap.get(key)) {
            return true;
        }

        return false;
    }

    /**
     * True while either counter is above zero; the null checks guard both fields.
     */
    public boolean isLoading() {
        if ((null != loadingStatus && loadingStatus.get() > 0)
                || (null != homeLoadingStatus && homeLoadingStatus.get() > 0 )) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * User info and devices are requested directly, not through the hasLoaded-guarded fire
     * methods, so every call fetches them again.
     */
    public boolean loadGlobalData() {
        Log.d(TAG, "load global data");
        
        //request user info and user profile from server
        loadingStatus.set(2);

        APIClientX.CommonAPI.downloadUserInfo(userInfoRequestListener);
        
        //request devices from server
        APIClientX.CommonAPI.listAllDevices(devicesListener );
        
        //request settings changes from server
        fireLoadSettingsChange();

        //get science factor from server
        fireScienceFactorRequest();

        //register device
        fireRegisterDevice();
        
        //init home screen data
        fireLoadHomeData();

        // Usually true, since both counters were just set to 2; it would be false only if every
        // counter had already been decremented to zero.
        return isLoading();
    }

    /**
     * Zeroes only loadingStatus and forgets all loaded keys; homeLoadingStatus and any bus
     * registration stay as they are.
     */
    public void resetLoadingStatus() {
        loadingStatus.set(0);
        loadResultMap.clear();
    }

    public void setLoadedStatus(String key) {
        loadResultMap.put(key, true);
    }

}
