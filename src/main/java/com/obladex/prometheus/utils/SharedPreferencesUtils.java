package com.obladex.prometheus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.obladex.prometheus.PrometheusApplication;

import java.util.HashSet;
import java.util.Map;

/**
 *
 * SharedPreferences helper, help developer to save data in persistence database.
 * This class can help you categories your shared preference data set
 * Example usages:
 * 
 * 	SharedPreferencesUtils.sharedInstance().saveInfo("user_name","fruit_ninja");
 * also
 *  String name = SharedPreferencesUtils.sharedInstance().getInfo("user_name");
 *  
 * Android utilities that are used to save a small amount of basic data through the hierarchical storage.
 * With the Key-value pair storage way to manage the data, especially key-value pair can use them as
 * outside parameters of some applications: a widget in the switch state, the language set up.
 *
 */
public class SharedPreferencesUtils {

    /**
     * Key name for the last time sync read data.
     */
    public static final String PREF_SYNC_LAST_READ_DATA_TIME = "sync_last_get_data_time";
    public static final String PREF_SYNC_ANYWAY = "pref_sync_anyway";

    /**
     * store shared preferences singleton instance.
     */
    static SharedPreferencesUtils sharedPrefs;

    /**
     * File names that reset() clears; a HashSet, so adding a name twice has no effect.
     */
    private HashSet<String> categoriesToClearAfterSigningOut = new HashSet<String>();

    /**
     * class define to act as constants for shared preferences files
     */
    public static class SharedPrefCategory {
        /**
         * shared preference file name: "shared_ref"
         */
        public static final String DEFAULT = "shared_ref";
        /**
         * shared preference file name: "test_shared_prefs"
         */
        public static final String TEST_CONFIG = "test_shared_prefs";
        /**
         * shared preference file name: "CardViewManager"
         */
        public static final String CARD_MANAGER = "CardViewManager";
        /**
         * shared preference file name: "hit_goal_message"
         */
        public static final String HIT_GOAL = "hit_goal_message";
        /**
         * shared preference file name: "GoalService"
         */
        public static final String GOAL_SERVICE = "GoalService";
        /**
         * shared preference file name: "registered_device"
         */
        public static final String PUSH_NOTIFICATION = "registered_device";
        /**
         * shared preference file name: "flow_controller_ref"
         */
        public static final String FLOW_CONTROLLER = "flow_controller_ref";
        /**
         * shared preference file name: "CalculationFactorManager"
         */
        public static final String CALCULATION_FACTOR = "CalculationFactorManager";
        /**
         * shared preference file name: "BackgroundSyncHistoryData"
         */
        public static final String BACKGROUND_HISTORY = "BackgroundSyncHistoryData";
        /**
         * shared preference file name: "com.obladex.prometheus.services.GlobalRequestManager.daily"
         */
        public static final String REQUEST_CALLED_BY_DAY = "com.obladex.prometheus.services.GlobalRequestManager.daily";
        /**
         * shared preference file name: "com.obladex.prometheus.services.GlobalRequestManager.launchapp"
         */
        public static final String REQUEST_CALLED_BY_LAUNCH_APP = "com.obladex.prometheus.services.GlobalRequestManager.launchapp";
        /**
         * shared preference file name: "button_command"
         */
        public static final String BUTTON_COMMAND = "button_command";
        /**
         * shared preference file name: "global_settings"
         */
        public static final String GLOBAL_SETTINGS = "global_settings";
        /**
         * shared preference file name: "Leaderboard_info"
         */
        public static final String LEADERBOARD_INFO = "Leaderboard_info";
        /**
         * shared preference file name: "first_setup_count"
         */
        public static final String FIRST_SETUP_COUNT = "first_setup_count";
        /**
         * shared preference file name: "has_loaded_thirdpart"
         */
        public static final String HAS_LOADED_FROM_THIRDPART = "has_loaded_thirdpart";
        /**
         * shared preference file name: "user_highlight_statistic"
         */
        public static final String USER_STATISTICS = "user_highlight_statistic";
        /**
         * shared preference file name: "tutorial_viewed"
         */
        public static final String TUTORIAL_VIEWED = "tutorial_viewed";
    }

