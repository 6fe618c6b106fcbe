/*
 * Static entry points for the app's server calls, grouped into nested classes by area:
 * registration and sign-out, profile/device/settings, serial-number fixes, goal and timeline data,
 * social features, and day-based story data. Nearly every method follows the same path: put
 * arguments into a JSONObject or a Properties map, build a request object from the matching
 * request class, optionally attach context fields to that request, then call execute(). The
 * outcome reaches the caller through the RequestListener's onResponse or onErrorResponse. Context
 * fields such as originalGoal, postProfile, goal or customData let the response side match a reply
 * to the local object that caused it. A few methods skip the request classes and add plain Volley
 * requests straight to PrometheusApi's request queue. Logout ends in a full local tear-down,
 * whatever the server answers.
 */
package com.obladex.prometheus.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.GsonBuilder;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.loadingmodules.DataLoader;
import com.obladex.prometheus.loadingmodules.NetworkRequestHandler;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.RawActivity;
import com.obladex.prometheus.models.SleepGoalProgress;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.SigninSignupActivity;
import com.obladex.prometheus.request.ActivityRequest;
import com.obladex.prometheus.request.BTLESyncFactorsRequest;
import com.obladex.prometheus.request.BTLESyncParamsRequest;
import com.obladex.prometheus.request.CalculationFactorsRequest;
import com.obladex.prometheus.request.ChangePasswordRequest;
import com.obladex.prometheus.request.ConfirmSerialNumberRequest;
import com.obladex.prometheus.request.CreateSyncLogRequest;
import com.obladex.prometheus.request.CursorRequest;
import com.obladex.prometheus.request.DeviceTokenRequestX;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.FacebookRequestX;
import com.obladex.prometheus.request.FeatureRequestX;
import com.obladex.prometheus.request.FirmwareRequest;
import com.obladex.prometheus.request.FriendUserInfoRequest;
import com.obladex.prometheus.request.GetShineStatusRequest;
import com.obladex.prometheus.request.GlobalStatsRequest;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.GoalsSearchRequest;
import com.obladex.prometheus.request.GraphItemRequest;
import com.obladex.prometheus.request.LoginRequestX;
import com.obladex.prometheus.request.LogoutRequestX;
import com.obladex.prometheus.request.MonthlyRequest;
import com.obladex.prometheus.request.NewSerialNumberRequest;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.ResetPasswordRequest;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.request.SignupRequestX;
import com.obladex.prometheus.request.SleepGoalProgressRequest;
import com.obladex.prometheus.request.SleepGoalSettingsRequest;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.request.TimeLineItemRequest;
import com.obladex.prometheus.request.UnlinkRequestX;
import com.obladex.prometheus.request.UpdateActvityTaggingTypeRequest;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.request.UserStatisticsRequest;
import com.obladex.prometheus.request.WeeklyRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.GoalService;
import com.obladex.prometheus.services.syncing.dsn.DSNFixHelper;
import com.obladex.prometheus.social.request.DownloadLeaderboardInfoRequest;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.social.request.SocialFriendFromMeRequest;
import com.obladex.prometheus.social.request.SocialFriendToMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.social.request.SocialProfilesRequest;
import com.obladex.prometheus.social.request.SocialSearchFriendOnShineRequest;
import com.obladex.prometheus.social.request.SocialSearchUsersRequest;
import com.obladex.prometheus.story.model.ActivitySessionRequest;
import com.obladex.prometheus.story.model.GraphSessionRequest;
import com.obladex.prometheus.story.model.SleepSessionRequest;
import com.obladex.prometheus.story.request.ActivityDayRequest;
import com.obladex.prometheus.story.request.AllResourcesRequest;
import com.obladex.prometheus.story.request.FoodDayRequest;
import com.obladex.prometheus.story.request.GraphDayRequest;
import com.obladex.prometheus.story.request.SleepDayRequest;
import com.obladex.prometheus.story.request.SummaryRequest;
import com.obladex.prometheus.story.request.TimelineDayRequest;
import com.obladex.prometheus.story.request.TimezoneChangeRequest;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClientX {
  /**
   * Log tag shared by every nested API class in this file.
   */
  protected static final String TAG = "APIClient";

  /**
   * Only the nested classes are used, so no instance of the outer class is ever created.
   */
  private APIClientX() {}

  /**
   * Calls for linking, signing in, signing up, passwords and sign-out, plus the local cleanup that
   * runs after sign-out.
   */
  public static class RegistrationAPI {
    /**
     * Unlike most methods here, this one lets JSONException reach the caller instead of catching
     * it. The type string is sent under the key "serverId".
     */
    public static void unlink(final String type, final RequestListener<UnlinkRequestX> listener) throws JSONException {
      JSONObject params = new JSONObject();
      params.put("serverId", type);
      final UnlinkRequestX request = new UnlinkRequestX(params, listener);
      // Caching is turned off for this request, as it is in updateFeature, uploadTimelineItems and
      // several data calls.
      request.setShouldCache(false);
      request.execute();
    }
    
    /**
     * The new password, its confirmation and the token are all sent as given; nothing is checked
     * on this side, so any mismatch has to be reported by the server through the listener.
     */
    public static void changePassword(String newPassword, String confirmPassword, String token, RequestListener<ChangePasswordRequest> listener) {
    	JSONObject params = null;
    	try {
        params = new JSONObject();
        params.put("new_password", newPassword);
        params.put("confirm_password", confirmPassword);
        params.put("token", token);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      new ChangePasswordRequest(params, listener).execute();
    }
    
    /**
     * Tears down all local session state and returns to screen 0 of the registration flow. A null
     * activity (a caller with no screen) is replaced by the application context, and the sign-in
     * screen then starts in a new task.
     */
    static protected void cleanupAndGoToSignInSignUpActivity(Activity activity) {
      // Stays null unless the current user has a Facebook id. In that case it carries the flag
      // that the sign-in screen receives, either through showScreen or as intent extras.
      Bundle bundle = null;
      Context context = activity != null ? activity : PrometheusApplication.getContext();
      
      // The shared API instance and common data are stopped and reset first, so nothing started
      // before sign-out keeps working against the old session while the stores below are wiped.
      PrometheusApi.getInstance().stop();
      CommonData.getInstance().reset();
      
      // Every notification the app has posted is cancelled, so none of them outlives the
      // signed-out account.
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancelAll();
      // The user is read before resetDatabase and the preference reset run, because those calls
      // may remove the stored user the Facebook check depends on.
      UserX localUser = UserX.getCurrentUser();
      if (localUser.getFacebookId() != null) {
        bundle = new Bundle();
        bundle.putBoolean("isFacebookLoginOut", true);
      }
      // clean up data
      BackgroundJobsHelper.stopSchedulingBackgroundSyncing(context);
      // Background sync is unscheduled on the line above, before this database reset, so no
      // scheduled job should run against the tables while they are being wiped.
      DatabaseHelper.getHelper().resetDatabase();
      
      GoalService.getInstance().clear();
      HomeDataLoader.getDefault().clearLocal();
      SharedPreferencesUtils.sharedInstance().reset();
      NetworkRequestHandler.sharedHandler().clearAllHistory();
      // The device type goes back to UN_KNOWN, so the next account starts with no device chosen.
      DeviceManager.getDefault().setCurrentDevice(EvlariaDeviceOptions.UN_KNOWN);
      DataLoader.sharedInstance().resetLoadingStatus();

      // The progress dialog opened by logout(Activity) is dismissed here. It is called with the
      // raw activity, which may be null.
      DialogUtils.dismissProgress(activity);
      if (activity != null) {
        ActivityFlowController.sharedController().showScreen(activity, 0, false, bundle);
      } else {
        // With no activity there is no flow to navigate, so the controller's saved state is
        // dropped and the sign-in screen is started directly.
        ActivityFlowController.sharedController().resetSavedState();
        Intent intent = new Intent(context, SigninSignupActivity.class);
        if (bundle != null) {
          intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
      }
    }
    
    /**
     * Sign-out for the UI. With an activity, it checks the network first and shows a progress
     * dialog. With a null activity, both steps are skipped and the request is sent anyway.
     */
    public static void logout(final Activity activity)
    {  
      if (activity != null) {
        if (!PrometheusUtils.isNetworkAvailable()) {
          DialogUtils.alertNetworkError(activity);
          // Returning here means no cleanup happens offline: the user stays signed in locally
          // until a network is available.
          return;
        } else {
          DialogUtils.alertProgress(activity, activity.getString(R.string.loading_message));
          
        }
      }
      // Both callbacks run the same cleanup, so the local session ends whether the server accepts
      // the logout or fails.
      logout(new RequestListener<LogoutRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {
          cleanupAndGoToSignInSignUpActivity(activity);
        }

        @Override
        public void onResponse(LogoutRequestX response) {
          cleanupAndGoToSignInSignUpActivity(activity);
        }
      });
    }
    
    /**
     * Builds the logout body. The device token is added only when the Android id is non-empty, so
     * an empty id produces an empty JSON object.
     */
    private static void logout(RequestListener<LogoutRequestX> listener) {
      JSONObject params = new JSONObject();
      String deviceToken = PushNotificationService.sharedService().getAndroidId();
      if (!StringUtils.isEmpty(deviceToken)) {
      try {
        params.put("device_token", deviceToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      }
      new LogoutRequestX(params, listener).execute();
    }
    
    /**
     * Sends the access token under "access_token" in a request built by the link factory on
     * FacebookRequestX, rather than the connect factory used for sign-up.
     */
    public static void linkFacebook(final String accessToken, final RequestListener<FacebookRequestX> listener) {
      JSONObject params = new JSONObject();
      
      try {
        params.put("access_token", accessToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      final FacebookRequestX request = FacebookRequestX.buildFacebookLinkedRequest(params, listener);
      
      request.execute();
    }
    
    /**
     * The email is optional: when empty or null it is left out, and only the access token is sent
     * to the connect request.
     */
    public static void signUpWithFacebook(final String email, final String accessToken, final RequestListener<FacebookRequestX> listener) {
      JSONObject params = null;
      
      try {
        params = new JSONObject();
        if (!StringUtils.isEmpty(email))
        params.put("email", email);
        params.put("access_token", accessToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      final FacebookRequestX request = FacebookRequestX.buildFacebookConnectRequest(params, listener);
      request.execute();
    }
        
    /**
     * The identify argument goes under the key "email", whatever form the caller's identifier
     * takes.
     */
    public static void login(final String identify, final String password, final RequestListener<LoginRequestX> listener) {
      JSONObject params = null;
      
      try {
        params = new JSONObject();
        params.put("email", identify);
        params.put("password", password);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      
        new LoginRequestX(params, listener).execute();
    }
        
    /**
     * Registers this device for push delivery by sending the device token together with the
     * channel id under "parse_channel".
     */
    public static void registerAndroidDevice(String deviceToken, String channelId, RequestListener<DeviceTokenRequestX> listener) {
      JSONObject params = null;

      try {
        params = new JSONObject();
        params.put("device_token", deviceToken);
        params.put("parse_channel", channelId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      new DeviceTokenRequestX(params, listener).execute();
    }
    
    /**
     * Same body shape as login ("email" and "password"), but sent through SignupRequestX.
     */
    public static void signup(final String identify, final String password, final RequestListener<SignupRequestX> listener) {
      JSONObject params = new JSONObject();
      try {
        params.put("email", identify);
        params.put("password", password);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      new SignupRequestX(params, listener).execute();
    }
    
    /**
     * Sends the email together with the app id, so the server can tell which app asked for the
     * reset.
     */
    public static void resetPassword(final String identify, String appId, final RequestListener<ResetPasswordRequest> listener) {
      JSONObject params = new JSONObject();
      try {
      params.put("email", identify);
        params.put("app_id", appId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      final ResetPasswordRequest request = new ResetPasswordRequest(params, listener);
      request.execute();
    }
  }

  /**
   * Calls for user info and statistics, profiles, devices and pedometers, sync parameters,
   * settings, feature flags, firmware and sync logs.
   */
  public static class CommonAPI {
    public static void downloadUserInfo(RequestListener<UserInfoRequestX> requestListener) {
      final UserInfoRequestX request = new UserInfoRequestX(requestListener);
      request.execute();      
    }

    public static void downloadUserStatistics(RequestListener<UserStatisticsRequest> requestListener) {
      final UserStatisticsRequest request = new UserStatisticsRequest(requestListener);
      request.execute();
    }
    
  /**
   * Sends the friend's id as the "user_id" property of a FriendUserInfoRequest. getUsetProfileInfo
   * in SocialAPI builds the same request.
   */
  public static void downloadFriendStatics(final String systemId, final RequestListener<FriendUserInfoRequest> requestListener) {
    Properties properties = new Properties();
    properties.put("user_id", systemId);
    final FriendUserInfoRequest request = new FriendUserInfoRequest(properties, requestListener);
    request.execute();
  }

  /**
   * The profile's server model is turned into JSON with the shared Gson and wrapped under
   * "profile". The Profile object itself rides on the request as postProfile, so the response
   * handler can reach the local object.
   */
  public static void createProfile(RequestListener<ProfileRequestX> listener, final Profile postProfile) {
    try {
      JSONObject mProfileJson = new JSONObject(PrometheusUtils.gson.toJson(postProfile.buildServerRequestModel()));
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("profile", mProfileJson); 
      final ProfileRequestX request = ProfileRequestX.buildCreateProfileRequest(jsonObj, listener);
      request.postProfile = postProfile;
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
      // A serialization failure is only logged: no request is sent and the listener is never
      // called, so a caller waiting on it will get no callback.
      Log.e(TAG, e.toString());
    }
  }
  
  /**
   * Same as createProfile except for the factory used; postProfile is attached the same way.
   */
  public static void updateProfile(RequestListener<ProfileRequestX> listener, final Profile postProfile) {
    try {
      JSONObject mProfileJson = new JSONObject(PrometheusUtils.gson.toJson(postProfile.buildServerRequestModel()));
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("profile", mProfileJson); 
      final ProfileRequestX request = ProfileRequestX.buildUpdateProfileRequest(jsonObj, listener);
      request.postProfile = postProfile;
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }
  }
  
  /**
   * Sends only the changed fields under "profile". The HTTP method is whatever int the caller
   * passes (a Volley Request.Method constant) and replaces the one the update factory set. No
   * postProfile is attached.
   */
  public static void uploadChangedProfile(RequestListener<ProfileRequestX> listener, final Map<String, Object> updateFields, int method) {
    try {
      JSONObject mProfileJson = new JSONObject(PrometheusUtils.gson.toJson(updateFields));
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("profile", mProfileJson); 
      final ProfileRequestX request = ProfileRequestX.buildUpdateProfileRequest(jsonObj, listener);
      request.setMethod(method);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }
  }
  
  public static void loadProfile(String profileId, RequestListener<ProfileRequestX> listener) {
    ProfileRequestX request = ProfileRequestX.buildGetProfileRequest(profileId, listener);
    request.execute();
  }

    /**
     * The device's server id is sent as "serverId". newDevice is stored on the request so the
     * response handler knows which device became current. JSONException goes to the caller.
     */
    public static void changeDeviceStatus(final Pedometer newDevice, final RequestListener<DevicesRequest> listener) throws JSONException {
      JSONObject params = new JSONObject();
      params.put("serverId", newDevice.getServerId());
      final DevicesRequest request = DevicesRequest.changeCurrentRequest(params, listener);
          request.newDevice = newDevice;
          request.execute();
      }
    
    public static void listAllDevices(RequestListener<DevicesRequest> listener) {
      DevicesRequest.listAllDeviceRequest(listener).execute();
    }
  
  /**
   * Looks up device status by serial number, passed as the "serial_number_string" property.
   */
  public static void downloadShineStatus(String serialNo, RequestListener<GetShineStatusRequest> requestListener) {
    Properties params = new Properties();
    params.put("serial_number_string", serialNo);
    GetShineStatusRequest request = new GetShineStatusRequest(params, requestListener);
    request.execute();   
  }

  /**
   * Picks create or update by the server id. A blank id (null, empty or whitespace) means the
   * pedometer is not yet on the server, so the create request is used; otherwise the update
   * request is used. Either way the full server model goes under "pedometer".
   */
  public static void createOrUpdatePedometer(final Pedometer originalData, RequestListener<PedometerRequest> listener) {
    try {
        JSONObject mPejomterJsonObj = new JSONObject(PrometheusUtils.gson.toJson(originalData.buildServerRequestModel()));
        Log.d("Pedometer", PrometheusUtils.gson.toJson(originalData));
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("pedometer", mPejomterJsonObj);
        PedometerRequest request = null;
        if(StringUtils.isBlank(originalData.getServerId())) {
          request = PedometerRequest.buildCreateRequest(jsonObj, listener);
        } else {
          request = PedometerRequest.buildUpdateRequest(jsonObj, listener);
        }
        // The local pedometer travels with the request, so the response can be applied back to it,
        // for example by storing a newly assigned server id.
        request.originalData = originalData;
        request.execute();
    } catch (JSONException e) {
        e.printStackTrace();
    }
  }
  
  /**
   * Asks for the "android_btle_sync" section of parameters, carried by a BTLESyncFactorsRequest.
   */
  public static void requestQuietSyncParams(RequestListener<BTLESyncFactorsRequest> listener) {
    Properties params = new Properties();
    params.put("section", "android_btle_sync");
    BTLESyncFactorsRequest request = new BTLESyncFactorsRequest(params, listener);
    request.execute();    
  }
  
  public static void requestCalculationFactors(RequestListener<CalculationFactorsRequest> listener) {
    CalculationFactorsRequest request = new CalculationFactorsRequest(listener);
    request.execute();
  }
  
  public static void requestBTLESyncParams(RequestListener<BTLESyncParamsRequest> listener) {
    BTLESyncParamsRequest request = new BTLESyncParamsRequest(listener);
    request.execute();
  }
  
  public static void getSettings(RequestListener<SettingsRequest> listener) {
    SettingsRequest request = SettingsRequest.buildGetSettingsRequest(listener);
    request.execute();        
  }
  
  /**
   * The field map is sent flat, not wrapped, with a "timestamp" of the current time in seconds
   * added. If the map already has a "timestamp" key, it is overwritten.
   */
  public static void updateSettings(final Map<String, Object> updateFields, RequestListener<SettingsRequest> listener) {
    JSONObject updateJson;
    try {
      updateJson = new JSONObject(PrometheusUtils.gson.toJson(updateFields));
      updateJson.put("timestamp", (long)DateUtil.getCurrentTimeInSeconds());
    SettingsRequest request = SettingsRequest.buildUpdateSettingsRequest(updateJson, listener);
    request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }
  }
  
  /**
   * Asks for settings changes between time and now. The start is also kept as startQueryTime, so
   * the response side can tell which window the reply covers.
   */
  public static void getSettingsChanges(final int time, final int now, RequestListener<SettingsRequest> listener) {
    Properties properties = new Properties();
    properties.put("start_time",time);
    properties.put("end_time",now);
    SettingsRequest request = SettingsRequest.buildGetSettingsChangeRequest(properties, listener);
    request.startQueryTime = time;
    request.execute();
  }
  
  /**
   * Fetches feature flags and passes two of them to DSNFixHelper. Errors are ignored, so the
   * helper keeps whatever values it had before.
   */
  public static void updateFeature()
  {
    final FeatureRequestX request = new FeatureRequestX(new RequestListener<FeatureRequestX>() {
       public void onResponse(FeatureRequestX response) {
         DSNFixHelper.setShouldApplyResetSNFixFlag(response.isEnabledDuplicateSerialNumberFix());
         DSNFixHelper.setSpecialFirmwareVersion(response.getSpecialFirmwareVersion());
      }

      @Override
      public void onErrorResponse(VolleyError error) {
        // do nothing
      }
     });
    request.setShouldCache(false);
    request.execute();
  }
  
  /**
   * The handler is set on a shared singleton service, so a later call replaces the handler of an
   * earlier one before start runs.
   */
  public static void downloadLatestFirmwareWithHandler(Handler h, String productName) {
    FirmwareDownloadService service = FirmwareDownloadService.sharedInstance();
    service.setDownloadFirmwareHandler(h);
    service.start(productName);
  }

  public static void downloadLatestFirmware(RequestListener<FirmwareRequest> listener, String productName) {
    FirmwareRequest.getLatestRequest(listener, productName).execute();
  }

  /**
   * Uses its own Gson with serializeNulls, so map entries whose value is null are still sent as
   * JSON null under "pedometer" instead of being dropped.
   */
  public static void updatePedometer(RequestListener<PedometerRequest> listener, final Map<String, Object> postMap) {
    JSONObject jsonObj;
    try {
      jsonObj = new JSONObject(new GsonBuilder().serializeNulls().create().toJson(postMap));
    JSONObject postJsonObj = new JSONObject();
    postJsonObj.put("pedometer", jsonObj);
      // No originalData is attached here, unlike createOrUpdatePedometer, so the response has no
      // local pedometer to write back to.
      PedometerRequest.buildUpdateRequest(postJsonObj, listener).execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The whole SyncLog is serialized as-is (not through a server model) and sent under "log". A
   * JSON failure is logged and no request goes out.
   */
  public static void pushSyncLog(final SyncLog log, RequestListener<CreateSyncLogRequest> listener)
  {
    try {
      JSONObject jsonObj = new JSONObject(PrometheusUtils.gson.toJson(log));
      JSONObject postJsonObj = new JSONObject();
      postJsonObj.put("log", jsonObj);
      
      CreateSyncLogRequest request = new CreateSyncLogRequest(postJsonObj, listener);
      request.execute();
    } catch (JSONException e) {
      Log.e(TAG, "Error when pushing sync log to server", e);
    }
  }
  }

  /**
   * Requests used when fixing duplicate device serial numbers.
   */
  public static class DSNFixAPI {
    /**
     * Confirms to the server that the given serial number is now in use.
     */
    public static void confirmUsedSerialNumber(String serialNumber, RequestListener<ConfirmSerialNumberRequest> listener) {
      JSONObject params = null;
      try {
        params = new JSONObject();
        params.put("serial_number", serialNumber);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      new ConfirmSerialNumberRequest(params, listener).execute();
    }

    /**
     * Asks for a new serial number with the fixed property device_type set to "venus".
     * requestNewShineSerialNumber below sends the same request with no properties.
     */
    public static void requestNewFlashSerialNumber(RequestListener<NewSerialNumberRequest> listener) {
      Properties params = new Properties();
      params.put("device_type", "venus");
      new NewSerialNumberRequest(params, listener).execute();
    }

    public static void requestNewShineSerialNumber(RequestListener<NewSerialNumberRequest> listener) {
      new NewSerialNumberRequest(listener).execute();
    }
  }

  /**
   * Uploads and downloads for goals, raw activity, timeline items, sleep goals, graph items,
   * cursors and weekly or monthly reports.
   */
  public static class DataAPI {
  /**
   * Sends the full tag-change history, not just the newest entry. The goal's existing list is
   * copied, the new change is appended, and all of it goes out with the new autosleep state and
   * the goal's updatedAt as a PUT to goals/<serverId>.
   */
  public static void uploadActivityTagging(Goal originalGoal, RequestListener<GoalRequest> listener, int tripleTapType, TripleTapTypeChanges typeChanges) {
    List<TripleTapTypeChanges> mTripleTapTypeChangeList = new ArrayList<>();
    if (originalGoal.getTripleTapTypeChanges() != null) {
      // The list is copied instead of appended to in place, so the goal's own list is left
      // unchanged; only the request carries the added entry.
      mTripleTapTypeChangeList.addAll(originalGoal.getTripleTapTypeChanges());
    }
    mTripleTapTypeChangeList.add(typeChanges);
    // The local goal takes the new state before the server answers, so it shows the change even if
    // the PUT later fails.
    originalGoal.setAutoSleepState(tripleTapType);
    // A LinkedHashMap keeps the three keys in insertion order when Gson writes them.
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("autosleepState", tripleTapType);
    map.put("tripleTapTypeChanges", mTripleTapTypeChangeList);
    map.put("updatedAt", originalGoal.getUpdatedAt());
    
    try {
      
      JSONObject mGoalJsonObj = new JSONObject(PrometheusUtils.gson.toJson(map));
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("goal", mGoalJsonObj);
      GoalRequest request = new GoalRequest(jsonObj, "goals/" + originalGoal.getServerId(), listener);
      request.setMethod(Method.PUT);
      request.originalGoal = originalGoal;
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();      
    }
  }
  
  /**
   * Three cases. With no server id, the whole goal is created. With pending updateFields, only
   * those fields are sent as a PUT. With neither, the listener is answered at once and no network
   * call is made.
   */
  public static void uploadGoal(Goal goalOrig, RequestListener<GoalRequest> listener) {
    try {
      GoalRequest request;
      String serverId = goalOrig.getServerId();
      JSONObject jsonObj = new JSONObject();
      if (StringUtils.isBlank(serverId)) {
        jsonObj.put("goal", new JSONObject(PrometheusUtils.gson.toJson(goalOrig
            .buildServerRequestModel())));
        request = new GoalRequest(jsonObj, listener);
        Log.i(TAG, "attemptUpdateGoalToServer:Send a post request to create goal",
            goalOrig);
      } else {
        // updateFields holds the fields changed since the last upload. When present, only they go
        // to the server.
        if (goalOrig.getUpdateFields() != null) {
          JSONObject mGoalJsonObj = new JSONObject(
              PrometheusUtils.gson.toJson(goalOrig.getUpdateFields()));
          // The pending fields are cleared once the body is built, so a later call sends nothing
          // more unless new fields are set.
          goalOrig.setUpdateFields(null);
          jsonObj.put("goal", mGoalJsonObj);
          request = new GoalRequest(jsonObj, "goals/" + goalOrig.getServerId(),
              listener);
          request.setMethod(Method.PUT);
          Log.i(TAG, "attemptUpdateGoalToServer:Send a put request to update goal",
              goalOrig);
        } else {
          // nothing changed: answer the listener directly without a server call
          request = new GoalRequest(null, "goals/" + goalOrig.getServerId(), listener) ;
          request.setMethod(Method.PUT);
          Log.i(TAG, "attemptUpdateGoalToServer:Send a put request to update goal",
              goalOrig);
          request.goal = goalOrig;
          request.customData = String.valueOf(goalOrig.getStartTime());
          // The made-up reply uses status 200 and the same goal and customData a real reply would
          // carry. Callers therefore take the same success path, synchronously, inside this call.
          request.statusCode = 200;
          request.originalGoal = goalOrig;
          listener.onResponse(request);
          return;
        }
      }
      request.originalGoal = goalOrig;
      // customData is the goal's start time as text, for example "1700000000", which the response
      // side can use to match the reply to a day.
      request.customData = String.valueOf(goalOrig.getStartTime());
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends one raw activity under "data" with the minute offset to goals/<goalId>/raw_data. The
   * time range is kept on the request both as fields and as customData.
   */
  public static void uploadRawData(final int minuteOffset, final RawActivity rawActivity, long startTime, long endTime, String goalId, RequestListener<ActivityRequest> listener) {
      try {
        JSONObject mRawActivityJsonObj = new JSONObject(PrometheusUtils.gson.toJson(rawActivity));
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("data", mRawActivityJsonObj);
        jsonObj.put("minute_offset", minuteOffset);

        ActivityRequest request = new ActivityRequest(jsonObj
                , "goals/" +  goalId + "/raw_data", listener);
        request.startTime = startTime;
        request.endTime = endTime;
        // The range is written as start-end; startTime 1000 and endTime 1060 give customData
        // "1000-1060".
        request.customData = String.format("%d-%d", startTime, endTime);
        request.execute();
        
      } catch (JSONException e) {
        e.printStackTrace();
        Log.e(TAG, e.toString());
      }

    }
  
  /**
   * Sends all given items in one POST to timeline_items/batch_insert. Each is turned into its
   * server model first, and the original list rides along as queryList so the reply can be matched
   * to the local items.
   */
  public static void uploadTimelineItems(final List<TimeLineItem> queryList, RequestListener<TimeLineItemRequest> listener) {
    try {
      List<Object> list = new ArrayList<>();
      for (TimeLineItem item : queryList) {
        list.add(item.buildServerRequestModel());
      }
      // An empty queryList still sends a request, with "timeline_items" set to an empty array.
      JSONArray mRequestJsonArr = new JSONArray(PrometheusUtils.gson.toJson(list));
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("timeline_items", mRequestJsonArr);
      TimeLineItemRequest request = new TimeLineItemRequest(jsonObj,
          "timeline_items/batch_insert", listener);
      request.setMethod(Method.POST);
      request.queryList = queryList;
      request.setShouldCache(false);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends one item's server model as a PUT to timeline_items/<serverId>, keeping the original on
   * the request. With a null server id the path becomes "timeline_items/null".
   */
  public static void updateTimeLineItem(TimeLineItem originalData, RequestListener<TimeLineItemRequest> listener) {
    try {
      String serverId = originalData.getServerId();
      String localId = originalData.getLocalId();
      Log.i("alex.smith","serverId is "+serverId + " localId is "+localId);
      JSONObject jsonObj = new JSONObject(PrometheusUtils.gson.toJson(originalData.buildServerRequestModel()));
      JSONObject putJsonObj = new JSONObject();
      putJsonObj.put("timeline_item", jsonObj);
      TimeLineItemRequest request = new TimeLineItemRequest(putJsonObj, "timeline_items/" + serverId, listener);
      request.originalData = originalData;
      request.setMethod(Method.PUT);
      request.setShouldCache(false);
      request.execute();
      Log.i("alex.smith","request execute");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
 
  public static void getGlobalStats(RequestListener<GlobalStatsRequest> listener) {
    GlobalStatsRequest request = GlobalStatsRequest.buildGetGlobalStatsRequest(listener);
    request.execute();
  }
  
  /**
   * Creates a sleep goal progress with a POST under "goal_progress". No local object is attached,
   * so the reply is handled without a reference to the progress that was sent.
   */
  public static void uploadSleepGoalProgresses(final SleepGoalProgress progress, RequestListener<SleepGoalProgressRequest> listener) {
    try {
      JSONObject jsonObj = new JSONObject(PrometheusUtils.gson.toJson(progress.buildServerRequestModel()));
      JSONObject postJsonObj = new JSONObject();
      postJsonObj.put("goal_progress", jsonObj);
      SleepGoalProgressRequest request = new SleepGoalProgressRequest(postJsonObj, listener);
      request.setMethod(Method.POST);
      request.setShouldCache(false);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Updates an existing progress by server id with a PUT, keeping the original as originProgress
   * for the response side.
   */
  public static void updateSleepGoalProgresses(final SleepGoalProgress originProgress, RequestListener<SleepGoalProgressRequest> listener) {
    try {
      JSONObject jsonObj = new JSONObject(PrometheusUtils.gson.toJson(originProgress.buildServerRequestModel()));
      JSONObject postJsonObj = new JSONObject();
      postJsonObj.put("goal_progress", jsonObj);
      SleepGoalProgressRequest request = new SleepGoalProgressRequest(postJsonObj, originProgress.getServerId(),listener);
      request.originProgress = originProgress;
      request.setMethod(Method.PUT);
      request.setShouldCache(false);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The window starts 12*60*60 = 43200 before the goal's start and ends at the goal's end, so
   * items logged shortly before the goal began are included. A goal starting at 100000 asks from
   * 56800.
   */
  public static void downloadTimelineItems(final Goal queryGoal, RequestListener<TimeLineItemRequest> listener) {
    Properties params = new Properties();
    params.put("startTime", (Long)(queryGoal.getStartTime() - 12*60*60));
    params.put("endTime", (Long)(queryGoal.getEndTime()));
    TimeLineItemRequest request = new TimeLineItemRequest(params, listener);
    request.goal = queryGoal;
    request.customData = String.valueOf(request.goal.getStartTime());
    request.execute();
  }
  
  /**
   * Uses the goal's own start and end as the range.
   */
  public static void downloadTimelineItemsWithType(final Goal queryGoal, final int itemType, RequestListener<TimeLineItemRequest> listener) {
    downloadTimelineItemsWithType(queryGoal, queryGoal.getStartTime(), queryGoal.getEndTime(), itemType, listener);
  }
  
  /**
   * The query starts 24*60*60 = 86400 earlier than startTime, but request.startTime keeps the
   * unpadded value. With startTime 200000, the server is asked from 113600 while the request
   * remembers 200000.
   */
  public static void downloadTimelineItemsWithType(final Goal queryGoal, final long startTime, final long endTime, final int itemType, RequestListener<TimeLineItemRequest> listener) {
    Properties params = new Properties();
    params.put("startTime", (Long)((startTime - 24*60*60)));
    params.put("endTime", (Long)(endTime));
    // Item type is sent as given, with no check here.
    params.put("itemType", (Integer)itemType);
    TimeLineItemRequest request = new TimeLineItemRequest(params, listener);
    request.startTime = startTime;
    request.endTime = endTime;
    request.goal = queryGoal;
    request.execute();
  }

  /**
   * The settings object is serialized whole under "goal_settings", sent as a POST, and kept on the
   * request.
   */
  public static void uploadSleepGoalSettings(final GoalSettings sleepGoalSettings, RequestListener<SleepGoalSettingsRequest> listener) {
    try {
      JSONObject jsonObj = new JSONObject(PrometheusUtils.gson.toJson(sleepGoalSettings));
      JSONObject postJsonObj = new JSONObject();
      postJsonObj.put("goal_settings", jsonObj);
      SleepGoalSettingsRequest request = new SleepGoalSettingsRequest(postJsonObj, listener);
      request.sleepGoalSettings = sleepGoalSettings;
      request.setMethod(Method.POST);
      request.setShouldCache(false);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public static void getSleepGoalSettings(RequestListener<SleepGoalSettingsRequest> listener) {
    // A null body with caching off; the request class decides how it fetches the settings.
    SleepGoalSettingsRequest request = new SleepGoalSettingsRequest(null, listener);
    request.setShouldCache(false);
    request.execute();
  }
  
  /**
   * Asks for progresses inside the goal's exact start and end, with no padding, unlike the
   * timeline downloads. The goal and its start time (as customData) stay on the request.
   */
  public static void getSleepGoalProgressesByGoal(final Goal goal, RequestListener<SleepGoalProgressRequest> listener) {
    Properties params = new Properties();
    params.put("startTime", (Long)(goal.getStartTime()));
    params.put("endTime", (Long)(goal.getEndTime()));
    SleepGoalProgressRequest request = new SleepGoalProgressRequest(params, listener);
    request.goal = goal;
    request.customData = String.valueOf(request.goal.getStartTime());
    request.setShouldCache(false);
    request.execute();
  }
  
  /**
   * Same window as getSleepGoalProgressesByGoal, for graph items; customData is the start time.
   */
  public static void loadGraphItemsByGoal(final Goal goal, RequestListener<GraphItemRequest> listener) {
    Properties params = new Properties();
    params.put("startTime", (Long)(goal.getStartTime()));
    params.put("endTime", (Long)(goal.getEndTime()));
    GraphItemRequest request = new GraphItemRequest(params, listener);
    request.goal = goal;
    request.customData = String.valueOf(request.goal.getStartTime());
    request.setShouldCache(false);
    request.execute();
  }
  
  /**
   * Caching is off, so each call asks the server again.
   */
  public static void loadCursors(RequestListener<CursorRequest> listener) {
    CursorRequest request = new CursorRequest(listener);
    request.setShouldCache(false);
    request.execute();
  }
  
  /**
   * A blank or null startDate uses the constructor with no properties, leaving the request class
   * to pick the period.
   */
  public static void loadMonthlyReport(String startDate, RequestListener<MonthlyRequest> requestListener) {
    MonthlyRequest request;
    if(StringUtils.isNotBlank(startDate)) {
      Properties params = new Properties();
      params.put("startDate", startDate);
      request = new MonthlyRequest(params, requestListener);
    } else {
    request = new MonthlyRequest(requestListener);
    }
    request.execute();
  }
  
  /**
   * Same rule as loadMonthlyReport: the date is sent only when it is not blank.
   */
  public static void loadWeeklyReport(String startDate, RequestListener<WeeklyRequest> requestListener) {
    WeeklyRequest request;
    if(StringUtils.isNotBlank(startDate)) {
      Properties params = new Properties();
      params.put("startDate", startDate);
      request = new WeeklyRequest(params, requestListener);
    } else {
      request = new WeeklyRequest(requestListener);
    }
    request.execute();
  }
  
  /**
   * The first argument is passed on as customData, whatever its name, and no goal is attached.
   */
  public static void searchGoal(String goalServerId, long todayCacheGoalClosetTime, RequestListener<GoalsSearchRequest> listener) {
    searchGoal(goalServerId, todayCacheGoalClosetTime, listener, null);
  }
  
  public static void searchGoal(String queryCustomData, long todayCacheGoalClosetTime, RequestListener<GoalsSearchRequest> listener,Goal queryGoal) {
    Properties params = new Properties();
    // Only an end time is sent, one day (86400) after the given time; 1700000000 gives endTime
    // 1700086400. No start time is sent.
    params.put("endTime", (Long)(86400 + todayCacheGoalClosetTime));
    GoalsSearchRequest request = new GoalsSearchRequest(params, listener);
    request.customData = queryCustomData;
    // queryGoal is attached only when supplied, so the response side must allow it to be null.
    if (queryGoal != null)
    {
      request.queryGoal = queryGoal;
    }
    request.execute();
  }
  
  /**
   * Each bound is optional: a null start or end is simply left out of the properties, so passing
   * both as null sends no time filter at all.
   */
  public static void searchGoal(String queryCustomData, Long startTime, Long endTime, RequestListener<GoalsSearchRequest> listener) {
    Properties params = new Properties();
    if (startTime != null) {
      params.put("startTime", startTime);
    }
    if (endTime != null) {
      params.put("endTime", endTime);
    }
    GoalsSearchRequest request = new GoalsSearchRequest(params, listener);
    request.customData = queryCustomData;
    request.execute();
  }
  
  /**
   * The server id and new type go straight into UpdateActvityTaggingTypeRequest, which is then
   * sent as a POST.
   */
  public static void updateActivityTaggingType(String serverId, int newType, RequestListener<UpdateActvityTaggingTypeRequest> listener)
  {
    UpdateActvityTaggingTypeRequest request = new UpdateActvityTaggingTypeRequest(serverId, newType, listener);
    request.setMethod(Method.POST);
    request.execute();
  }
  }

  /**
   * Friendship actions, leaderboard, feed, user search and profiles, plus start-up notifications
   * to linked fitness services.
   */
  public static class SocialAPI {
  /**
   * Every friendship action here sends the friend id as "friend_id" and also keeps it as
   * customData, so the response handler knows which friend the reply is about.
   */
  public static void acceptFriend(String friendId, RequestListener<SocialFriendshipRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("friend_id", friendId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SocialFriendshipRequest request = SocialFriendshipRequest.buildAcceptFriendShipRequest(params, listener);
    request.customData = friendId;
    request.execute();
  }

  /**
   * Builds the same delete-friendship request as deleteFriendRequest; the two methods differ only
   * in name.
   */
  public static void cancleFriendRequest(String friendId, RequestListener<SocialFriendshipRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("friend_id", friendId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SocialFriendshipRequest request = SocialFriendshipRequest.buildDeleteFriendShipRequest(params, listener);
    request.customData = friendId;
    request.execute();
  }

  public static void createFriendRequest(String friendId, RequestListener<SocialFriendshipRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("friend_id", friendId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SocialFriendshipRequest request = SocialFriendshipRequest.buildCreateFriendShipRequest(params, listener);
    request.customData = friendId;
    request.execute();
  }

  public static void deleteFriendRequest(String friendId, RequestListener<SocialFriendshipRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("friend_id", friendId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SocialFriendshipRequest request = SocialFriendshipRequest.buildDeleteFriendShipRequest(params, listener);
    request.customData = friendId;
    request.execute();
  }

  /**
   * Properties stay null unless the average user is asked for, so the request is built with null
   * properties in that case.
   */
  public static void downloadLeaderboardInfo(boolean includeAvgUser, RequestListener<DownloadLeaderboardInfoRequest> requestListener) {
    Properties param = null;

    if (includeAvgUser){
      param = new Properties();
      param.put("include_avg_user", "true");
    }

    final DownloadLeaderboardInfoRequest request = new DownloadLeaderboardInfoRequest(param, requestListener);
    request.execute();
  }

  /**
   * The before value goes straight to the factory method on DownloadWorldFeedRequest; this method
   * adds nothing.
   */
  public static void downloadWorldFeed(Long before, RequestListener<DownloadWorldFeedRequest> listener) {
    DownloadWorldFeedRequest.requestWorldFeedBefore(before, listener).execute();
  }

  /**
   * A plain Volley StringRequest to the public Graph API, asking only for the cover field. It is
   * added straight to the shared queue, so the caller's Volley listeners get the raw response
   * string instead of a RequestListener callback.
   */
  public static void getFacebookCover(String facebookId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
    StringRequest request = new StringRequest(Method.GET,
        String.format("https://graph.facebook.com/%s?fields=cover", facebookId), listener, errorListener);
    PrometheusApi.getInstance().getRequestQueue().add(request);
  }

  public static void getUserProfiles(String userId, RequestListener<SocialProfilesRequest> listener) {
    Properties params = new Properties();
    params.put("user_id", userId);
    new SocialProfilesRequest(params, listener).execute();
  }

  /**
   * Builds the same request as CommonAPI.downloadFriendStatics, with the id under "user_id".
   */
  public static void getUsetProfileInfo(String userId, RequestListener<FriendUserInfoRequest> listener) {
    Properties params = new Properties();
    params.put("user_id", userId);
    new FriendUserInfoRequest(params, listener).execute();
  }

  public static void ignoreFriend(String friendId, RequestListener<SocialFriendshipRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("friend_id", friendId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SocialFriendshipRequest request = SocialFriendshipRequest.buildIgnoreFriendShipRequest(params, listener);
    request.customData = friendId;
    request.execute();
  }

  /**
   * Tells a linked fitness service that the app started, at most once per window. It returns early
   * with no signed-in user or when the last notice was too recent.
   */
  public static void pullMapMyFitnessData() {
    String userId = UserX.getCurrentUserID();
    if (StringUtils.isBlank(userId)) {
      return;
    }
    // Defaults to 0 when nothing is stored, so the first call after install or a preference reset
    // always passes the check.
    long lastSynced = SharedPreferencesUtils.sharedInstance().getLong("shared_ref", "appgallery_mmf_last_synced", 0L);
    long now = DateUtil.getCurrentTimeInSeconds();
    // notify at most once every two minutes
    if ((int) ((now - lastSynced) / 60L) < 2) {
      return;
    }
    // The time is saved before the request is sent, so a failed notice still holds back the next
    // one for the full window.
    SharedPreferencesUtils.sharedInstance().saveLong("shared_ref", "appgallery_mmf_last_synced", now);
    JSONObject params = new JSONObject();
    try {
      params.put("userId", userId);
      params.put("api_key", PrometheusConfig.apiKey);
      params.put("event", "on_app_start");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // A raw Volley JSON POST to the configured notify URL with the user id, API key and event
    // name. Success and error are only logged and nothing is returned to the caller.
    JsonObjectRequest request = new JsonObjectRequest(Method.POST, PrometheusConfig.mapmyfitnessNotifyUrl, params,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            Log.d(TAG, "MMF pull request sented");
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "MMF pull request error");
          }
        });
    PrometheusApi.getInstance().getRequestQueue().add(request);
  }

  /**
   * Same throttle and request as pullMapMyFitnessData, but with its own preference key and notify
   * URL, so the two services are timed separately.
   */
  public static void pullRunkeeperData() {
    String userId = UserX.getCurrentUserID();
    if (StringUtils.isBlank(userId)) {
      return;
    }
    long lastSynced = SharedPreferencesUtils.sharedInstance().getLong("shared_ref", "appgallery_runkeeper_last_synced", 0L);
    long now = DateUtil.getCurrentTimeInSeconds();
    // notify at most once every two minutes
    if ((int) ((now - lastSynced) / 60L) < 2) {
      return;
    }
    SharedPreferencesUtils.sharedInstance().saveLong("shared_ref", "appgallery_runkeeper_last_synced", now);
    JSONObject params = new JSONObject();
    try {
      params.put("userId", userId);
      params.put("api_key", PrometheusConfig.apiKey);
      params.put("event", "on_app_start");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JsonObjectRequest request = new JsonObjectRequest(Method.POST, PrometheusConfig.runkeeperNotifyUrl, params,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            Log.d(TAG, "RunKeeper pull request sented");
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "RunKeeper pull request error");
          }
        });
    PrometheusApi.getInstance().getRequestQueue().add(request);
  }

  /**
   * Uses buildDeleteFriendRequest, a different factory from the one behind cancleFriendRequest and
   * deleteFriendRequest.
   */
  public static void removeFriend(String friendId, RequestListener<SocialFriendshipRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("friend_id", friendId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SocialFriendshipRequest request = SocialFriendshipRequest.buildDeleteFriendRequest(params, listener);
    request.customData = friendId;
    request.execute();
  }

  public static void searchFriendFromMe(RequestListener<SocialFriendFromMeRequest> listener) {
    new SocialFriendFromMeRequest(listener).execute();
  }

  public static void searchFriendToMe(RequestListener<SocialFriendToMeRequest> listener) {
    new SocialFriendToMeRequest(listener).execute();
  }

  /**
   * Always asks for the average user to be included in the friend list.
   */
  public static void searchFriends(RequestListener<SocialFriendsRequest> listener) {
    Properties params = new Properties();
    params.put("include_avg_user", "true");
    new SocialFriendsRequest(params, listener).execute();
  }

  public static void searchFriendsOnShine(RequestListener<SocialSearchFriendOnShineRequest> listener) {
    new SocialSearchFriendOnShineRequest(listener).execute();
  }

  /**
   * The keyword goes to the server as given, with no blank check; an empty keyword is still sent.
   */
  public static void searchUsers(String keyword, RequestListener<SocialSearchUsersRequest> listener) {
    Properties params = new Properties();
    params.put("keyword", keyword);
    new SocialSearchUsersRequest(params, listener).execute();
  }

  /**
   * Same body as CommonAPI.uploadChangedProfile, but keeps the update factory's own HTTP method.
   */
  public static void updateUserProfile(Map<String, Object> updateFields, RequestListener<ProfileRequestX> listener) {
    try {
      JSONObject mProfileJson = new JSONObject(PrometheusUtils.gson.toJson(updateFields));
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("profile", mProfileJson);
      ProfileRequestX.buildUpdateProfileRequest(jsonObj, listener).execute();
    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }
  }
  }

  /**
   * Day-based story data: batch reads over a date range, batch inserts of session data, edits and
   * deletes of single sessions, timezone changes and retries of failed inserts.
   */
  public static class StoryAPI {
  /**
   * The batch-get methods send start_date and end_date. The day-resource ones also send a
   * resource_type naming the kind, such as "activity", "food", "graph", "sleep", "timeline" or
   * "all".
   */
  public static void batchGetActivityDay(String startDate, String endDate, RequestListener<ActivityDayRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", startDate);
    params.put("end_date", endDate);
    params.put("resource_type", "activity");
    ActivityDayRequest.buildBatchGetRequest(params, listener).execute();
  }

  public static void batchGetAllResource(String startDate, String endDate, RequestListener<AllResourcesRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", startDate);
    params.put("end_date", endDate);
    params.put("resource_type", "all");
    AllResourcesRequest request = AllResourcesRequest.buildBatchGetAllResourcesRequest(params, listener);
    // The end date is kept as customData, so the response can be matched to the range it closes.
    request.customData = endDate;
    request.execute();
  }

  /**
   * The summary reads send no resource_type. The three summary methods differ only in the factory
   * (daily, weekly, monthly) and keep both days on the request.
   */
  public static void batchGetDailySummary(String pStartDay, String pEndDay, RequestListener<SummaryRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", pStartDay);
    params.put("end_date", pEndDay);
    SummaryRequest request = SummaryRequest.buildBatchGetDailyRequest(params, listener);
    request.pStartDay = pStartDay;
    request.pEndDay = pEndDay;
    request.execute();
  }

  public static void batchGetFoodDay(String startDate, String endDate, RequestListener<FoodDayRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", startDate);
    params.put("end_date", endDate);
    params.put("resource_type", "food");
    FoodDayRequest.buildBatchGetRequest(params, listener).execute();
  }

  public static void batchGetGraphDay(String startDate, String endDate, RequestListener<GraphDayRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", startDate);
    params.put("end_date", endDate);
    params.put("resource_type", "graph");
    GraphDayRequest.buildBatchGetRequest(params, listener).execute();
  }

  public static void batchGetMonthlySummary(String pStartDay, String pEndDay, RequestListener<SummaryRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", pStartDay);
    params.put("end_date", pEndDay);
    SummaryRequest request = SummaryRequest.buildBatchGetMonthlyRequest(params, listener);
    request.pStartDay = pStartDay;
    request.pEndDay = pEndDay;
    request.execute();
  }

  public static void batchGetSleepDay(String startDate, String endDate, RequestListener<SleepDayRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", startDate);
    params.put("end_date", endDate);
    params.put("resource_type", "sleep");
    SleepDayRequest.buildBatchGetRequest(params, listener).execute();
  }

  public static void batchGetTimelineDay(String pStartDay, String pEndDay, RequestListener<TimelineDayRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", pStartDay);
    params.put("end_date", pEndDay);
    params.put("resource_type", "timeline");
    TimelineDayRequest request = TimelineDayRequest.buildBatchGetRequest(params, listener);
    request.pStartDay = pStartDay;
    request.pEndDay = pEndDay;
    request.execute();
  }

  public static void batchGetWeeklySummary(String pStartDay, String pEndDay, RequestListener<SummaryRequest> listener) {
    Properties params = new Properties();
    params.put("start_date", pStartDay);
    params.put("end_date", pEndDay);
    SummaryRequest request = SummaryRequest.buildBatchGetWeeklyRequest(params, listener);
    request.pStartDay = pStartDay;
    request.pEndDay = pEndDay;
    request.execute();
  }

  /**
   * The session body is serialized once. The same string builds the request's JSON and is handed
   * to initialPostRequest with the number 1, where graph uses 3 and sleep uses 2.
   */
  public static void batchInsertActivityDay(ActivitySessionRequest sessionRequest, RequestListener<ActivityDayRequest> listener) {
    try {
      // A JSON failure here means no request is sent and the listener never hears back.
      String body = PrometheusUtils.gson.toJson(sessionRequest);
      ActivityDayRequest request = ActivityDayRequest.buildBatchInsertRequest(new JSONObject(body), listener);
      request.initialPostRequest(1, body);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void batchInsertGraphDay(GraphSessionRequest sessionRequest, RequestListener<GraphDayRequest> listener) {
    try {
      String body = PrometheusUtils.gson.toJson(sessionRequest);
      GraphDayRequest request = GraphDayRequest.buildBatchInsertRequest(new JSONObject(body), listener);
      request.initialPostRequest(3, body);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void batchInsertSleepDay(SleepSessionRequest sessionRequest, RequestListener<SleepDayRequest> listener) {
    try {
      String body = PrometheusUtils.gson.toJson(sessionRequest);
      SleepDayRequest request = SleepDayRequest.buildBatchInsertRequest(new JSONObject(body), listener);
      request.initialPostRequest(2, body);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Fully qualified because the simple name ActivitySessionRequest is already imported from the
   * story.model package for batchInsertActivityDay's body type.
   */
  public static void deleteActivitySession(String sessionId,
      RequestListener<com.obladex.prometheus.story.request.ActivitySessionRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("id", sessionId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Only the session id is sent, as "id".
    com.obladex.prometheus.story.request.ActivitySessionRequest.buildDeleteRequest(params, listener).execute();
  }

  public static void deleteSleepSession(String sessionId,
      RequestListener<com.obladex.prometheus.story.request.SleepSessionRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("id", sessionId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    com.obladex.prometheus.story.request.SleepSessionRequest.buildDeleteRequest(params, listener).execute();
  }

  /**
   * Sends the session's server id and activity type together with the editing start and end times
   * as "start_time" and "end_time".
   */
  public static void editActivitySession(ActivitySession session,
      RequestListener<com.obladex.prometheus.story.request.ActivitySessionRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("id", session.getServerId());
      params.put("activity_type", session.getActivityType());
      params.put("start_time", session.getEditingStartTime());
      params.put("end_time", session.getEditingEndTime());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    com.obladex.prometheus.story.request.ActivitySessionRequest.buildEditRequest(params, listener).execute();
  }

  /**
   * Sleep edits send no type, and their keys are "edited_start_time" and "edited_end_time" instead
   * of the plain names used for activity edits.
   */
  public static void editSleepSession(SleepSession session,
      RequestListener<com.obladex.prometheus.story.request.SleepSessionRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("id", session.getServerId());
      params.put("edited_start_time", session.getEditingStartTime());
      params.put("edited_end_time", session.getEditingEndTime());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    com.obladex.prometheus.story.request.SleepSessionRequest.buildEditRequest(params, listener).execute();
  }

  /**
   * Sends the day's date, the moment of change and the offsets before and after. The session is
   * kept on the request so the reply can update it.
   */
  public static void insertTimezoneChange(TimelineSession session, RequestListener<TimezoneChangeRequest> listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("date", session.getTimelineDay().getDate());
      params.put("timestamp", session.getTimestamp());
      params.put("before_timezone_offset", session.getBeforeTimezoneOffset());
      params.put("after_timezone_offset", session.getAfterTimezoneOffset());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    TimezoneChangeRequest request = TimezoneChangeRequest.buildInsertTimezoneChangeRequest(params, listener);
    request.session = session;
    request.execute();
  }

  /**
   * Rebuilds the insert from a stored body string. Instead of calling initialPostRequest, it tags
   * the request's failedPostRequest with the given call id.
   */
  public static void retryInsertActivityDay(String body, String callId, RequestListener<ActivityDayRequest> listener) {
    try {
      ActivityDayRequest request = ActivityDayRequest.buildBatchInsertRequest(new JSONObject(body), listener);
      request.failedPostRequest.setCallId(callId);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same retry pattern as retryInsertActivityDay, for graph days.
   */
  public static void retryInsertGraphDay(String body, String callId, RequestListener<GraphDayRequest> listener) {
    try {
      GraphDayRequest request = GraphDayRequest.buildBatchInsertRequest(new JSONObject(body), listener);
      request.failedPostRequest.setCallId(callId);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same retry pattern, for sleep days; an unparsable body is only printed and nothing is sent.
   */
  public static void retryInsertSleepDay(String body, String callId, RequestListener<SleepDayRequest> listener) {
    try {
      SleepDayRequest request = SleepDayRequest.buildBatchInsertRequest(new JSONObject(body), listener);
      request.failedPostRequest.setCallId(callId);
      request.execute();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  }

}
