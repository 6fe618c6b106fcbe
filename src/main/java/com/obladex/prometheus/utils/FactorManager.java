/*
 * Fetches calorie and distance calculation factors and the quiet-sync and BLE connection
 * parameters from the server, and caches each one as a JSON string under the TAG_AND_REF
 * preference group. checkParamsFromServer fires up to two asynchronous requests. Each request is
 * guarded by a static flag that the success callback sets and clear() resets, so once a response
 * arrives no more requests go out. Only responses with meta code 1000 are written to preferences.
 * The read methods parse the stored JSON back and fall back to each model's defaults when nothing
 * is stored. The stringOf overloads build null-safe log text.
 */
package com.obladex.prometheus.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.ConnectionParams;
import com.obladex.prometheus.models.DistanceFactor;
import com.obladex.prometheus.models.LongConnectionParams;
import com.obladex.prometheus.models.QuietSyncFactor;
import com.obladex.prometheus.request.BTLESyncFactorsRequest;
import com.obladex.prometheus.request.CalculationFactorsRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计算Calorie和Distance的参数由后台控制，这些参数值保存在sharedpreferences中。<br>
 */
@SuppressLint("DefaultLocale")
public class FactorManager {
    /**
     * Set on any successful HTTP response, whatever its meta code. It is not set on error, so a
     * failed request is tried again on the next check.
     */
    public static boolean hasLoadCaculationFactor = false;
    public static boolean hasBTLESyncFactor = false;
    /**
     * Used as the preference group name for every key below, so all cached factors live in one
     * group.
     */
    public final static String TAG_AND_REF = "CalculationFactorManager";
    public final static String CALORIE_JSON_KEY = "factor_calorie";
    public final static String DISTANCE_JSON_KEY = "factor_distance";
    public final static String BTLE_SYNC_JSON_KEY = "quiet_sync_params";
    public final static String CONNECTION_JSON_KEY = "factor_connection_params";

