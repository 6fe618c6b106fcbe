/*
 * Builds and sends the app's server calls: each static method turns caller arguments or app models
 * into either a JSON body or a Properties query map, wraps it in a typed request object together
 * with the caller's RequestListener, and calls execute(), so the result reaches the caller only
 * through that listener. Bodies are usually made by serializing a model's
 * buildServerRequestModel() with PrometheusUtils.gson, reparsing the string as a JSONObject and
 * nesting it under one root key such as "profile" or "goal". Methods also set the HTTP method and
 * caching, and attach context fields (customData, goal, originalGoal, queryList) for the listener
 * to read back. A few calls skip the typed requests and add plain Volley requests straight to
 * PrometheusApi's shared queue. The two pull methods share throttle timestamps kept in
 * SharedPreferencesUtils.
 */
package com.obladex.prometheus.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.loadingmodules.NetworkRequestHandler;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.RawActivity;
import com.obladex.prometheus.models.SleepGoalProgress;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.request.ActivityRequest;
import com.obladex.prometheus.request.BTLESyncParamsRequest;
import com.obladex.prometheus.request.CalculationFactorsRequest;
import com.obladex.prometheus.request.ChangePasswordRequest;
import com.obladex.prometheus.request.ConfirmSerialNumberRequest;
import com.obladex.prometheus.request.CreateSyncLogRequest;
import com.obladex.prometheus.request.CursorRequest;
import com.obladex.prometheus.request.DeviceTokenRequest;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.FacebookRequest;
import com.obladex.prometheus.request.FeatureRequest;
import com.obladex.prometheus.request.FirmwareRequest;
import com.obladex.prometheus.request.GetShineStatusRequest;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.GoalsSearchRequest;
import com.obladex.prometheus.request.GraphItemRequest;
import com.obladex.prometheus.request.LoginRequest;
import com.obladex.prometheus.request.MonthlyRequest;
import com.obladex.prometheus.request.NewSerialNumberRequest;
import com.obladex.prometheus.request.ProfileRequest;
import com.obladex.prometheus.request.ResetPasswordRequest;
import com.obladex.prometheus.request.SignupRequest;
import com.obladex.prometheus.request.SleepGoalProgressRequest;
import com.obladex.prometheus.request.SleepGoalSettingsRequest;
import com.obladex.prometheus.request.TimeLineItemRequest;
import com.obladex.prometheus.request.UnlinkRequest;
import com.obladex.prometheus.request.UpdateActvityTaggingTypeRequest;
import com.obladex.prometheus.request.UserInfoRequest;
import com.obladex.prometheus.request.WeeklyRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.GoalService;
import com.obladex.prometheus.services.syncing.dsn.DSNFixHelper;
import com.obladex.prometheus.social.request.DownloadLeaderboardInfoRequest;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.social.request.SocialFriendAcceptRequest;
import com.obladex.prometheus.social.request.SocialFriendAddRequest;
import com.obladex.prometheus.social.request.SocialFriendDeleteRequest;
import com.obladex.prometheus.social.request.SocialFriendFromMeRequest;
import com.obladex.prometheus.social.request.SocialFriendIgnoreRequest;
import com.obladex.prometheus.social.request.SocialFriendToMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.social.request.SocialProfileRequest;
import com.obladex.prometheus.social.request.SocialProfilesRequest;
import com.obladex.prometheus.social.request.SocialSearchFriendOnShineRequest;
import com.obladex.prometheus.social.request.SocialSearchUsersRequest;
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

/**
 * Holds no state besides TAG and is never instantiated; request builders are grouped by area in
 * static nested classes, all called statically.
 */
public class APIClient {
    /**
     * Log tag shared by the log calls in every nested class.
     */
    protected static final String TAG = "APIClient";

    private APIClient() {
    }

    /**
     * Requests about the user's devices, firmware, profile, sync logs and server-side
     * configuration.
     */
    public static class CommonAPI {
        /**
         * Unlike most methods here, a JSONException from building the body is thrown to the caller
         * rather than caught. The newDevice field lets the listener get back the Pedometer that
         * was switched to, since the body carries only its serverId.
         */
        public static void changeDeviceStatus(Pedometer newDevice,
                                              RequestListener<DevicesRequest> listener) throws JSONException {
            JSONObject id = new JSONObject();
            id.put("serverId", newDevice.getServerId());
            DevicesRequest req = DevicesRequest.changeCurrentRequest(id, listener);
            req.newDevice = newDevice;
            req.execute();
        }

