// Stand-in for Flurry's FlurryAgent (analytics service).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends nothing: it records each call of this process, in order, as the line it logs with logging
 * on ("init KEY", "user ID", "age N", "gender G", "event ID" or "event ID {params}").
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;

    private static final List<String> recorded = new ArrayList<String>();

    private FlurryAgent() {
    }

    /** What was recorded so far, for the tests and the launcher. */
    public static synchronized List<String> getRecorded() {
        return new ArrayList<String>(recorded);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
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

    private static synchronized void log(String message) {
        recorded.add(message);
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
