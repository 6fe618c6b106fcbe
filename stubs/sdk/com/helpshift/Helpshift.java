// Stand-in for Helpshift's Helpshift (support-desk service).
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * There is no support server, so the FAQ and conversation screens are only written to the log.
 */
public final class Helpshift {

    private static final String TAG = "Helpshift";

    public enum ENABLE_CONTACT_US {
        NEVER
    }

    private static String domain;

    private Helpshift() {
    }

    public static synchronized void install(Application application, String apiKey, String domain, String appId) {
        Helpshift.domain = domain;
    }

    public static void setNameAndEmail(String name, String email) {
    }

    /**
     * The callback gives the metadata of a new conversation, which the stand-in never files.
     */
    public static void setMetadataCallback(HSCallable callback) {
    }

    public static synchronized void showFAQs(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "FAQs of " + domain + " " + config);
    }

    public static synchronized void showConversation(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "conversation of " + domain + " " + config);
    }
}