    public static void checkParamsFromServer() {
        if (!hasLoadCaculationFactor) {
            android.util.Log.d("DataLoader", "fire load science factors request");
            APIClientX.CommonAPI.requestCalculationFactors(new RequestListener<CalculationFactorsRequest>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    android.util.Log.d("DataLoader", "load science factors request fail");
                    return;
                }

                @Override
                public void onResponse(CalculationFactorsRequest response) {
                    android.util.Log.d("DataLoader", "load science factors request success");
                    // The flag is set before the code check. A response whose code is not 1000
                    // therefore still blocks further requests until clear() is called, without
                    // saving anything.
                    hasLoadCaculationFactor = true;
                    if (response.metaMessage.getCode() == 1000) {
                        FactorManager.saveScienceFactorsToPreferences(response.calorieFactor, response.distanceFactorMap);
                    }
                }
            });
        }
        if (!hasBTLESyncFactor) {
            android.util.Log.d("DataLoader", "fire load ble factors request");
            APIClientX.CommonAPI.requestQuietSyncParams(new RequestListener<BTLESyncFactorsRequest>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    android.util.Log.d("DataLoader", "load ble factors request fail");
                    return;
                }

                @Override
                public void onResponse(BTLESyncFactorsRequest response) {
                    android.util.Log.d("DataLoader", "load ble factors request success");
                    hasBTLESyncFactor = true;
                    if (response.metaMessage.getCode() == 1000) {
                        // Quiet-sync factors are saved first. That save compares the new
                        // background interval with the stored one, and connection params do not
                        // affect it.
                        FactorManager.saveQuietSyncFactorsToPreferences(response.quietSyncFactors);
                        FactorManager.saveConnectionParamsToPreferences(response.connectionParams);
                    }
                }
            });
        }
    }

    /**
     * Resets only the fetch flags, so the next checkParamsFromServer refetches. The values already
     * cached in preferences stay as they are.
     */
    public static void clear() {
        hasLoadCaculationFactor = false;
        hasBTLESyncFactor = false;
    }

    /**
     * A missing or empty entry yields CalorieFactor.defaultFactor(). JSON that fails to parse is
     * logged and yields null, so callers must handle null.
     */
    public static CalorieFactor readCalorieFactorsFromPreferences() {
        String jsonString = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF, CALORIE_JSON_KEY, "");
        if (TextUtils.isEmpty(jsonString)) {
            return CalorieFactor.defaultFactor();
        }
        try {
            return PrometheusUtils.gson.fromJson(jsonString, CalorieFactor.class);
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.e("CalculationFactor", e.toString());
            return null;
        }
    }

    public static DistanceFactor readDistanceFactorsFromPreferences() {
        String jsonString = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF, DISTANCE_JSON_KEY, "");
        if (TextUtils.isEmpty(jsonString)) {
            return DistanceFactor.defaultFactor();
        } else {
            // Parsing is left to DistanceFactor's String constructor, and no exception is caught
            // here.
            return new DistanceFactor(jsonString);
        }
    }

    /**
     * 将从后台获得的Calorie和Distance计算参数保存到sharedpreferences。
     */
    protected static void saveScienceFactorsToPreferences(CalorieFactor factor, HashMap<String, Float> factorDistanceMap) {
        // A null factor leaves the previously stored calorie value in place.
        if (null != factor) {
            String calorieString = PrometheusUtils.gson.toJson(factor);
            SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF, CALORIE_JSON_KEY, calorieString);
        }
        // A null or empty map keeps the previous distance entry. A JSONException is logged and
        // likewise leaves the old entry untouched.
        if (null != factorDistanceMap && factorDistanceMap.size() > 0) {
            try {
                JSONObject object = DistanceFactor.createJsonFromHashMap(factorDistanceMap);
                SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF, DISTANCE_JSON_KEY, object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                android.util.Log.e("CalculationFactor", e.toString());
            }
        }
    }

    /*
     * Connection params.
     */
    public static ConnectionParams readConnectionParamsFromPreferences() {
        String jsonString = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF, CONNECTION_JSON_KEY, "");
        if (TextUtils.isEmpty(jsonString)) {
            return ConnectionParams.defaultParams();
        } else {
            // Unlike the calorie reader, gson parse errors here are not caught and reach the
            // caller.
            return PrometheusUtils.gson.fromJson(jsonString, ConnectionParams.class);
        }
    }

    private static void saveConnectionParamsToPreferences(ConnectionParams params) {
        if (null != params) {
            String connParamsStr = PrometheusUtils.gson.toJson(params);
            SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF, CONNECTION_JSON_KEY, connParamsStr);
        }
    }

    public static ShineConnectionParameters buildParams(ConnectionParams params) {
        // Latency and timeout are cast to int, which truncates any fraction. The interval is
        // passed through as returned.
        return new ShineConnectionParameters(params.getInterval(), (int) (params.getLatency()), (int) (params.getTimeout()));
    }

    public static QuietSyncFactor readQuietSyncFactorsFromPreferences() {
        String jsonString = SharedPreferencesUtils.sharedInstance().getInfo(TAG_AND_REF, BTLE_SYNC_JSON_KEY, "");
        if (TextUtils.isEmpty(jsonString)) {
            return QuietSyncFactor.defaultFactor();
        } else {
            return PrometheusUtils.gson.fromJson(jsonString, QuietSyncFactor.class);
        }
    }

    private static void saveQuietSyncFactorsToPreferences(QuietSyncFactor factor) {
        if (null != factor) {
            // The old value is read before the new one is written, so it is the previously stored
            // value or the default. Both values are truncated to int before comparing, so changes
            // within the same whole number do not count as a change.
            int oldInterval = (int) FactorManager.readQuietSyncFactorsFromPreferences().getBackgroundSyncMinimumTimeInterval();
            int newInterval = (int) factor.getBackgroundSyncMinimumTimeInterval();
            if (oldInterval != newInterval) {
                android.util.Log.d("QuietSync", String.format("Background sync interval changed: %d --> %d", oldInterval, newInterval));
                // Rescheduling runs before the new factor is written to preferences below.
                BackgroundJobsHelper.rescheduleBackgroundSyncing(PrometheusApplication.getContext());
            }

            String strFactor = PrometheusUtils.gson.toJson(factor);
            android.util.Log.d("QuietSync", "Save quiet sync factors");
            android.util.Log.d("QuietSync", strFactor);
            SharedPreferencesUtils.sharedInstance().saveInfo(TAG_AND_REF, BTLE_SYNC_JSON_KEY, strFactor);
        }
    }

    /**
     * Each stringOf overload returns a labelled "null" text for null input instead of calling
     * toString on it.
     */
    public static String stringOf(CalorieFactor factors) {
        String logStr = null;
        if (null == factors) {
            logStr = "Calorie params: null";
        } else {
            logStr = String.format("Calorie params: %s", factors.toString());
        }
        return logStr;
    }

    public static String stringOf(DistanceFactor factors) {
        String logStr = null;
        if (null == factors) {
            logStr = "Distance params: null";
        } else {
            logStr = String.format("Distance params: %s", factors.toString());
        }
        return logStr;
    }

    public static String stringOf(ConnectionParams params) {
        String logStr = null;
        if (null == params) {
            logStr = "Connection params: null";
        } else {
            logStr = String.format("Connection params: %s", params.toString());
        }
        return logStr;
    }

    /**
     * The null text is the same as the ConnectionParams overload's, while non-null values get the
     * "Long connection params" label.
     */
    public static String stringOf(LongConnectionParams params) {
        String logStr = null;
        if (null == params) {
            logStr = "Connection params: null";
        } else {
            logStr = String.format("Long connection params: %s", params.toString());
        }
        return logStr;
    }
}
