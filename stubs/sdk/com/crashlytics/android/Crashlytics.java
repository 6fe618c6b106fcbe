// Stand-in for Crashlytics (crash-reporting service).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Sends no report, so the user fields a report would carry are not kept.
 */
public class Crashlytics extends Kit {

    public static void setUserEmail(String email) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }
}
