package com.obladex.prometheus.models.ui;

import com.obladex.prometheus.utils.DateUtil;

public class HomeHistoryItemSleepMonthInfo extends HomeHistoryItemInfo {
    /**
     * Sleep rows use type 1.
     */
    public HomeHistoryItemSleepMonthInfo(long startTimeInfo, int rightInfo) {
        this.startTimeInfo = startTimeInfo;
        this.rightInfo = rightInfo;
        this.itemType = 1;
    }

    /**
     * Month name only, or month and year for January and December.
     */
    public String getLeftInfoString() {
        return HomeHistoryItemInfo.getMonthInfoString(this.startTimeInfo);
    }

    /**
     * The minute total shows as whole hours with an "h" suffix; zero shows nothing.
     */
    public String getRightInfoString() {
        int min = getRightInfo();
        if (min == 0) {
            return null;
        }
        return DateUtil.convertMinutesToHours(min) + "h";
    }
}
