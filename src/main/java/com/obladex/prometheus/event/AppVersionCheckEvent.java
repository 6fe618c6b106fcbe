package com.obladex.prometheus.event;

/**
 * Outcome of the app version check: 0 below the minimum version, 1 an update is available, 2 up
 * to date or unknown.
 */
public class AppVersionCheckEvent {

    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
