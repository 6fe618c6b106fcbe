/*
 * Loads a user's social data (approved friends, friends from me, the world feed and leaderboard
 * info) through the APIClientX social calls, keeps each result in memory, and writes the set to
 * local storage once four completions have been counted. One shared instance, obtained through
 * getDefault, holds the lists, a map of per-request loaded flags and an atomic completion counter.
 * loadSocialData starts three requests, and the approved friends listener then starts the
 * leaderboard request, so in a fresh load each of the four paths adds one count through
 * updateRequestStatus. The fourth count launches SyncToLocalTask, which saves to the database and
 * preferences in the background and then posts FirstSetupEvent or SocialDataLoadFinishedEvent on
 * PrometheusBus.main.
 */
package com.obladex.prometheus.story.service;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.SearchLocalEvent;
import com.obladex.prometheus.models.LeaderboardInfo;
import com.obladex.prometheus.models.Requestable;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.request.DownloadLeaderboardInfoRequest;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.social.request.SocialFriendFromMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.story.event.FirstSetupEvent;
import com.obladex.prometheus.story.event.SocialDataLoadFinishedEvent;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SocialDataLoader {

    public static final String TAG = "SocialDataLoader";

    /**
     * Keys in loadResultMap; each is set true only on a successful path for that request, and a
     * set key makes the matching fire method skip its network call.
     */
    public static final String SOCIAL_DATA_LOAD_REQUEST_FRIEND_APPROVED = "req_friend_approved";
    public static final String SOCIAL_DATA_LOAD_REQUEST_FRIEND_FROM_ME = "req_friend_from_me";
    public static final String SOCIAL_DATA_LOAD_REQUEST_lEADERBOARD = "req_leaderboard";
    public static final String SOCIAL_DATA_LOAD_REQUEST_WORLDFEED = "req_world_feed";

    private static SocialDataLoader sDefaultInstance = null;
    public static boolean hasLoadGloabalStats = false;

    private List<Friend> approvedFriends;
    private List<Friend> requestFromMeFriends;
    private LeaderboardInfo leaderboardInfo;
    private List<WorldFeedItem> worldFeeds;

    /**
     * Counts finished request paths since the last refreshStatus call; updateRequestStatus acts
     * only when it reaches SEARCH_LOCAL_COUNTS or SOCIAL_REQUEST_COUNTS.
     */
    private AtomicInteger loadingStatus;
    private Map<String, Boolean> loadResultMap;
    
    /**
     * Count at which updateRequestStatus posts SearchLocalEvent, and only if all four loaded flags
     * are already set at that moment.
     */
    public static final int SEARCH_LOCAL_COUNTS = 3;
    
    /**
     * One count per path: approved friends, friends from me, world feed and leaderboard; reaching
     * it starts SyncToLocalTask.
     */
    private static final int SOCIAL_REQUEST_COUNTS = 4;

    /**
     * Both first-setup constants hold the same string and are passed as the two key arguments of
     * SharedPreferencesUtils saveInt and getInt.
     */
    public static final String FIRSCNOUT_JSON_KEY = "first_setup_count";
    public static final String TAG_AND_REF_SEC = "first_setup_count";
    /**
     * The leaderboard JSON is stored and read with TAG_AND_REF_FIR as the first key argument and
     * this constant as the second.
     */
    public static final String LEADBOARD_INFO_JSON_KEY = "leaderboard_info";
    public static final String TAG_AND_REF_FIR = "Leaderboard_info";
    
    private Context mContext;
    private EvlariaNavigationBar navigationBar = null;

    // First Setup
    private  int firstSetupCount = 0;

    /**
     * Casts the Context to HomeStoryActivity to reach its navigation bar, so building the instance
     * with any other Context throws ClassCastException. The lists start empty, so the friends
     * error path can pass approvedFriends to hasAverageFriends before any success.
     */
    private SocialDataLoader(Context mContext) {

        approvedFriends = new ArrayList<Friend>();
        requestFromMeFriends = new ArrayList<Friend>();
        worldFeeds = new ArrayList<WorldFeedItem>();

        loadingStatus = new AtomicInteger(0);
        loadResultMap = new HashMap<String, Boolean>();
        navigationBar = ((HomeStoryActivity) mContext).getNavigationBar();
        this.mContext = mContext;
    }

    /**
     * Once the instance exists, a later HomeStoryActivity argument replaces the kept Context and
     * navigation bar; other arguments are ignored.
     */
    public static SocialDataLoader getDefault(Context mContext) {
        // The check and creation run under the class lock, so concurrent first calls get one
        // instance; that first call must pass a HomeStoryActivity.
        synchronized (SocialDataLoader.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new SocialDataLoader(mContext);
            } else if (mContext instanceof HomeStoryActivity
                    && mContext != sDefaultInstance.mContext) {
                sDefaultInstance.mContext = mContext;
                sDefaultInstance.navigationBar = ((HomeStoryActivity) mContext).getNavigationBar();
            }
            return sDefaultInstance;
        }

    }

    /**
     * Every outcome here, whether success, error or another code, adds exactly one count.
     */
    private RequestListener<DownloadWorldFeedRequest> downloadWorldFeedListener =
            new RequestListener<DownloadWorldFeedRequest>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error get world event " + error.getMessage());

                    updateRequestStatus();
                }

                @Override
                public void onResponse(DownloadWorldFeedRequest response) {
                    int code = response.metaMessage.getCode();
                    // Only code 1000 stores feeds. Any other code only counts this path.
                    if (code == 1000) {

                        // Replaces the held list with the response's events. The flag is set
                        // before counting, so if this is the third count the SearchLocalEvent
                        // check already sees the world feed as loaded.
                        worldFeeds = response.events;

                        Log.d(TAG, "SocialDataLoaderget world event successfully");

                        setLoadedStatus(SOCIAL_DATA_LOAD_REQUEST_WORLDFEED);
                        updateRequestStatus();

                    } else {
                        updateRequestStatus();
                    }
                }

            };

    /**
     * An error leaves the previous list and an unset flag, so the next load sends this request
     * again.
     */
    private RequestListener<SocialFriendFromMeRequest> searchFriendFromMeListener
    = new RequestListener<SocialFriendFromMeRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "search friend From me request fail");

            updateRequestStatus();
        }

        @Override
        public void onResponse(SocialFriendFromMeRequest response) {
            requestFromMeFriends = response.friends;
            // The count comes before the flag is set, so when this response is the third count the
            // SearchLocalEvent check still sees friends from me as not loaded.
            updateRequestStatus();
            setLoadedStatus(SOCIAL_DATA_LOAD_REQUEST_FRIEND_FROM_ME);
        }

    };

    /**
     * Both branches go on to start the leaderboard request, and that request supplies the fourth
     * count in a fresh load.
     */
    private RequestListener<SocialFriendsRequest> searchFriendListener =
            new RequestListener<SocialFriendsRequest>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "search friend of me request fail");

                    updateRequestStatus();

                    // On error approvedFriends still holds the earlier list, empty on the first
                    // load, so the global-stats choice is made from that.
                    downloadLeaderboardInfo(hasAverageFriends(approvedFriends));
                }

                @Override
                public void onResponse(SocialFriendsRequest response) {
                    approvedFriends = response.friends;

                    Log.d(TAG, "search friend of me request success");

                    updateRequestStatus();

                    boolean needLoadGlobal = hasAverageFriends(approvedFriends);

                    setLoadedStatus(SOCIAL_DATA_LOAD_REQUEST_FRIEND_APPROVED);

                    // The leaderboard request is sent from this success, and also after a
                    // friends error.
                    downloadLeaderboardInfo(needLoadGlobal);

                }

            };

    private RequestListener<DownloadLeaderboardInfoRequest> downloadLeaderBoardInfoListener
    = new RequestListener<DownloadLeaderboardInfoRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "download leaderinfo fail");

            // On error the leaderboard becomes a fresh newInstance(), an alert is shown through
            // mContext, and the count still advances so the sync can start; the loaded flag stays
            // unset.
            leaderboardInfo = LeaderboardInfo.newInstance();
            DialogUtils.alert(mContext, "faild to download leaderinfo");
            updateRequestStatus();
        }

        @Override
        public void onResponse(DownloadLeaderboardInfoRequest response) {
            Log.d(TAG, "download leaderinfo sucessful");
            // A null parseInfo is replaced by newInstance(), so leaderboardInfo is never null
            // after this path.
            leaderboardInfo = (response.parseInfo == null) ? LeaderboardInfo.newInstance()
                    : response.parseInfo;

            // Counting comes before setLoadedStatus here too, so if this is the fourth count the
            // sync is started before the leaderboard flag is set.
            updateRequestStatus();

            setLoadedStatus(SOCIAL_DATA_LOAD_REQUEST_lEADERBOARD);
        }

    };
    
    /**
     * Returns true as soon as any friend's handle equals missfit or misterfit; an empty list gives
     * false. The result becomes the needLoadGloabalStats argument of the leaderboard request.
     */
    private boolean hasAverageFriends(List<Friend> friends) {
        for (Friend f : friends) {
            if ("missfit".equals(f.getHandle()) || "misterfit".equals(f.getHandle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public, so it can also be called outside a load; its listener still adds one count to the
     * shared counter.
     */
    public void downloadLeaderboardInfo(boolean needLoadGloabalStats) {
        Log.d(TAG, "fire load leadberboardinfo request");
        APIClientX.SocialAPI.downloadLeaderboardInfo(needLoadGloabalStats,
                downloadLeaderBoardInfoListener);
    }

    /**
     * When approved friends are already loaded, this counts at once and sends nothing, so no
     * leaderboard request follows. For example, with all four flags set by an earlier load and the
     * counter reset, a new load reaches only 3, posts SearchLocalEvent and does not sync.
     */
    private void fireFriendRequest() {
        if (!hasLoaded(SOCIAL_DATA_LOAD_REQUEST_FRIEND_APPROVED)) {
            Log.d(TAG, "fire friend approved request");
            APIClientX.SocialAPI.searchFriends(searchFriendListener);
        } else {
            updateRequestStatus();
        }
    }

    /**
     * Same skip rule as fireFriendRequest: a set flag turns the call into an immediate count.
     */
    private void fireFriendFromMeRequest() {
        if (!hasLoaded(SOCIAL_DATA_LOAD_REQUEST_FRIEND_FROM_ME)) {
            Log.d(TAG, "fire friend from me request");
            APIClientX.SocialAPI.searchFriendFromMe(searchFriendFromMeListener);
        } else {
            updateRequestStatus();
        }
    }

    /**
     * Passes null as the first argument of downloadWorldFeed; a set flag turns the call into an
     * immediate count.
     */
    private void fireWorldItemRequest() {
        if (!hasLoaded(SOCIAL_DATA_LOAD_REQUEST_WORLDFEED)) {
            Log.d(TAG, "fire world feed item request");
            APIClientX.SocialAPI.downloadWorldFeed(null, downloadWorldFeedListener);
        } else {
            updateRequestStatus();
        }
    }

    /**
     * Fires the approved friends, friends from me and world feed requests;
     * the leaderboard request follows the approved friends response.
     */
    public void loadSocialData() {
        // Each fire call may count synchronously when its flag is set, so the counter can advance
        // before this method returns.
        fireFriendRequest();
        fireFriendFromMeRequest();
        fireWorldItemRequest();
        // Runs right after the requests are started, so the tab is checked at load time, not when
        // the sync finishes.
        setCancelFirstSetup();
    }

    /**
     * Only ever stores true; flags are removed only by refreshLoadStatus.
     */
    public void setLoadedStatus(String status) {
        loadResultMap.put(status, true);
    }

    /**
     * A missing key and a false value both read as not loaded.
     */
    public boolean hasLoaded(String tag) {
        if (loadResultMap.get(tag) == null) {
            return false;
        } else {
            if (!loadResultMap.get(tag)) {
               return false;
            }
            return true;
        }
    }

    /**
     * Clearing the flags makes the next loadSocialData send all three requests again; the counter
     * is not touched.
     */
    public void refreshLoadStatus() {
        loadResultMap.clear();
    }

    /**
     * Without this reset a new load cannot reach 3 or 4, because a finished sync leaves the
     * counter at 5 and later counts go to 6, 7 and so on.
     */
    public void refreshStatus() {
        loadingStatus.set(0);
    }

    private void updateRequestStatus() {
        // incrementAndGet hands each caller a distinct value, so exactly one caller sees 4 and
        // starts the sync for each pass up from zero.
        int status = loadingStatus.incrementAndGet();
        
        // Fresh load example: approved friends gives 1, friends from me 2, world feed 3 and
        // leaderboard 4, which starts the sync; arrival order may differ, but the fourth count
        // starts it.
        if (status == SOCIAL_REQUEST_COUNTS) {
            new SyncToLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }else if(status == SEARCH_LOCAL_COUNTS){
            if(hasLoaded(SOCIAL_DATA_LOAD_REQUEST_FRIEND_FROM_ME)
                    && hasLoaded(SOCIAL_DATA_LOAD_REQUEST_FRIEND_APPROVED)
                    && hasLoaded(SOCIAL_DATA_LOAD_REQUEST_WORLDFEED)
                    && hasLoaded(SOCIAL_DATA_LOAD_REQUEST_lEADERBOARD)){
                
                PrometheusBus.main.post(new SearchLocalEvent()); 
            }else{
                return;
            }
        }
    }

    /**
     * The counter is only assigned in the constructor. Any count since the last refreshStatus,
     * including a finished sync, reads as loading.
     */
    public boolean isLoading() {
        if (loadingStatus != null && loadingStatus.get() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the loader's fields on a pool thread, so it stores whatever lists and leaderboard are
     * held when it runs.
     */
    public class SyncToLocalTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // deleteFriends is called with 3 before the two friend lists are merged in.
            QueryManager.getInstance().deleteFriends(3);
            // Both friend lists go through the same replace-by-uid step.
            updateLocalFriends(approvedFriends);
            updateLocalFriends(requestFromMeFriends);
            // Writes the leaderboard to preferences only when it passes the emptiness check.
            updataLocalLeaderBoardInfo(leaderboardInfo);
            updateLocalWorldFeeds();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Adds a fifth count, which matches neither branch of updateRequestStatus and keeps
            // isLoading true until refreshStatus.
            updateRequestStatus();
            Log.d(TAG, "SocialData loader save to local successfully");

            // checkFirstSetup() is checking "first_setup_count" "first_setup_count"
            if (checkFirstSetup() && navigationBar.getCurrentTabIndex() == 3) {
                // Because of the return, this is posted instead of SocialDataLoadFinishedEvent
                // when no load has stored the first-setup flag and tab 3 is showing.
                PrometheusBus.main.post(new FirstSetupEvent());
                return;
            }

            PrometheusBus.main.post(new SocialDataLoadFinishedEvent());
        }

    }

    // Update local friends cache
    private void updateLocalFriends(List<Friend> friends) {

        // Uids of rows already stored. Each incoming friend found here has its old rows deleted
        // before the batch save, so the save replaces them instead of adding duplicates; stored
        // friends missing from the list are left as they are.
        Map<String, Boolean> existFriendCache = new HashMap<String, Boolean>();

        List<? extends Requestable> oldFriends = QueryManager.getInstance().queryAllDataWithType(
                Friend.class);

        if (oldFriends != null) {
            // The query returns a wildcard list, which is treated as Friend rows because
            // Friend.class was requested.
            for (Friend friend : (List<Friend>) oldFriends) {
                existFriendCache.put(friend.getUid(), true);
            }
        }

        for (Friend friend : friends) {
            if (existFriendCache.get(friend.getUid()) != null) {
                QueryManager.getInstance().deleteFriendsByUid(friend.getUid());
            }
        }

        QueryManager.getInstance().batchSaveFriends(friends);
    }
    
    // Update local world feeds cache
    private void updateLocalWorldFeeds() {
        
        // Full replace: every stored feed item is deleted, then the in-memory list is saved.
        QueryManager.getInstance().deleleAllDataWithType(WorldFeedItem.class);
        QueryManager.getInstance().batchSaveFeeds(worldFeeds);
    }
    
    /**
     * Stores 1 under the first-setup key whenever a load starts outside tab 3. Once it is stored,
     * checkFirstSetup returns false and FirstSetupEvent is no longer posted.
     */
    private void setCancelFirstSetup() {
        if(navigationBar.getCurrentTabIndex() != 3) {
            SharedPreferencesUtils.sharedInstance().saveInt(FIRSCNOUT_JSON_KEY, TAG_AND_REF_SEC,
                    1);
        }
    }

    /**
     * True only while the stored value is still 0, which is also the default when nothing has been
     * saved.
     */
    public boolean checkFirstSetup() {
        int setupCount = SharedPreferencesUtils.sharedInstance().getInt(FIRSCNOUT_JSON_KEY,
                TAG_AND_REF_SEC, 0);
        return setupCount == 0;
    }

    /**
     * Returns the held reference; a later response replaces the field instead of changing this
     * object.
     */
    public LeaderboardInfo getLeaderboardInfo() {
        return leaderboardInfo;
    }

    /**
     * Returns the held list, not a copy; a later world feed success replaces the field with a new
     * list.
     */
    public List<WorldFeedItem> getWorldFeeds() {

        return worldFeeds;
    }

    /**
     * Falls back to defaultStats when nothing is stored or the stored text is "null"; a Gson parse
     * failure is logged and null is returned.
     */
    public  LeaderboardInfo readLeardInfoFromPreferences(){

        String json = "";
        json = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF_FIR,LEADBOARD_INFO_JSON_KEY, "");
        LeaderboardInfo leaderboardInfo=null;
        if(json.equals("null") || json.equals("")){
            leaderboardInfo=LeaderboardInfo.defaultStats();

        }else{
            try {
                leaderboardInfo = PrometheusUtils.gson.fromJson(json, LeaderboardInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CalculationFactor",e.toString());

            }
        }
        return leaderboardInfo;
    }

    /**
     * Serializes first, then saves only when both today and yesterday users are present, so an
     * empty result keeps the JSON stored earlier.
     */
    public void updataLocalLeaderBoardInfo(LeaderboardInfo leaderboardInfo){

            String jsonLeaderboardInfo= PrometheusUtils.gson.toJson(leaderboardInfo);
            if(!checkLeardboardInfoEmpty(leaderboardInfo) ) {
                SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF_FIR, LEADBOARD_INFO_JSON_KEY,jsonLeaderboardInfo);
            }
    }

    /**
     * True when either the today or the yesterday collection counts as empty to
     * CollectionUtils.isEmpty.
     */
    private boolean checkLeardboardInfoEmpty( LeaderboardInfo leaderboardInfo){

        boolean todayMapEmpty=CollectionUtils.isEmpty(leaderboardInfo.getTodayUsers());
        boolean yestdayMapEmpty =CollectionUtils.isEmpty(leaderboardInfo.getYesterdayUsers());

        if( todayMapEmpty || yestdayMapEmpty){
            return  true;
        }
        return false;
    }

}
