// Stand-in for HockeyApp's UpdateManager (beta-update service).
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

    /**
     * Asks for a newer build. The stand-in has no update server, so it never offers one.
     */
    public static void register(Activity activity, String appIdentifier) {
    }
}
