/*
 * Loads the current user's statistics and two friend lists from the server once per session, then
 * posts a completion event on the bus. loadProfileData raises a shared atomic counter by three.
 * Each of the three fire methods lowers it by one: at once when its result is already flagged in
 * loadResultMap, or later from a listener or a SyncToLocalTask. The call that brings the counter
 * to zero posts ProfileDataLoadFinishedEvent. Friend responses are written to the local database
 * before the wrapped lists held here are refreshed.
 */
package com.obladex.prometheus.story.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.request.UserStatisticsRequest;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.social.models.StatisticsX;
import com.obladex.prometheus.social.request.SocialFriendToMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.story.event.ProfileDataLoadFinishedEvent;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileDataLoader {

    public static final String TAG = "ProfileDataLoader";
    public static final String TAG_AND_REF = "user_highlight_statistic";
    public static final String USERSTATS_JSON_KEY = "factor_highlight_stats";
    public static final String PRFOFILE_DATA_LOAD_REQUEST_STATS = "req_stats";
    public static final String PRFOFILE_DATA_LOAD_REQUEST_FRIEND_APPROVED = "req_friend_approved";
    public static final String PRFOFILE_DATA_LOAD_REQUEST_FRIEND_TOME = "req_friend_tome";
    private Profile currentProfile;
    private ProfileService profileService;
    private QueryManager queryManager;

    /**
     * Holds raw results from the server or from a local query. Each response or FromLocal getter
     * replaces the list wholesale rather than merging into it.
     */
    private List<Friend> approvedFriends;

    private List<Friend> requestToMeFriends;

    /**
     * These two list instances are created once and only their contents change, so a list already
     * obtained from a getter is refilled in place by SyncToLocalTask.
     */
    private LinkedList<FriendWrapper> WrapperFriendsApproved;
    private LinkedList<FriendWrapper> WrappedFriendsToMe;
    private StatisticsX currentStatistics;

    private static ProfileDataLoader sDefaultInstance;
    /**
     * Counts outstanding steps across rounds. It can exceed three if loadProfileData is called
     * again before the previous round finishes; the finish event is then posted once, when the
     * combined count reaches zero.
     */
    private AtomicInteger loadingStatus;
    /**
     * Keys are the PRFOFILE_DATA_LOAD_REQUEST_* constants and a key is only ever set to true, so
     * clearing the map is the only way to force a refetch.
     */
    private Map<String, Boolean> loadResultMap;

    /**
     * Only meta code 1000 counts as success. Only then are the stats kept, flagged as loaded and
     * persisted; the counter is decremented for every response. An error decrements without
     * flagging, so the next loadProfileData retries.
     */
    private RequestListener<UserStatisticsRequest> downloadUserStaticsListener = new RequestListener<UserStatisticsRequest>(){
        @Override
        public void onResponse(UserStatisticsRequest userStatisticsRequest) {
            if (userStatisticsRequest.metaMessage.getCode() == 1000) {
                currentStatistics = userStatisticsRequest.statistics;
                Log.d(TAG, "ProfileDataLoaderget UserStatics successfully");
                setLoadedStatus(PRFOFILE_DATA_LOAD_REQUEST_STATS);
                saveUserStatsToPreferences(currentStatistics);
            }
            updateRequestStatus();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "Error get UserStatistics "+volleyError.getMessage());
            updateRequestStatus();
        }
    };

    private RequestListener<SocialFriendToMeRequest> searchFriendToMeListener = new RequestListener<SocialFriendToMeRequest>(){
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d(TAG, "search friend to me request fail");
            updateRequestStatus();
        }

        @Override
        public void onResponse(SocialFriendToMeRequest socialFriendToMeRequest) {
            requestToMeFriends = socialFriendToMeRequest.friends;
            Log.d(TAG, "search friend to me  success");
            //batch save or update them and get wrpper class
            new SyncToLocalTask(requestToMeFriends, 2, WrappedFriendsToMe)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            // The flag is set as soon as the response arrives, but the decrement for this request
            // is left to SyncToLocalTask.onPostExecute, so the finish event waits for the local
            // save.
            setLoadedStatus(PRFOFILE_DATA_LOAD_REQUEST_FRIEND_TOME);
        }
    };
    private RequestListener<SocialFriendsRequest> searchFriendListener = new RequestListener<SocialFriendsRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "search friend of me request fail");
            updateRequestStatus();
        }

        @Override
        public void onResponse(SocialFriendsRequest response) {
            approvedFriends = response.friends;
            Log.d(TAG, "search friend of me success");
            new SyncToLocalTask(approvedFriends, 3, WrapperFriendsApproved)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            // Same split as the requests-to-me listener: flag now, decrement after the local sync;
            // only the status value handed to the task differs.
            setLoadedStatus(PRFOFILE_DATA_LOAD_REQUEST_FRIEND_APPROVED);
        }

    };

    /**
     * Private, so getDefault is the only way to obtain an instance; lists start empty and
     * statistics start as a fresh StatisticsX.
     */
    private ProfileDataLoader() {

        profileService = ProfileService.getInstance();
        queryManager = QueryManager.getInstance();

        approvedFriends = new ArrayList<Friend>();
        requestToMeFriends = new ArrayList<Friend>();

        WrappedFriendsToMe = new LinkedList<FriendWrapper>();
        WrapperFriendsApproved = new LinkedList<FriendWrapper>();

        currentStatistics = new StatisticsX();
        loadingStatus = new AtomicInteger(0);
        loadResultMap = new HashMap<>();

    }

    /**
     * loadProfileData counts each request in advance so the listener's later decrement balances it. An
     * already loaded request decrements right away instead.
     */
    private void fireFriendRequest() {
        if(!hasLoaded(PRFOFILE_DATA_LOAD_REQUEST_FRIEND_APPROVED)) {
            Log.d(TAG, "fire riend of me request");
            APIClientX.SocialAPI.searchFriends(searchFriendListener);
        } else {
            updateRequestStatus();
        }

    }

    /**
     * Same contract as fireFriendRequest, applied to the requests-to-me list.
     */
    private void fireFriendToMeRequest() {
        if(!hasLoaded(PRFOFILE_DATA_LOAD_REQUEST_FRIEND_TOME)) {
            Log.d(TAG, "fire friend to me request");
            APIClientX.SocialAPI.searchFriendToMe(searchFriendToMeListener);
        } else {
            updateRequestStatus();
        }
    }

    /**
     * Reads the profile synchronously and never touches the counter, which is why loadProfileData
     * adds three rather than four.
     */
    private void fireProfileWidgetRequest() {

        currentProfile = profileService.getCurrentProfile();
        // load local profile data

    }

    private void fireUserStatistitcRequest() {
        if(!hasLoaded(PRFOFILE_DATA_LOAD_REQUEST_STATS)) {
            Log.d(TAG, "fire user stats request");
            APIClientX.CommonAPI.downloadUserStatistics(downloadUserStaticsListener);
        } else {
            updateRequestStatus();
        }

    }

    public static ProfileDataLoader getDefault() {
        // Holding the class lock means concurrent first calls still create exactly one instance.
        synchronized (ProfileDataLoader.class) {
            if(sDefaultInstance == null) {
                sDefaultInstance = new ProfileDataLoader();
            }
            return sDefaultInstance;
        }
    }

    /**
     * The default passed to getInfo is the JSON of the default stats, so a missing entry parses
     * back to defaults. An empty stored string returns defaults directly, while unparseable JSON
     * returns null.
     */
    public static StatisticsX readUserStatsFromPreferences() {
        String users = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF,
                USERSTATS_JSON_KEY, PrometheusUtils.gson.toJson(StatisticsX.defaultStats()));
        if (TextUtils.isEmpty(users)) {
            return StatisticsX.defaultStats();
        } else {
            try {
                return PrometheusUtils.gson.fromJson(users, StatisticsX.class);
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.e("CalculationFactor", e.toString());
                return null;
            }
        }

    }

    /**
     * A null argument stores the default stats instead, so a saved entry always holds statistics
     * JSON.
     */
    protected static void saveUserStatsToPreferences(StatisticsX stats) {
        String users = "{}";
        if (stats != null) {
            users = PrometheusUtils.gson.toJson(stats);
        } else {
            users = PrometheusUtils.gson.toJson(StatisticsX.defaultStats());
        }
        SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF, USERSTATS_JSON_KEY, users);
    }


    /**
     * 0 means every request fired in this round has finished. When loadProfileData skipped all
     * three requests as already loaded, 0 is reached and the event is posted synchronously in that
     * call.
     */
    private void updateRequestStatus() {
        int value = loadingStatus.decrementAndGet();
        if (value == 0) {
            PrometheusBus.main.post(new ProfileDataLoadFinishedEvent());
            Log.d(TAG, "send profileDataloadedfinishedEvent");
        }
    }

    /**
     * Declared as an inner class so it can reach the loader's queryManager and
     * updateRequestStatus.
     */
    public class SyncToLocalTask extends AsyncTask<Void, Void, String> {

        private List<Friend> friends;
        private int status;
        private LinkedList<FriendWrapper> wrappedFriends;

        public SyncToLocalTask(List<Friend> friends, int status, LinkedList<FriendWrapper> wrapperList) {
            this.friends = friends;
            this.status = status;
            this.wrappedFriends = wrapperList;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a pool thread and removes stored friends with this status before saving the
            // new list, so the local table mirrors the latest response instead of accumulating
            // rows.
            queryManager.deleteFriends(status);
            queryManager.batchSaveFriends(friends);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d(TAG, "friend of "+status+"saved in local successfully");
            // Runs on the main thread: the shared list is cleared and refilled before the counter
            // is decremented, so handlers of the finish event see the refreshed list.
            wrappedFriends.clear();
            wrappedFriends.addAll(FriendWrapper.wrappList(friends, status));
            updateRequestStatus();
        }


    }

    public LinkedList<FriendWrapper> getWrapperFriendsApproved() {
        return WrapperFriendsApproved;
    }

    public LinkedList<FriendWrapper> getWrappedFriendsToMe() {
        return WrappedFriendsToMe;
    }

    public StatisticsX getCurrentStatistics() {
        return currentStatistics;
    }

    public List<Friend> getApprovedFriends() {
        return approvedFriends;
    }

    public LinkedList<FriendWrapper> getFriendApprovedFromLocal() {
        // Overwrites approvedFriends with the database result, so getApprovedFriends afterwards
        // returns this local list.
        approvedFriends = queryManager.findFriendsWithStatus(Friend.FRIEND_STATUS_APPROVED);
        return FriendWrapper.wrappList(approvedFriends, FriendWrapper.FRIEND_STATUS_APPROVED);
    }

    public LinkedList<FriendWrapper> getFriendToMeFromLocal() {
        // Likewise replaces requestToMeFriends, which getRequestToMeFriends then returns.
        requestToMeFriends = queryManager.findFriendsWithStatus(Friend.FRIEND_STATUS_REQUESTED_TO_ME);
        return FriendWrapper.wrappList(requestToMeFriends, FriendWrapper.FRIEND_STATUS_REQUESTED_TO_ME);
    }

    public List<Friend> getRequestToMeFriends() {
        return requestToMeFriends;
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Adds the three requests to the counter each call. Returns true while any network request is outstanding. When
     * all three are already loaded the finish event has been posted before this returns.
     */
    public boolean loadProfileData() {
        // Statistics are reset only when they are about to be refetched; otherwise the already
        // loaded stats stay visible.
        if (!hasLoaded(PRFOFILE_DATA_LOAD_REQUEST_STATS)) {
            currentStatistics = new StatisticsX();
        }
        // Example: stats are loaded but neither friend list is. The counter goes from 0 to 3,
        // fireUserStatistitcRequest drops it to 2 at once, and true is returned. Each friend sync
        // later decrements once, and the second one, reaching 0, posts the event.
        loadingStatus.addAndGet(3);
        fireProfileWidgetRequest();
        fireUserStatistitcRequest();
        fireFriendRequest();
        fireFriendToMeRequest();
        return isLoading();
    }

    public boolean isLoading() {
        if (loadingStatus != null && loadingStatus.get() > 0) {
            return true;
        }
        return false;
    }


    public void setLoadedStatus(String key) {
        loadResultMap.put(key, true);
    }

    /**
     * True only when the key is present with value true; an absent key counts as not loaded.
     */
    public boolean hasLoaded(String key){
        if (loadResultMap.get(key) == null) {
            return false;
        } else if (loadResultMap.get(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the flags are cleared; the counter and cached data are kept. The next loadProfileData
     * refetches all three, while existing lists stay until replaced.
     */
    public void resetLoadStatus() {
        loadResultMap.clear();
    }

}
