/*
 * Public mutable fields holding test-visible UI state, which toString renders as one tab-separated
 * line. The popup coordinates are formatted first and added as the last field.
 */
package com.obladex.prometheus.models.ui;

import android.annotation.SuppressLint;

public class TestingModel {
    public int activityProgress = 0;
    public String sleepProgress = "";
    public String syncState;
    public int xPopup = 0;
    public int yPopup = 0;

    /**
     * String.format uses the default locale, which can change how %d digits print.
     */
    @SuppressLint("DefaultLocale")
    public String toString() {
        Object[] popupArgs = new Object[2];
        popupArgs[0] = Integer.valueOf(this.xPopup);
        popupArgs[1] = Integer.valueOf(this.yPopup);
        String popup = String.format("popup\t%d\t%d", popupArgs);
        String format = "activity_progress\t%d\tsleep_progress\t%s\tsync_state\t%s\t%s";
        Object[] args = new Object[4];
        args[0] = Integer.valueOf(this.activityProgress);
        args[1] = this.sleepProgress;
        args[2] = this.syncState;
        // With progress 40, sleep "7h", sync "done" and popup at 10,20 the line reads
        // "activity_progress 40 sleep_progress 7h sync_state done popup 10 20", with tabs between
        // the parts; a null syncState prints as "null".
        args[3] = popup;
        return String.format(format, args);
    }
}
