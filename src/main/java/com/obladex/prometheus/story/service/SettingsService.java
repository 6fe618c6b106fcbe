/*
 * Gives callers one entry point for settings. Local reads go through QueryManagerX, saves go
 * through DatabaseHelper, and changes are pushed to the server through APIClientX with a callback
 * the caller supplies.
 */
package com.obladex.prometheus.story.service;

import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.util.Map;

public class SettingsService {
    private static final String TAG = "SettingsService";

    private DatabaseHelper helper;

    private QueryManagerX queryManager;

    private static SettingsService sharedInstance;
    /**
     * Lazy singleton: the constructor obtains the shared query manager and database helper once.
     */
    public static synchronized SettingsService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SettingsService();
        }
        return sharedInstance;
    }

    private SettingsService() {
        queryManager =  QueryManagerX.getInstance();
        helper = DatabaseHelper.getHelper();
    }

    /**
     * Only sends params to the server and writes nothing locally, so any local save is up to the
     * caller's callback.
     */
    public void putChangedValueToServer(RequestListener<SettingsRequest> callback, Map<String, Object> params) {

         APIClientX.CommonAPI.updateSettings(params, callback);

    }

    public Settings getLastSettings() {
        return queryManager.getLastSettings();
    }

    public void saveOrUpdate(Settings settings) {
        helper.save(settings);
    }

    /**
     * Never returns null. When no settings row is found before createAt, it returns a new Settings
     * built from Settings.currentSettings() without saving it.
     */
    public Settings getLatestSettingChange(long createAt) {
        Settings settings = queryManager.querySettingsBefore(createAt);
        if (settings == null) {
            settings = new Settings(Settings.currentSettings());
        }
        return settings;
    }
}
