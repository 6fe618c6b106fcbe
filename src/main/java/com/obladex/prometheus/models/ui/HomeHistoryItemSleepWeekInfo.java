/*
 * History row for one week of sleep; its label spans seven days from the start timestamp, and its
 * total minutes show as hours and minutes.
 */
package com.obladex.prometheus.models.ui;

import com.obladex.prometheus.utils.DateUtil;

public class HomeHistoryItemSleepWeekInfo extends HomeHistoryItemInfo {
    public HomeHistoryItemSleepWeekInfo(long startTimeInfo, int rightInfo) {
        this.startTimeInfo = startTimeInfo;
        this.rightInfo = rightInfo;
        this.itemType = 1;
    }

    public String getLeftInfoString() {
        // Week ends one second before the next week starts
        return HomeHistoryItemInfo.getWeekInfoString(this.startTimeInfo, 604800L + this.startTimeInfo - 1L);
    }

    /**
     * A zero total gives null, so no value is shown.
     */
    public String getRightInfoString() {
        int min = getRightInfo();
        if (min == 0) {
            return null;
        }
        return DateUtil.convertMinutesToHoursAndMinutes(min);
    }
}
