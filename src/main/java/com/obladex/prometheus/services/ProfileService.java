/*
 * Keeps the locally stored user profile and passes profile create, update and fetch calls on to
 * the network layer. A lazily created single instance holds the database helper and query manager
 * it gets at construction. getCurrentProfile reads the first stored Profile, or builds an unsaved
 * default profile when none is stored. saveProfileFromServer merges server values into that
 * profile before saving it. Remote calls report their results through the listeners passed in, not
 * through return values.
 */
package com.obladex.prometheus.services;

import android.text.TextUtils;
import android.util.Log;

import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.request.ProfileRequest;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.QueryManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ProfileService {

    /**
     * Fallback figures that DefaultProfile returns; DEFAULT_AGE is also subtracted from the
     * calendar year to derive a default birth date.
     */
    public static final int DEFAULT_HEIGHT = 64;
    public static final int DEFAULT_WEIGHT = 140;
    public static final int DEFAULT_AGE = 32;

    public static class DefaultProfile {
        public static double defaultWeight() {
            return DEFAULT_WEIGHT;
        }

        public static double defaultHeight() {
            return DEFAULT_HEIGHT;
        }

        /**
         * Takes the calendar from DateUtil.calendarAtGMT0, moves it back DEFAULT_AGE years and
         * clears the time of day, giving midnight GMT of that day; if the calendar reads year Y,
         * the result is the start of the same day in year Y-32.
         */
        public static long defaultDateOfBirth() {
            Calendar calendar = DateUtil.calendarAtGMT0();
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - DEFAULT_AGE);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Dividing by 1000 turns milliseconds into epoch seconds.
            return calendar.getTimeInMillis()/1000;
        }
    }

    public static final String TAG = "ProfileService";
    private static ProfileService service = null;
    private DatabaseHelper helper;
    private QueryManager queryManager;
    private ProfileService() {
        this.helper = DatabaseHelper.getHelper();
        this.queryManager = QueryManager.getInstance();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static ProfileService getInstance() {
        if (service == null) {
            synchronized (ProfileService.class) {
                if (service == null) {
                    service = new ProfileService();
                }
            }
        }
        return service;
    }

    public void createProfile(Profile profile, RequestListener<ProfileRequestX> requestListener) {
        APIClientX.CommonAPI.createProfile(requestListener, profile);
    }

    public void updateProfile(Profile profile, RequestListener<ProfileRequestX> requestListener) {
        APIClientX.CommonAPI.updateProfile(requestListener, profile);
    }

    public Profile getCurrentProfile() {
        return getCurrentProfile(true);
    }

    /**
     * Returns the first row the query manager yields; with nothing stored it returns null, or a
     * default profile when createIfMissing is true.
     */
    public Profile getCurrentProfile(boolean createIfMissing) {
        List<Profile> profiles = (List<Profile>)queryManager.queryAllDataWithType(Profile.class);

        if (null == profiles || profiles.size() == 0) {
            Profile profile = null;
            if (createIfMissing) {
                // The default profile is not saved here, so later calls build a new one until
                // saveOrUpdate is called.
                profile = new Profile();
                profile.setDefaultInfo();
            }
            return profile;
        }
        return profiles.get(0);
    }


    public void getProfileFromServer(RequestListener<ProfileRequest> listener) {
        Log.d(TAG, "ATTEMPT TO GET PROFILE");
        ProfileRequest profileRequest = new ProfileRequest(null, listener);
        profileRequest.setShouldCache(false);
        // 0 is the GET method
        profileRequest.setMethod(0);
        profileRequest.execute();
    }

    /**
     * Goes through getCurrentProfile(true), so the profile is never null; TextUtils.isEmpty treats
     * a null server id as empty, giving false.
     */
    public boolean isCreatedProfile() {
        if (!TextUtils.isEmpty(getCurrentProfile().getServerId())) {
            return true;
        }
        return false;
    }

    /**
     * Sends only the map of changed fields, whereas updateProfile sends the whole Profile.
     */
    public void putChangedValueToServer(RequestListener<ProfileRequestX> requestListener, Map<String, Object> changedValues) {
        APIClientX.SocialAPI.updateUserProfile(changedValues, requestListener);
    }

    public void saveOrUpdate(Profile profile) {
        // A null profile is silently ignored.
        if (profile != null) {
            helper.save(profile);
        }
    }

    public void saveProfileFromServer (Profile profile) {
        if (profile == null)
            return;

        // With no stored profile the merge target is a new default profile, so the server values
        // end up saved as the first stored profile.
        Profile currentProfile = getCurrentProfile();
        currentProfile.updateProfileValuesFromProfile(profile);
        saveOrUpdate(currentProfile);
    }
}
