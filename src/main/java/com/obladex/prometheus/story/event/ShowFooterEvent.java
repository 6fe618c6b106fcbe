/*
 * Event carrying one flag for whether the footer should show, set at construction and changeable
 * afterwards.
 */
package com.obladex.prometheus.story.event;

public class ShowFooterEvent {
    private boolean showFooter;

    public ShowFooterEvent(boolean showFooter){
        this.showFooter = showFooter;
    }

    public boolean isShowFooter() {
        return showFooter;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }
}
