/*
 * Loads global stats from the server once, caches them as JSON under the "global_settings"
 * preference group, and signals completion by posting GlobalStatsLoadFinishEvent on the main bus.
 * The event is posted on request failure, when the stats were already loaded, and after a save. A
 * successful response whose code is not 1000 posts no event. readGlobalStatsFromPreferences
 * returns the cached value, or the defaults if none is stored.
 */
package com.obladex.prometheus.utils;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.GlobalStats;
import com.obladex.prometheus.request.GlobalStatsRequest;
import com.obladex.prometheus.story.event.GlobalStatsLoadFinishEvent;

public class GlobalStatsManager {
    public final static String TAG_AND_REF = "global_settings";
    public final static String GLOBALSTATS_JSON_KEY = "factor_global_stats";
    public static boolean hasLoadGloabalStats = false;


    public static void checkParamsFromServer() {
        if (!hasLoadGloabalStats) {
            android.util.Log.d("SettingGoalDataloader", "fire load global stats request");
            APIClientX.DataAPI.getGlobalStats(new RequestListener<GlobalStatsRequest>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    android.util.Log.d("SettingGoalDataloader", "load global stats request fail");
                    // Posted even on failure so listeners waiting on the load can continue. The
                    // flag stays false, so the next call retries.
                    PrometheusBus.main.post(new GlobalStatsLoadFinishEvent());
                    return;
                }

                @Override
                public void onResponse(GlobalStatsRequest response) {
                    android.util.Log.d("DataLoader", "load global stats request success");
                    hasLoadGloabalStats = true;
                    if (response.metaMessage.getCode() == 1000) {
                        saveGlobalStatsToPreferences(response.globalStats);
                    }
                }
            });
        } else {
            // Already loaded, so listeners are told to use the cached value at once.
            PrometheusBus.main.post(new GlobalStatsLoadFinishEvent());
        }
    }

    /**
     * A null argument stores the default stats, so a later read never finds the key missing after
     * a save.
     */
    protected static void saveGlobalStatsToPreferences(GlobalStats globalStats) {
        String globalStatsString = null;
        if (globalStats != null){
            globalStatsString = PrometheusUtils.gson.toJson(globalStats);
        }else{
            globalStatsString = PrometheusUtils.gson.toJson(GlobalStats.defaultStats());
        }
        SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF, GLOBALSTATS_JSON_KEY, globalStatsString);
        PrometheusBus.main.post(new GlobalStatsLoadFinishEvent());
    }

    public static GlobalStats readGlobalStatsFromPreferences() {
        // The fallback passed to getInfo is the JSON of the defaults, so a missing key parses into
        // the defaults. The empty check covers an explicitly stored empty string. A parse failure
        // returns null.
        String jsonString = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF, GLOBALSTATS_JSON_KEY, PrometheusUtils.gson.toJson(GlobalStats.defaultStats()));
        if (TextUtils.isEmpty(jsonString)) {
            return GlobalStats.defaultStats();
        }
        try {
            return PrometheusUtils.gson.fromJson(jsonString, GlobalStats.class);
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.e("CalculationFactor", e.toString());
            return null;
        }
    }

}
