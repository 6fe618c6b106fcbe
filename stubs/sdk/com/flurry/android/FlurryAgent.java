// Stand-in for Flurry's FlurryAgent (analytics service).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Sends nothing; with logging on it writes each call to the log.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    public static void setAge(int age) {
        log("age " + age);
    }

    public static void setGender(byte gender) {
        log("gender " + gender);
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
