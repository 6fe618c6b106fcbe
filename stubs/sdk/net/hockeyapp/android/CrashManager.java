// Stand-in for HockeyApp's CrashManager (crash-reporting service).
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    /**
     * Looks for crash reports left by earlier runs. The stand-in saves none, so there is never one
     * to upload and the listener is not asked.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
