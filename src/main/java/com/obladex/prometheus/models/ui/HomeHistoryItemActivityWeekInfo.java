/*
 * History row for one week of activity; its label covers seven days (604800 seconds) from the
 * start timestamp.
 */
package com.obladex.prometheus.models.ui;

public class HomeHistoryItemActivityWeekInfo extends HomeHistoryItemInfo {
    public HomeHistoryItemActivityWeekInfo(long startTimeInfo, int rightInfo) {
        this.startTimeInfo = startTimeInfo;
        this.rightInfo = rightInfo;
        this.itemType = 0;
    }

    public String getLeftInfoString() {
        // Week ends one second before the next week starts
        return HomeHistoryItemInfo.getWeekInfoString(this.startTimeInfo, 604800L + this.startTimeInfo - 1L);
    }
}