        /**
         * Sends the whole profile as a new record. Same body as updateProfile; only the HTTP
         * method differs (POST here, PUT there).
         */
        public static void createProfile(RequestListener<ProfileRequest> listener, Profile profile) {
            //Send Profile to server
            JSONObject profileJson = null;
            try {
                // Gson gives a JSON string and JSONObject reparses it, because the request
                // constructors take org.json objects rather than Gson trees.
                profileJson =
                        new JSONObject(PrometheusUtils.gson.toJson(profile.buildServerRequestModel()));
                JSONObject root = new JSONObject();
                // The server expects the profile fields nested under a "profile" key, not at the
                // top level.
                root.put("profile", profileJson);

                ProfileRequest request = new ProfileRequest(root, listener);
                request.setMethod(Request.Method.POST);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Asks the server for the newest firmware info for deviceType; the outcome reaches the
         * listener.
         */
        public static void downloadLatestFirmware(RequestListener<FirmwareRequest> listener, String deviceType) {
            FirmwareRequest request = FirmwareRequest.getLatestRequest(listener, deviceType);
            request.execute();
        }

        /**
         * Unlike downloadLatestFirmware, no request listener is used. The Handler is installed on
         * the shared FirmwareDownloadService instance before start(deviceType) runs, and progress
         * and results go through it.
         */
        public static void downloadLatestFirmwareWithHandler(Handler handler, String deviceType) {
            FirmwareDownloadService downloadService = FirmwareDownloadService.sharedInstance();
            downloadService.setDownloadFirmwareHandler(handler);
            downloadService.start(deviceType);
        }

        /**
         * The serial number goes as the query parameter serial_number_string, not in a body.
         */
        public static void downloadShineStatus(String serialNumberString, RequestListener<GetShineStatusRequest> listener) {
            Properties params = new Properties();
            params.put("serial_number_string", serialNumberString);
            GetShineStatusRequest request = new GetShineStatusRequest(params, listener);
            request.execute();
        }

        /**
         * Fetches the current user's info; no parameters or body are built here.
         */
        public static void downloadUserInfo(RequestListener<UserInfoRequest> listener) {
            UserInfoRequest request = new UserInfoRequest(listener);
            request.execute();
        }

        /**
         * Lists every device linked to the account through the DevicesRequest factory.
         */
        public static void listAllDevices(RequestListener<DevicesRequest> listener) {
            DevicesRequest request = DevicesRequest.listAllDeviceRequest(listener);
            request.execute();
        }

        /**
         * The SyncLog itself is serialized, not a server request model, and nested under "log". On
         * a JSON failure the error is logged with its exception and nothing is sent.
         */
        public static void pushSyncLog(SyncLog log, RequestListener<CreateSyncLogRequest> listener) {
            try {
                JSONObject logJson = new JSONObject(PrometheusUtils.gson.toJson(log));
                JSONObject root = new JSONObject();
                root.put("log", logJson);

                CreateSyncLogRequest request = new CreateSyncLogRequest(root, listener);
                request.execute();
            } catch (JSONException e) {
                Log.e(TAG, "Error when pushing sync log to server", e);
            }
        }

        /**
         * Fetches the parameters used for BLE syncing; the caller handles the result in its
         * listener.
         */
        public static void requestBTLESyncParams(RequestListener<BTLESyncParamsRequest> listener) {
            BTLESyncParamsRequest request = new BTLESyncParamsRequest(listener);
            request.execute();
        }

        /**
         * Fetches calculation factors from the server; no parameters are built.
         */
        public static void requestCalculationFactors(RequestListener<CalculationFactorsRequest> listener) {
            CalculationFactorsRequest request = new CalculationFactorsRequest(listener);
            request.execute();
        }

        /**
         * Takes no caller listener: the response is applied directly to DSNFixHelper's static
         * settings, so later serial-number-fix checks see the server's values.
         */
        public static void updateFeature() {
            FeatureRequest request = new FeatureRequest(new RequestListener<FeatureRequest>() {
                @Override
                public void onResponse(FeatureRequest result) {
                    // Two server values are copied over: whether the duplicate-serial-number fix
                    // is enabled, and the special firmware version that goes with it.
                    DSNFixHelper.setShouldApplyResetSNFixFlag(result.isEnabledDuplicateSerialNumberFix());
                    DSNFixHelper.setSpecialFirmwareVersion(result.getSpecialFirmwareVersion());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged at info level, so DSNFixHelper keeps whatever values
                    // it held before the call.
                    Log.i(TAG, error.toString());
                }
            });

            // Caching is turned off for this request, so a stored response is not reused in place
            // of asking the server again.
            request.setShouldCache(false);
            request.execute();
        }

        /**
         * Same serialization path as createProfile, but sent with PUT, so the full profile model
         * replaces the stored one.
         */
        public static void updateProfile(RequestListener<ProfileRequest> listener, Profile profile) {
            //Send Profile to server
            JSONObject profileJson = null;
            try {
                profileJson =
                        new JSONObject(PrometheusUtils.gson.toJson(profile.buildServerRequestModel()));
                JSONObject root = new JSONObject();
                root.put("profile", profileJson);

                ProfileRequest request = new ProfileRequest(root, listener);
                request.setMethod(Request.Method.PUT);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Sends only the changed fields in updateMap, wrapped under "profile", using the HTTP
         * method the caller passes (for example Request.Method.PUT or Request.Method.PATCH
         * constants from Volley).
         */
        public static void uploadChangedProfile(RequestListener<ProfileRequest> listener, Map<String, Object> updateMap, int method) {
            try {
                JSONObject changeJson =
                        new JSONObject(PrometheusUtils.gson.toJson(updateMap));
                JSONObject root = new JSONObject();
                root.put("profile", changeJson);

                ProfileRequest request = new ProfileRequest(root, listener);
                request.setMethod(method);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }

        }


    }

    /**
     * Requests for the social features: friends, searches, feeds, leaderboards, profiles and pulls
     * from linked partner services.
     */
    public static class SocialAPI {
        /**
         * The id is stored in customData as well as passed to the constructor, so the request
         * object handed to the listener still shows which user it was about.
         */
        public static void acceptFriend(String followedId, RequestListener<SocialFriendAcceptRequest> listener) {
            SocialFriendAcceptRequest request = new SocialFriendAcceptRequest(followedId, listener);
            request.customData = followedId;
            request.execute();
        }

        /**
         * Same pattern as acceptFriend: customData carries followingId back on the request.
         */
        public static void addFriend(String followingId, RequestListener<SocialFriendAddRequest> listener) {
            SocialFriendAddRequest request = new SocialFriendAddRequest(followingId, listener);
            request.customData = followingId;
            request.execute();
        }

        /**
         * When isIncludeAvgUser is false the Properties stay null and are passed as null, so no
         * include_avg_user parameter is sent; when true it is sent as the string "true".
         */
        public static void downloadLeaderboardInfo(boolean isIncludeAvgUser, RequestListener<DownloadLeaderboardInfoRequest> listener) {
            Properties properties = null;
            if (isIncludeAvgUser) {
                properties = new Properties();
                properties.put("include_avg_user", "true");
            }
            DownloadLeaderboardInfoRequest request = new DownloadLeaderboardInfoRequest(properties, listener);
            request.execute();
        }

        /**
         * Building the request is left to the requestWorldFeedBefore factory, which receives
         * fromEpoch unchanged.
         */
        public static void downloadWorldFeed(Long fromEpoch, RequestListener<DownloadWorldFeedRequest> listener) {
            DownloadWorldFeedRequest request = DownloadWorldFeedRequest.requestWorldFeedBefore(fromEpoch, listener);
            request.execute();
        }

        /**
         * Fetches the cover photo info of a Facebook user from the Graph API.
         */
        public static void getFacebookCover(String facebookId, final Response.Listener<String> successListener, final Response.ErrorListener errorListener) {
            // Built as a plain Volley StringRequest and added straight to the shared queue, so it
            // skips execute() and the RequestListener types, and the caller gets the raw response
            // string. facebookId is inserted into the Graph API path exactly as given.
            StringRequest request = new StringRequest(Request.Method.GET, String.format("https://graph.facebook.com/%s?fields=cover", facebookId),
                    successListener, errorListener);

            PrometheusApi.getInstance().getRequestQueue().add(request);
        }

        /**
         * Passes straight to APIClientX.SocialAPI.getUserProfiles with the same arguments.
         */
        public static void getUserProfiles(String ids, RequestListener<SocialProfilesRequest> listener) {
            APIClientX.SocialAPI.getUserProfiles(ids, listener);
        }

        /**
         * Same pattern as acceptFriend: customData carries ignoredId back on the request.
         */
        public static void ignoreFriend(String ignoredId, RequestListener<SocialFriendIgnoreRequest> listener) {
            SocialFriendIgnoreRequest request = new SocialFriendIgnoreRequest(ignoredId, listener);
            request.customData = ignoredId;
            request.execute();
        }

        /**
         * Posts an on_app_start event for the current user to a notify URL from PrometheusConfig.
         * It is throttled to at most one post per two minutes by a timestamp under
         * "appgallery_mmf_last_synced", and nothing is reported back to the caller.
         */
        public static void pullMapMyFitnessData() {
            String userId = User.getCurrentUserID();
            // With no logged-in user the method returns before touching the stored timestamp, so
            // the first call after login is not throttled by this check.
            if(StringUtils.isBlank(userId)){
                return;
            }
            // The default of 0 means a first-ever call sees a very large gap and always passes the
            // throttle.
            long lastSyncedTS = SharedPreferencesUtils.sharedInstance().getLong("shared_ref", "appgallery_mmf_last_synced", 0);
            long currentTS = DateUtil.getCurrentTimeInSeconds();
            int interval = 2;
            // Timestamps are in seconds and integer division truncates. Example: a gap of 119
            // seconds gives 1 minute and returns; 120 seconds gives 2 and proceeds. If the saved
            // time is later than now, the result is negative and calls are skipped until the clock
            // catches up.
            int minutesPassed = (int)((currentTS - lastSyncedTS)/60);

            if (minutesPassed < interval){
                return;
            }
            // The timestamp is saved before the request is queued, so the two-minute window starts
            // even if the POST later fails.
            SharedPreferencesUtils.sharedInstance().saveLong("shared_ref", "appgallery_mmf_last_synced", currentTS);

            // The body holds the user id, the app's API key and the fixed event name on_app_start.
            JSONObject params = new JSONObject();
            try {
                params.put("userId", userId);
                params.put("api_key", PrometheusConfig.apiKey);
                params.put("event", "on_app_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both callbacks only log, so success and failure look the same to callers of this
            // method.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, PrometheusConfig.mapmyfitnessNotifyUrl, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d(TAG, "MMF pull request sented");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(TAG, "MMF pull request error");
                }
            });
            // Added directly to the shared Volley queue instead of going through a typed request's
            // execute().
            PrometheusApi.getInstance().getRequestQueue().add(request);
        }

        /**
         * Same flow as pullMapMyFitnessData but with its own timestamp key and notify URL, so the
         * two throttles run independently: one can post while the other is still inside its
         * window.
         */
        public static void pullRunkeeperData() {
            String userId = User.getCurrentUserID();
            if (StringUtils.isBlank(userId)){
                return;
            }

            long lastSyncedTS = SharedPreferencesUtils.sharedInstance().getLong("shared_ref", "appgallery_runkeeper_last_synced", 0);
            long currentTS = DateUtil.getCurrentTimeInSeconds();
            int interval = 2;
            // Same truncating minute math as the other pull. Example: last sync 1000, now 1150
            // gives 150/60 = 2 minutes, which passes.
            int minutesPassed = (int)((currentTS - lastSyncedTS)/60);

            if (minutesPassed < interval){
                return;
            }
            // Saved before queuing, so a failed post still starts the two-minute window.
            SharedPreferencesUtils.sharedInstance().saveLong("shared_ref", "appgallery_runkeeper_last_synced", currentTS);

            JSONObject params = new JSONObject();
            try {
                params.put("userId", userId);
                params.put("api_key", PrometheusConfig.apiKey);
                params.put("event", "on_app_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Callbacks only log; the caller gets no result.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, PrometheusConfig.runkeeperNotifyUrl, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d(TAG, "RunKeeper pull request sented");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(TAG, "RunKeeper pull request error");
                }
            });
            PrometheusApi.getInstance().getRequestQueue().add(request);
        }

        /**
         * Same pattern as acceptFriend: customData carries unfollowUserId back on the request.
         */
        public static void removeFriend(String unfollowUserId, RequestListener<SocialFriendDeleteRequest> listener) {

            SocialFriendDeleteRequest request = new SocialFriendDeleteRequest(unfollowUserId, listener);
            request.customData = unfollowUserId;
            request.execute();
        }

        /**
         * No parameters; the request class decides which friend list comes back.
         */
        public static void searchFriendFromMe(RequestListener<SocialFriendFromMeRequest> listener) {
            SocialFriendFromMeRequest request = new SocialFriendFromMeRequest(listener);
            request.execute();
        }

        /**
         * No parameters; the request class decides which friend list comes back.
         */
        public static void searchFriendToMe(RequestListener<SocialFriendToMeRequest> listener) {
            SocialFriendToMeRequest request = new SocialFriendToMeRequest(listener);
            request.execute();
        }

        /**
         * include_avg_user is always sent as "true" here, unlike downloadLeaderboardInfo where it
         * is optional.
         */
        public static void searchFriends(RequestListener<SocialFriendsRequest> listener) {
            Properties params = new Properties();
            params.put("include_avg_user", "true");
            SocialFriendsRequest request = new SocialFriendsRequest(params, listener);
            request.execute();
        }

        /**
         * No parameters are built here; the request class supplies everything.
         */
        public static void searchFriendsOnShine(RequestListener<SocialSearchFriendOnShineRequest> listener) {
            SocialSearchFriendOnShineRequest request = new SocialSearchFriendOnShineRequest(listener);
            request.execute();
        }

        /**
         * The search text is sent as the keyword query parameter exactly as given.
         */
        public static void searchUsers(String key, RequestListener<SocialSearchUsersRequest> listener) {
            Properties params = new Properties();
            params.put("keyword", key);
            SocialSearchUsersRequest request = new SocialSearchUsersRequest(params, listener);
            request.execute();
        }

        /**
         * Wraps the changed fields under "profile" like uploadChangedProfile, but setMethod is
         * never called, so the request keeps its class's default method. A JSON failure logs and
         * sends nothing.
         */
        public static void updateUserProfile(Map<String, Object> updateMap, RequestListener<SocialProfileRequest> listener) {
            JSONObject changeJson = null;
            try {
                changeJson =
                        new JSONObject(PrometheusUtils.gson.toJson(updateMap));
                JSONObject root = new JSONObject();
                root.put("profile", changeJson);

                SocialProfileRequest request = new SocialProfileRequest(root, listener);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Requests for goals, timeline items, graph items, sleep progress and settings, cursors,
     * reports and raw activity uploads.
     */
    public static class DataAPI {
        /**
         * The query window starts 43200 seconds before the goal and ends at its end. The goal and
         * its unshifted start time ride along on the request.
         */
        public static void downloadTimelineItems(Goal goal, RequestListener<TimeLineItemRequest> listener) {
            Properties params = new Properties();
            // start half a day before the goal
            params.put("startTime", goal.getStartTime() - 43200L);
            params.put("endTime", goal.getEndTime());
            TimeLineItemRequest request = new TimeLineItemRequest(params, listener);
            request.goal = goal;
            // customData keeps the goal's real start, not the shifted query start, so the listener
            // can match the response to the goal.
            request.customData = String.valueOf(goal.getStartTime());
            request.execute();
        }

        /**
         * Convenience overload that uses the goal's own start and end as the window.
         */
        public static void downloadTimelineItemsWithType(Goal goal, int itemType,
                                                         RequestListener<TimeLineItemRequest> listener) {
            downloadTimelineItemsWithType(goal, goal.getStartTime(), goal.getEndTime(), itemType, listener);
        }

        /**
         * Here the query start moves back a full 86400 seconds, and itemType filters the items.
         * Example: startTime 200000 queries from 113600 to endTime.
         */
        public static void downloadTimelineItemsWithType(Goal goal, long startTime, long endTime, int itemType,
                                                         RequestListener<TimeLineItemRequest> listener) {
            Properties params = new Properties();
            // start one day before startTime
            params.put("startTime", startTime - 86400L);
            params.put("endTime", endTime);
            params.put("itemType", itemType);
            TimeLineItemRequest request = new TimeLineItemRequest(params, listener);
            // The request stores the unshifted bounds, so the listener can tell the requested
            // range apart from the widened query.
            request.startTime = startTime;
            request.endTime = endTime;
            request.goal = goal;
            request.execute();
        }

        /**
         * Unlike the timeline calls, the goal's window is used without any shift. customData holds
         * the goal's local id, and caching is off.
         */
        public static void getSleepGoalProgressesByGoal(Goal goal, RequestListener<SleepGoalProgressRequest> listener) {
            Properties params = new Properties();
            params.put("startTime", goal.getStartTime());
            params.put("endTime", goal.getEndTime());
            SleepGoalProgressRequest request = new SleepGoalProgressRequest(params, listener);
            request.goal = goal;
            request.customData = goal.getLocalId();
            request.setShouldCache(false);
            request.execute();
        }

        public static void getSleepGoalSettings(RequestListener<SleepGoalSettingsRequest> listener) {
            // Built with null parameters, so no query values are added; caching is off.
            SleepGoalSettingsRequest request = new SleepGoalSettingsRequest(null, listener);
            request.setShouldCache(false);
            request.execute();
        }

        /**
         * Loads the server's cursors with caching off, so each call asks the server again.
         */
        public static void loadCursors(RequestListener<CursorRequest> listener) {
            CursorRequest request = new CursorRequest(listener);
            request.setShouldCache(false);
            request.execute();
        }

        /**
         * Same unshifted goal window as getSleepGoalProgressesByGoal; customData holds the start
         * time as a string, and caching is off.
         */
        public static void loadGraphItemsByGoal(Goal goal, RequestListener<GraphItemRequest> listener) {
            Properties params = new Properties();
            params.put("startTime", goal.getStartTime());
            params.put("endTime", goal.getEndTime());

            GraphItemRequest request = new GraphItemRequest(params, listener);
            request.goal = goal;
            request.customData = String.valueOf(goal.getStartTime());
            request.setShouldCache(false);
            request.execute();
        }

        /**
         * A blank or null date builds the request with no startDate parameter at all; otherwise
         * the date string is sent unchanged.
         */
        public static void loadMonthlyReport(String date, RequestListener<MonthlyRequest> listener) {
            MonthlyRequest request;
            if (StringUtils.isNotBlank(date)) {
                Properties params = new Properties();
                params.put("startDate", date);
                request = new MonthlyRequest(params, listener);
            } else {
                request = new MonthlyRequest(listener);
            }
            request.execute();
        }

        /**
         * Same branching as loadMonthlyReport: the startDate parameter is sent only when the date
         * is not blank.
         */
        public static void loadWeeklyReport(String date, RequestListener<WeeklyRequest> listener) {
            WeeklyRequest request;
            if (StringUtils.isNotBlank(date)) {
                Properties params = new Properties();
                params.put("startDate", date);
                request = new WeeklyRequest(params, listener);
            } else {
                request = new WeeklyRequest(listener);
            }
            request.execute();
        }

        /**
         * Overload with no original goal, so queryGoal stays unset.
         */
        public static void searchGoal(String customData, long startTime, RequestListener<GoalsSearchRequest> listener) {
            searchGoal(customData, startTime, listener, null);
        }

        /**
         * Only endTime is sent, one day after startTime, and no startTime bound. Example:
         * startTime 500000 sends endTime 586400.
         */
        public static void searchGoal(String customData, long startTime, RequestListener<GoalsSearchRequest> listener, Goal originalGoal) {
            Properties params = new Properties();
            //search goals within the next 1 days after startTime
            params.put("endTime", startTime + 86400L);
            GoalsSearchRequest request = new GoalsSearchRequest(params, listener);
            request.customData = customData;
            // queryGoal is set only when one is given, so listeners must allow it to be absent.
            if (originalGoal != null) {
                request.queryGoal = originalGoal;
            }
            request.execute();
        }

        /**
         * Either bound may be null and is then left out; with both null the query has no time
         * limits at all.
         */
        public static void searchGoal(String customData, Long startTime, Long endTime, RequestListener<GoalsSearchRequest> listener) {
            Properties params = new Properties();
            if (startTime != null) {
                params.put("startTime", startTime);
            }
            if (endTime != null) {
                params.put("endTime", endTime);
            }
            GoalsSearchRequest request = new GoalsSearchRequest(params, listener);
            request.customData = customData;
            request.execute();
        }

        /**
         * The goal id and tag code go to the request constructor; the request is sent with POST.
         */
        public static void updateActivityTaggingType(String goalId, int taggedTypeCode, RequestListener<UpdateActvityTaggingTypeRequest> listener) {
            UpdateActvityTaggingTypeRequest request = new UpdateActvityTaggingTypeRequest(goalId, taggedTypeCode, listener);
            request.setMethod(Request.Method.POST);
            request.execute();
        }

        /**
         * The full progress model is sent with PUT, nested under "goal_progress", to the record
         * with this progress's server id. Caching is off.
         */
        public static void updateSleepGoalProgresses(SleepGoalProgress newGoalProgress, RequestListener<SleepGoalProgressRequest> listener) {
            JSONObject jsonMap = null;
            try {
                jsonMap = new JSONObject(PrometheusUtils.gson.toJson(newGoalProgress.buildServerRequestModel()));
                JSONObject root = new JSONObject();
                root.put("goal_progress", jsonMap);

                SleepGoalProgressRequest request = new SleepGoalProgressRequest(root, newGoalProgress.getServerId(), listener);
                // originProgress lets the listener reach the local object that was sent.
                request.originProgress = newGoalProgress;
                request.setMethod(Request.Method.PUT);
                request.setShouldCache(false);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the item's full server model with PUT to the timeline_items path for its server
         * id; caching is off.
         */
        public static void updateTimeLineItem(TimeLineItem timeLineItem, RequestListener<TimeLineItemRequest> listener) {
            // update an existing timeline item
            JSONObject jObj = null;
            try {
                String serverId = timeLineItem.getServerId();
                jObj = new JSONObject(PrometheusUtils.gson.toJson(timeLineItem.buildServerRequestModel()));
                JSONObject root = new JSONObject();
                root.put("timeline_item", jObj);

                TimeLineItemRequest request = new TimeLineItemRequest(root, "timeline_items/" + serverId, listener);
                // originalData keeps the local item so the listener can update it after the server
                // answers.
                request.originalData = timeLineItem;
                request.setMethod(Request.Method.PUT);
                request.setShouldCache(false);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends one triple-tap change to the goal's history and sends it with the new autosleep
         * state as a partial PUT of the goal.
         */
        public static void uploadActivityTagging(Goal goal, RequestListener<GoalRequest> listener, int autoSleepState, TripleTapTypeChanges tripleTapTypeChange) {
            // A new list is built, so the goal's own triple-tap list is not changed here; only the
            // uploaded copy gets the extra entry.
            List<TripleTapTypeChanges> tripleTapTypeChanges = new ArrayList<TripleTapTypeChanges>();
            if (goal.getTripleTapTypeChanges() != null) {
                tripleTapTypeChanges.addAll(goal.getTripleTapTypeChanges());
            }
            tripleTapTypeChanges.add(tripleTapTypeChange);
            // The goal's autosleep state is changed locally before the request is built, whether
            // or not the upload later succeeds.
            goal.setAutoSleepState(autoSleepState);
            // LinkedHashMap keeps the three keys in insertion order when Gson writes them.
            Map<String, Object> updatedFields = new LinkedHashMap<String, Object>();
            updatedFields.put("autosleepState", autoSleepState);
            updatedFields.put("tripleTapTypeChanges", tripleTapTypeChanges);
            // updatedAt is sent as the goal currently holds it; this method does not refresh it.
            updatedFields.put("updatedAt", goal.getUpdatedAt());

            JSONObject jObj = null;
            try {
                jObj = new JSONObject(PrometheusUtils.gson.toJson(updatedFields));
                JSONObject root = new JSONObject();
                root.put("goal", jObj);

                // The path goals/ plus the server id picks the goal being changed, and PUT sends
                // only these fields.
                GoalRequest goalRequest = new GoalRequest(root, "goals/" + goal.getServerId(), listener);
                goalRequest.setMethod(Request.Method.PUT);
                // originalGoal gives the listener the local goal that was changed.
                goalRequest.originalGoal = goal;
                goalRequest.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Chooses one of three paths: a blank server id creates the goal with its full model,
         * pending update fields are sent as a PUT, and with no pending fields the listener is told
         * of success without any network call.
         */
        public static void uploadGoal(Goal goal, RequestListener<GoalRequest> listener) {
            GoalRequest request = null;
            try {
                String serverId = goal.getServerId();
                JSONObject root = new JSONObject();
                if (StringUtils.isBlank(serverId)) {
                    // It's a new goal
                    root.put("goal", new JSONObject(PrometheusUtils.gson.toJson(goal.buildServerRequestModel())));
                    // This constructor takes no path and setMethod is not called, so the request
                    // uses the class's defaults for creating a goal.
                    request = new GoalRequest(root, listener);
                    Log.i(TAG, "attemptUpdateGoalToServer:Send a post request to create goal", goal);
                } else {
                    // If the goalId is set, it's an old goal should be updated
                    if (goal.getUpdateFields() != null) {
                        // Only the fields recorded as changed are serialized, not the whole goal.
                        JSONObject jObj = new JSONObject(PrometheusUtils.gson.toJson(goal.getUpdateFields()));
                        // The pending fields are cleared as soon as they are serialized, before
                        // the server answers, so a later call with no new changes takes the
                        // no-network branch.
                        goal.setUpdateFields(null);
                        root.put("goal", jObj);

                        request = new GoalRequest(root, "goals/" + goal.getServerId(), listener);
                        request.setMethod(Request.Method.PUT);
                        Log.i(TAG, "attemptUpdateGoalToServer:Send a put request to update goal", goal);
                    } else {
                        // if no need to update goal, return a GoalRequest with successfully upload to server

                        request = new GoalRequest(null, "goals/" + goal.getServerId(), listener);
                        request.setMethod(Request.Method.PUT);
                        Log.i(TAG, "attemptUpdateGoalToServer:Send a put request to update goal", goal);

                        // These fields are filled by hand to look like a finished request, and
                        // statusCode 200 makes the listener treat it as a success.
                        request.goal = goal;
                        request.customData = String.valueOf(goal.getStartTime());
                        request.statusCode = 200;
                        request.originalGoal = goal;
                        // The listener runs synchronously on the calling thread, before uploadGoal
                        // returns, and execute() is never called for this request.
                        listener.onResponse(request);
                        return;
                    }
                }
                // Both sending paths give the listener the local goal and its start time as a
                // string in customData.
                request.originalGoal = goal;
                request.customData = String.valueOf(goal.getStartTime());
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts one RawActivity under "data" to the goal's raw_data path, with the minute offset
         * beside it at the top level of the body.
         */
        public static void uploadRawData(int minuteOffset, RawActivity act,
                                         final long startTime, final long endTime, String goalId, RequestListener<ActivityRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(PrometheusUtils.gson.toJson(act));
                JSONObject root = new JSONObject();
                root.put("data", jObj);
                root.put("minute_offset", minuteOffset);

                ActivityRequest request = new ActivityRequest(root, "goals/" + goalId + "/raw_data", listener);
                request.startTime = startTime;
                request.endTime = endTime;
                // customData encodes the time range. Example: startTime 100 and endTime 160 give
                // "100-160".
                request.customData = String.format("%d-%d", startTime, endTime);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Creates a new sleep progress record with POST, nesting its server model under
         * "goal_progress"; caching is off.
         */
        public static void uploadSleepGoalProgresses(
                final SleepGoalProgress goalProgress, RequestListener<SleepGoalProgressRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(PrometheusUtils.gson.toJson(goalProgress.buildServerRequestModel()));
                JSONObject root = new JSONObject();
                root.put("goal_progress", jObj);

                SleepGoalProgressRequest request = new SleepGoalProgressRequest(root, listener);
                request.setMethod(Request.Method.POST);
                request.setShouldCache(false);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The settings object is serialized directly, not through a request model, and kept on the
         * request so the listener can reach it. It is sent with POST and caching off.
         */
        public static void uploadSleepGoalSettings(final GoalSettings sleepGoalSettings, RequestListener<SleepGoalSettingsRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(PrometheusUtils.gson.toJson(sleepGoalSettings));
                JSONObject root = new JSONObject();
                root.put("goal_settings", jObj);

                SleepGoalSettingsRequest request = new SleepGoalSettingsRequest(root, listener);
                request.sleepGoalSettings = sleepGoalSettings;
                request.setMethod(Request.Method.POST);
                request.setShouldCache(false);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends all items in one POST to timeline_items/batch_insert, as an array of their server
         * models under "timeline_items".
         */
        public static void uploadTimelineItems(List<TimeLineItem> timeLineItems, RequestListener<TimeLineItemRequest> listener) {
            JSONArray jsonArray = null;
            try {
                List<Object> mapList = new ArrayList<Object>();
                // An empty list still sends a request, with an empty array.
                for (TimeLineItem item : timeLineItems) {
                    mapList.add(item.buildServerRequestModel());
                }
                jsonArray = new JSONArray(PrometheusUtils.gson.toJson(mapList));
                JSONObject root = new JSONObject();
                root.put("timeline_items", jsonArray);
                TimeLineItemRequest request = new TimeLineItemRequest(root, "timeline_items/batch_insert", listener);
                request.setMethod(Request.Method.POST);
                // queryList keeps the original items, so the listener can pair them with the
                // server's reply.
                request.queryList = timeLineItems;
                request.setShouldCache(false);
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests for accounts: login, sign-up, passwords, social-login linking, push registration
     * and unlinking, plus the local logout cleanup.
     */
    public static class RegistrationAPI {
        /**
         * Sends the new password, its confirmation and the token together in one body; any
         * matching or checking of the two is left to the server.
         */
        public static void changePassword(String newPassword, String confirmPassword, String token, RequestListener<ChangePasswordRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();
                jObj.put("new_password", newPassword);
                jObj.put("confirm_password", confirmPassword);
                jObj.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is sent even if a put failed, carrying whatever keys were added before
            // the failure.
            ChangePasswordRequest request = new ChangePasswordRequest(jObj, listener);
            request.execute();
        }

        /**
         * Logs the user out locally: it stops the API, clears cached data, notifications,
         * background sync, the database, goals, preferences, request history and the current
         * device, then shows the first flow screen. activity must be a live Activity, since it is
         * used for system services and dialogs.
         */
        protected static void cleanupAndGoToSignInSignUpActivity(Activity activity) {
            // The API is stopped first, before the stored data it works with is cleared.
            PrometheusApi.getInstance().stop();
            CommonData.getInstance().reset();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            BackgroundJobsHelper.stopSchedulingBackgroundSyncing(activity);
            // Resets the local database; the goal model is cleared right after.
            DatabaseHelper.getHelper().resetDatabase();
            // Clear the data model
            GoalService goalService = GoalService.getInstance();
            goalService.clear();

            //Clear shared preferences
            SharedPreferencesUtils.sharedInstance().reset();

            //Clear the request history of the network handler
            NetworkRequestHandler.sharedHandler().clearAllHistory();

            //Clear device data model (-1: no current device)
            DeviceManager.getDefault().setCurrentDevice(EvlariaDeviceOptions.UN_KNOWN);

            //Dismiss progress dialog if needed
            DialogUtils.dismissProgress(activity);
            // Screen 0 is passed to the flow controller as the screen to show once everything
            // above is cleared.
            ActivityFlowController.sharedController().showScreen(activity, 0, false, null);
        }

        /**
         * Uses the link_facebook path, to attach an access token to the account already signed in,
         * unlike signUpWithFacebook's two-argument request.
         */
        public static void linkFacebook(String facebookToken, RequestListener<FacebookRequest> listener) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("access_token", facebookToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FacebookRequest request = new FacebookRequest(jObj, "link_facebook", listener);
            request.execute();
        }

        /**
         * Email and password go in the JSON body; the server's answer reaches the listener.
         */
        public static void login(String email, String password, RequestListener<LoginRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();
                jObj.put("email", email);
                jObj.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LoginRequest request = new LoginRequest(jObj, listener);
            request.execute();
        }

        /**
         * parseChannle is sent as the parse_channel field beside the device token.
         */
        public static void registerAndroidDevice(String deviceToken, String parseChannle, RequestListener<DeviceTokenRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();
                jObj.put("device_token", deviceToken);
                jObj.put("parse_channel", parseChannle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DeviceTokenRequest request = new DeviceTokenRequest(jObj, listener);
            request.execute();
        }

        /**
         * Only the email is sent; the server is expected to start the reset from it.
         */
        public static void resetPassword(String email, RequestListener<ResetPasswordRequest> listener) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ResetPasswordRequest request = new ResetPasswordRequest(jObj, listener);
            request.execute();
        }

        /**
         * The email key is left out when email is null or empty (StringUtils.isEmpty covers both),
         * so only the access token is sent.
         */
        public static void signUpWithFacebook(String email, String facebookToken, RequestListener<FacebookRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();
                if (!StringUtils.isEmpty(email)) {
                    jObj.put("email", email);
                }
                jObj.put("access_token", facebookToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FacebookRequest request = new FacebookRequest(jObj, listener);
            request.execute();
        }

        /**
         * Same body shape as login, sent through SignupRequest.
         */
        public static void signup(String email, String password, RequestListener<SignupRequest> listener) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("email", email);
                jObj.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SignupRequest request = new SignupRequest(jObj, listener);
            request.execute();
        }

        /**
         * Like changeDeviceStatus, a JSONException is thrown to the caller. Caching is off for
         * this request.
         */
        public static void unlink(String serverId, RequestListener<UnlinkRequest> listener) throws JSONException {
            JSONObject id = new JSONObject();
            id.put("serverId", serverId);
            UnlinkRequest req = new UnlinkRequest(id, listener);
            req.setShouldCache(false);
            req.execute();
        }
    }

    /**
     * Requests for the duplicate-serial-number fix: confirming a serial number already in use and
     * asking for a new one.
     */
    public static class DSNFixAPI {

        /**
         * Sends the serial number under serial_number; the server's answer reaches the listener.
         */
        public static void confirmUsedSerialNumber(String usedSerialNumber, RequestListener<ConfirmSerialNumberRequest> listener) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();
                jObj.put("serial_number", usedSerialNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ConfirmSerialNumberRequest request = new ConfirmSerialNumberRequest(jObj, listener);
            request.execute();
        }

        /**
         * Sends a fixed device_type query value, unlike requestNewShineSerialNumber which sends no
         * parameters.
         */
        public static void requestNewFlashSerialNumber(RequestListener<NewSerialNumberRequest> listener) {
            Properties properties = new Properties();
            properties.put("device_type", "venus");
            NewSerialNumberRequest request = new NewSerialNumberRequest(properties, listener);
            request.execute();
        }

        /**
         * No parameters are sent, so the request class's own defaults apply.
         */
        public static void requestNewShineSerialNumber(RequestListener<NewSerialNumberRequest> listener) {
            NewSerialNumberRequest request = new NewSerialNumberRequest(listener);
            request.execute();
        }
    }




}
