/*
 * History row for a single day of activity, backed by a Goal. Its label is the goal's start date
 * in the goal's own time zone, and its right-hand value is the goal's points converted to display
 * points.
 */
package com.obladex.prometheus.models.ui;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.utils.DateUtil;

public class HomeHistoryItemActivityDayInfo extends HomeHistoryItemInfo {
    private Goal goal;
    private ActivityGraphData graphData;

    public HomeHistoryItemActivityDayInfo(Goal goal) {
        this.goal = goal;
    }

    public Goal getGoal() {
        return this.goal;
    }

    public ActivityGraphData getGraphData() {
        return this.graphData;
    }

    /**
     * Fixed at 0, the activity row type; setItemType does not change what this returns.
     */
    public int getItemType() {
        return 0;
    }

    public String getLeftInfoString() {
        if (this.goal == null) {
            return null;
        }
        // Passes the goal's time zone offset, so the label shows the goal's local date.
        return DateUtil.convertTimestampDateStringWithFormat(this.goal.getStartTime(), (long) this.goal.getTimeZoneOffsetInSeconds(), MMMM_DD_FORMAT);
    }

    public int getRightInfo() {
        if (this.goal != null) {
            // With a null goal this returns 0, which the inherited getRightInfoString turns into
            // null.
            return AlgorithmUtil.convertRealPointToDisplayPoint(this.goal.getPoints());
        }
        return 0;
    }

    public long getStartTimeInfo() {
        if (this.goal != null) {
            return this.goal.getStartTime();
        }
        return 0;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public void setGraphData(ActivityGraphData graphData) {
        this.graphData = graphData;
    }
}