    /**
     * Every built-in category is registered, so reset() also wipes TEST_CONFIG and the OTA test
     * flag returns to its "true" default.
     */
    private SharedPreferencesUtils(){
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.DEFAULT);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.TEST_CONFIG);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.CARD_MANAGER);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.HIT_GOAL);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.GOAL_SERVICE);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.PUSH_NOTIFICATION);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.FLOW_CONTROLLER);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.CALCULATION_FACTOR);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.BACKGROUND_HISTORY);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.REQUEST_CALLED_BY_DAY);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.REQUEST_CALLED_BY_LAUNCH_APP);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.BUTTON_COMMAND);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.GLOBAL_SETTINGS);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.LEADERBOARD_INFO);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.FIRST_SETUP_COUNT);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.HAS_LOADED_FROM_THIRDPART);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.USER_STATISTICS);
        categoriesToClearAfterSigningOut.add(SharedPrefCategory.TUTORIAL_VIEWED);
    }

    /**
     * returns the singleton instance of SharedPreferencesUtils
     *
     * @return SharedPreferencesUtils
     */
    public static SharedPreferencesUtils  sharedInstance() {
        // The lock is taken only while the instance is still null.
        if (sharedPrefs == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (sharedPrefs == null) {
                    sharedPrefs = new SharedPreferencesUtils();
                }
            }
        }
        return sharedPrefs;
    }

    /**
     * Add new shared preferences file to the list of files to clear when user is signing out. 
     * For example: SharedPreferencesUtils.sharedInstance().addCategoryToCleanList("category");
     * 
     * @param category the shared preference category name to add as clearing out category.
     */
    public void addCategoryToCleanList(String category) {
        // Only affects reset() calls made after this one; the list lives in memory and is not
        // stored.
        categoriesToClearAfterSigningOut.add(category);
    }
    
    /**
     * Get a boolean value based on key from the given shared preferences file.
     * 
     * @param category the category this method read shared preferences values from 
     * @param key the key to get the value from
     * @param defaultValue the value this method returns when it's fail to get the value from the key
     * @return boolean
     */
    public boolean getBoolean(String category, String key, boolean defaultValue) {
        // A null or empty key returns defaultValue without opening the file.
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        return shared.getBoolean(key, defaultValue);
    }
    
    /**
     * Get a string value based on key from shared preferences default file.
     * 
     * @param key the key to get the value from
     * @param defaultValue the value this method returns when it's fail to get the value from the key
     * @return String
     */
    public String getInfo(String key, String defaultValue) {
        return getInfo(SharedPrefCategory.DEFAULT, key, defaultValue);
    }
    
    /**
     * Get a string value based on key from the given shared preferences file.
     * 
     * @param category the category this method read shared preferences values from 
     * @param key the key to get the value from
     * @param defaultValue the value this method returns when it's fail to get the value from the key
     * @return String
     */
    public String getInfo(String category, String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        // getString throws ClassCastException if the key holds a value of another type.
        return shared.getString(key, defaultValue);
    }

    /**
     * Get a int value based on key from shared preferences file.
     *
     * @param category   the category this method read shared preferences values from
     * @param key
     * @param defaultVal
     */
    public int getInt(String category, String key, int defaultVal) {
        if (TextUtils.isEmpty(key)) {
            return defaultVal;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        // getInt throws ClassCastException if the key holds a value of another type.
        return shared.getInt(key, defaultVal);
    }

    /**
     * Get a long value based on key from shared preferences file.
     *
     * @param category   the category this method read shared preferences values from
     * @param key
     * @param defaultVal the value this method returns when it's fail to get the value from the key
     * @return
     */
    public long getLong(String category, String key, long defaultVal) {
        if (TextUtils.isEmpty(key)) {
            return defaultVal;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        return shared.getLong(key, defaultVal);
    }
    
    /**
     * Clears every registered category, built-in ones and those added with addCategoryToCleanList.
     */
    public void reset(){
        for(String category : categoriesToClearAfterSigningOut){
            reset(category);
        }
    }
    
    /**
     * clean all data in shared preferences file.
     * 
     * @param category the category to reset
     */
    public void reset(String category){
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        // Removes every key in this file, not only keys this class wrote.
        editor.clear();
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }
    
    /**
     * Save a boolean value into the shared preferences file.
     * 
     * @param category the category this method save the boolean value to
     * @param key
     * @param value the value you want to save
     */
    public void saveBoolean(String category, String key, boolean value){
        // A null or empty key or category drops the write without any error.
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(category)){
            return;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Save a string value into default shared preferences file.
     *
     * @param key
     * @param value the value you want to save
     */
    public void saveInfo(String key, String value) {
        this.saveInfo(SharedPrefCategory.DEFAULT, key, value);
    }

    /**
     * Save a string value into the given shared preferences file.
     * 
     * @param category the category this method save the string value to
     * @param key
     * @param value the value you want to save
     */
    public void saveInfo(String category, String key, String value){
        // A null or empty key or category drops the write without any error.
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(category)){
            return;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Save an int value into the shared preferences file.
     *
     * @param category the category this method save the int value to
     * @param key
     * @param value
     */
    public void saveInt(String category, String key, int value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(category)) {
            return;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Save a long value into the shared preferences file.
     *
     * @param category the category this method save the long value to
     * @param key
     * @param value
     */
    public void saveLong(String category, String key, long value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(category)) {
            return;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Save a map value into the default shared preferences file
     * @param values
     */
    public void saveMapInfo(Map<String, String> values) {
        this.saveMapInfo(SharedPrefCategory.DEFAULT, values);
    }
    
    /**
     * Save a map values into the shared preferences file based on the category parameter
     * @param category the category this method save the map values to
     * @param values the values this method will save to shared preferences file
     */
    public void saveMapInfo(String category, Map<String, String> values){
        // A null or empty map writes nothing; the category is not checked here.
        if(values == null || values.size() <= 0){
            return;
        }
        SharedPreferences shared = PrometheusApplication.getContext().getSharedPreferences(category, Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        for(String key : values.keySet()){
            // All entries go into one editor, so the single commit below saves them together.
            editor.putString(key, values.get(key));
        }
        editor.commit();
    }
}
