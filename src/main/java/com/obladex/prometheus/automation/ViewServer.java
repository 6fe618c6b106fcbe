package com.obladex.prometheus.automation;

/**
 * Plain stand-in for the test-automation hook that tracks the popups on screen. Nothing in the
 * app registers a popup with it, so there is nothing to remove.
 */
public class ViewServer {

    private static ViewServer sServer;

    public static ViewServer get() {
        synchronized (ViewServer.class) {
            if (sServer == null) {
                sServer = new ViewServer();
            }
            return sServer;
        }
    }

    public void removePopup() {
    }
}
