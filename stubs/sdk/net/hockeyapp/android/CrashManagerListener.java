// Stand-in for HockeyApp's CrashManagerListener (crash-reporting service).
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public String getContact() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
