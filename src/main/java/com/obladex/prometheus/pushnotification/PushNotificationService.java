/*
 * Ties the signed-in user to Parse push notifications through a single shared instance. It derives
 * a per-user channel name, initializes the Parse SDK, registers the device once with the app's
 * backend, and subscribes or unsubscribes that channel. The channel is null when no user id is
 * available, so registration and subscribing do nothing and unsubscribing throws until a user is
 * signed in. A successful registration is stored in shared preferences, so regisAndroidDeviceAPI
 * skips the request from then on.
 */
package com.obladex.prometheus.pushnotification;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.obladex.prometheus.MainActivity;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.SpecificNotificationActivity;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.request.DeviceTokenRequestX;
import com.obladex.prometheus.utils.InternalFileUtils;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.nio.charset.Charset;

import org.apache.http.util.TextUtils;

public class PushNotificationService {

    private final static String   PARSE_PREFIX          = "M-";
    private final static String   REGISTERED_DEVICE_ID_KEY = "registered_device_id";
    private static PushNotificationService sharedService;
    
    private PushNotificationService() {
    }
    
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static PushNotificationService sharedService() {
        synchronized (PushNotificationService.class) {
            if (sharedService == null) {
                sharedService = new PushNotificationService();
            }
            return sharedService;
        }
    }
    
    /**
     * The "android id" sent to the backend is the installation UUID from Installation, not a
     * hardware identifier.
     */
    public String getAndroidId() {
        return Installation.id(PrometheusApplication.getContext());
    }
    
    public String getParseChannel() {
        String uid = UserX.getCurrentUserID();
        if (TextUtils.isEmpty(uid)) {
            return null;
        }        
        // The user id is hashed as UTF-8 bytes, and an empty hash result also yields a null
        // channel; a usable result is prefixed with PARSE_PREFIX, giving "M-" followed by the
        // hash.
        uid = InternalFileUtils.getMD5String(uid.getBytes(Charset.forName("UTF-8")));
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        uid = PARSE_PREFIX + uid;
        return uid;
    }
    
    public void initParsePushService(Context context) {
    	
    	// Sets MainActivity as the default target for pushes, then saves the current Parse
    	// installation in the background without waiting for the result.
    	Parse.initialize(context, PrometheusConfig.parseAppId, PrometheusConfig.parseClientKey);
        PushService.setDefaultPushCallback(context, MainActivity.class);
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
    
    public boolean isRegisteredDeviceId() {
        // The flag is stored as the text "true" or "false"; when nothing has been saved yet the
        // "false" default parses to false, so the device counts as unregistered.
        return Boolean.parseBoolean(SharedPreferencesUtils.sharedInstance().getInfo("registered_device", REGISTERED_DEVICE_ID_KEY, "false"));
    }
    
    public void regisAndroidDeviceAPI() {
        // Once a success has been stored, this method does nothing, so calling it on every launch
        // sends at most one successful request.
        if (!isRegisteredDeviceId()) {
            String parseKey = getParseChannel();
            if (!TextUtils.isEmpty(parseKey)) {
                Log.d("DataLoader", "fire register android device request");
                APIClientX.RegistrationAPI.registerAndroidDevice(getAndroidId(), parseKey, new RequestListener<DeviceTokenRequestX>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DataLoader", "register android device request fail");
                        // A failed request stores false, so the next call retries.
                        setRegisteredDeviceIdResult(false);
                    }

                    @Override
                    public void onResponse(DeviceTokenRequestX deviceTokenRequest) {
                        Log.d("DataLoader", "register android device request success");
                        // Success stores true. Result code 1103 sends a logout request and leaves
                        // the flag unchanged. Any other result stores false so the request is
                        // retried.
                        if (deviceTokenRequest.requestIsOK()) {
                            setRegisteredDeviceIdResult(true);
                        } else if(deviceTokenRequest.returnRespResult() == 1103) {
                            // call logout request
                            APIClientX.RegistrationAPI.logout(null);
                        } else {
                            setRegisteredDeviceIdResult(false);
                        }
                     
                    }
                });
            }
        }
    }
    
    public void setRegisteredDeviceIdResult(boolean isRegistered) {
        SharedPreferencesUtils.sharedInstance().saveInfo("registered_device", REGISTERED_DEVICE_ID_KEY, String.valueOf(isRegistered));
    }
    
    public void subscribeNotification(Context context) {
       
        // The channel is computed again for the subscribe call; both results depend only on the
        // current user id.
        if (!TextUtils.isEmpty(getParseChannel())) {
            PushService.subscribe(context, getParseChannel(), SpecificNotificationActivity.class);
        }
   	
    }
    
    public void unsubscribeNotification(Context context) throws SubscribeNullChannelException {
        // Unlike subscribeNotification, which skips silently, this reports the missing channel to
        // the caller with a checked exception.
        if (TextUtils.isEmpty(getParseChannel())) {
            throw new SubscribeNullChannelException();
        }
        PushService.unsubscribe(context, getParseChannel());
    }
}
