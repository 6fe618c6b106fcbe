/*
 * Lazily creates one process-wide manager whose single BTLESession is made with it and never
 * replaced here, so all callers share one session object.
 */
package com.obladex.prometheus.services.syncing;

public class BTLESessionManager {

    private static BTLESessionManager sharedManager = null;
    private BTLESession activeSession = null;
    private BTLESessionManager() {
        activeSession = new BTLESession();
    }

    public static BTLESessionManager sharedManager() {
        if (sharedManager == null) {
            synchronized (BTLESessionManager.class) {
                if (sharedManager == null) {
                    sharedManager = new BTLESessionManager();
                }
            }
        }
        return sharedManager;
    }

    /**
     * Reads under the same class lock that guards creation in sharedManager().
     */
    public BTLESession getActiveSession() {
        synchronized (BTLESessionManager.class) {
            return activeSession;
        }
    }
}
