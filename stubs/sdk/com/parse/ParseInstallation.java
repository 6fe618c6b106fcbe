// Stand-in for the Parse SDK's ParseInstallation (push-notification service).
package com.parse;

public class ParseInstallation {

    private static ParseInstallation currentInstallation;

    private ParseInstallation() {
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            currentInstallation = new ParseInstallation();
        }
        return currentInstallation;
    }

    /**
     * The stand-in has no server to save this installation on.
     */
    public void saveInBackground() {
    }
}
