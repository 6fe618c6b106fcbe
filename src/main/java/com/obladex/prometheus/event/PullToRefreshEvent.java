package com.obladex.prometheus.event;

public class PullToRefreshEvent {

    /**
     * Leaves isInSocialTab false, as for a refresh outside the Social tab.
     */
    public PullToRefreshEvent(){

    }

    public PullToRefreshEvent(boolean isInSocialTab) {
        this.isInSocialTab = isInSocialTab;
    }

    /**
     * Indicate pull to refresh event is in "Social" tab page or not
     */
    private boolean isInSocialTab ;

    public boolean isInSocialTab() {
        return isInSocialTab;
    }

    public void setInSocialTab(boolean isInSocialTab) {
        this.isInSocialTab = isInSocialTab;
    }
}
