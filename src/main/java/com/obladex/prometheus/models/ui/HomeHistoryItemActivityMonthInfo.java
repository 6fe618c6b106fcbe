/*
 * History row for one month of activity, holding its start timestamp and total and labelled with
 * the month name.
 */
package com.obladex.prometheus.models.ui;

public class HomeHistoryItemActivityMonthInfo extends HomeHistoryItemInfo {
    public HomeHistoryItemActivityMonthInfo(long startTimeInfo, int rightInfo) {
        this.startTimeInfo = startTimeInfo;
        this.rightInfo = rightInfo;
        this.itemType = 0;
    }

    public String getLeftInfoString() {
        return HomeHistoryItemInfo.getMonthInfoString(this.startTimeInfo);
    }
}
