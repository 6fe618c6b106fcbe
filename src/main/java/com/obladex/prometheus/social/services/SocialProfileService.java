/*
 * Keeps the app's social-profile state on top of QueryManager and loads a blurred Facebook cover
 * image. Reads fall back from the stored social profile to one derived from the stored profile,
 * and saves replace the stored rows wholesale. A cover load runs in steps: loadCoverFromFacebook
 * checks network and the current user, an APIClient call answers one of two Volley listeners, and
 * the success path may start a ConvertBitmapTask that downloads and blurs the image. The pending
 * listener and the running task are fields shared by these steps, so a second call replaces the
 * listener while an earlier load is still in flight.
 */
package com.obladex.prometheus.social.services;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.models.ThirdParty;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialProfileService {

    /**
     * Receives the cover result; every failure path passes null instead of a bitmap.
     */
    public interface FacebookCoverLoadListener {
        public void onFinished(Bitmap cover);
    }

    private static SocialProfileService sDefaultInstance;

    private final QueryManager queryManager;

    /**
     * Holds the listener of the latest call that got past the network check; every callback below
     * reports to whatever is stored here when it fires.
     */
    private FacebookCoverLoadListener facebookCoverLoadListener;
    /**
     * Non-null while a download-and-blur is running; the success listener starts a task only when
     * this is null, and the task clears it when it finishes or is cancelled.
     */
    private ConvertBitmapTask convertBitmapTask;

    private SocialProfileService() {
        queryManager = QueryManager.getInstance();
    }

    /**
     * The instance is created lazily, and the class lock makes concurrent first calls share that
     * one instance.
     */
    public static SocialProfileService getDefault() {
        synchronized (SocialProfileService.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new SocialProfileService();
            }
            return sDefaultInstance;
        }
    }

    /**
     * Never returns null. It prefers the stored social profile, then one derived from the stored
     * profile, and otherwise returns a new empty SocialProfile that is not saved.
     */
    public SocialProfile currentSocialProfile() {
        SocialProfile extra = queryManager.currentSocialProfile();
        if(extra == null){
            Profile profile = queryManager.currentProfile();
            if(profile == null){
                return new SocialProfile();
            } else {
                extra = profile.deriveSocialProfile();
            }
        }
        return extra;
    }

    /**
     *
     * @return 0 if the profile has a handle, 1 if not connected to Facebook, otherwise 2
     */
    public int getOnboardingConfig() {
        SocialProfile profile = currentSocialProfile();
        // A whitespace-only handle counts as missing, because isNotBlank rejects it.
        if (StringUtils.isNotBlank(profile.getHandle())){
            return 0;
        } else {
            if (isConnectedToFacebook()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    public boolean isConnectedToFacebook() {
        List<ThirdParty> thirdPartyList = queryManager.findAllThirdPartyService();
        // Null or empty gives false; otherwise the result is true as soon as any entry's service
        // equals "facebook", matched case-sensitively.
        if (thirdPartyList == null || thirdPartyList.size() == 0) return false;
        boolean result = false;
        for (ThirdParty service : thirdPartyList) {
            if (service.getService().equals("facebook")) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void loadCoverFromFacebook(FacebookCoverLoadListener facebookCoverLoadListener) {
        // Without network the listener is answered at once and not stored, so the field keeps any
        // earlier listener.
        if (!PrometheusUtils.isNetworkAvailable()) {
            facebookCoverLoadListener.onFinished(null);
            return;
        }

        User user = User.getCurrentUser();
        // Stored before the user check, so the Volley listeners and any running task report to
        // this caller.
        this.facebookCoverLoadListener = facebookCoverLoadListener;
        if (user == null || StringUtils.isBlank(user.getFacebookUsername())) {
            facebookCoverLoadListener.onFinished(null);
            return;
        }
        APIClient.SocialAPI.getFacebookCover(user.getFacebookUsername(), loadCoverSuccessListener, loadCoverFailedListener);
    }

    /**
     * Downloads the image at params[0] off the main thread and blurs it; onPostExecute and
     * onCancelled run back on the main thread.
     */
    private class ConvertBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = PrometheusUtils.getBitmapFromURL(params[0]);
            // A failed download stays null and is passed on without blurring.
            if (bitmap != null) {
                bitmap = PrometheusUtils.fastblur(bitmap, 20);
            }
            return bitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            convertBitmapTask = null;
            facebookCoverLoadListener.onFinished(null);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            convertBitmapTask = null;
            facebookCoverLoadListener.onFinished(bitmap);
        }
    }

    /**
     * Expects a JSON object with a "cover" object holding a "source" URL, e.g.
     * {"cover":{"source":"…"}} starts a task. An empty response, a missing cover, a blank source
     * or unparsable JSON reports null.
     */
    private Response.Listener<String> loadCoverSuccessListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            if (!StringUtils.isEmpty(response)) {
                try {
                    JSONObject profile = new JSONObject(response);
                    if (profile.has("cover")) {
                        JSONObject cover = profile.getJSONObject("cover");
                        String imageURL = cover.optString("source");
                        // If a task is already running and the URL is non-blank, neither branch
                        // runs: this response is dropped and the running task's result goes to the
                        // stored listener.
                        if (StringUtils.isNotBlank(imageURL) && convertBitmapTask == null) {
                            convertBitmapTask = new ConvertBitmapTask();
                            // THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing
                            // it on AsyncTask's default serial executor.
                            convertBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);
                        } else if (StringUtils.isBlank(imageURL)) {
                            facebookCoverLoadListener.onFinished(null);
                        }
                    } else {
                        facebookCoverLoadListener.onFinished(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    facebookCoverLoadListener.onFinished(null);
                }
            } else {
                facebookCoverLoadListener.onFinished(null);
            }
        }
    };

    private Response.ErrorListener loadCoverFailedListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            facebookCoverLoadListener.onFinished(null);
        }
    };

    /**
     * Deleting comes first, so passing null clears the stored social profile instead of keeping
     * the old one.
     */
    public void saveSocialProfile(SocialProfile extra) {
        queryManager.deleteSocialProfile();

        if (extra == null) return;

        queryManager.save(extra);
    }

    /**
     * Uses the same replace rule: existing rows are removed, then each entry is saved one by one;
     * a null or empty list leaves none.
     */
    public void saveThirdParties(List<ThirdParty> thirdPartyList) {
        queryManager.deleteThirdParties();
        if (thirdPartyList == null || thirdPartyList.size() == 0) return;

        for (ThirdParty thirdParty : thirdPartyList) {
            queryManager.save(thirdParty);
        }
    }

    /**
     * Reads only local storage, filtered by approved status, and makes no network request.
     */
    public List<Friend> loadLocalFriends() {
        return queryManager.findFriendsWithStatus(Friend.FRIEND_STATUS_APPROVED);
    }

    public List<Friend> loadLocalFriendToMe() {
        return queryManager.findFriendsWithStatus(Friend.FRIEND_STATUS_REQUESTED_TO_ME);
    }
}
