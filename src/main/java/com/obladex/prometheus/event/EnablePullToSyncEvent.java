package com.obladex.prometheus.event;

/**
 * This Event is used to send EnablePullToSync notification
 */
public class EnablePullToSyncEvent {


    /**
     * False until set. True asks listeners to allow pull-to-sync.
     */
    public boolean isEnablePull() {
        return enablePull;
    }

    public void setEnablePull(boolean enablePull) {
        this.enablePull = enablePull;
    }

    private boolean enablePull;

}
