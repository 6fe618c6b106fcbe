/*
 * History row for one day of sleep, holding the goal, goal settings and sleep sessions. The row's
 * total is the sum of each session's real sleep minutes, computed in the constructor and again
 * after deserialization. The label uses the goal's start date and time zone, and the total shows
 * as hours and minutes.
 */
package com.obladex.prometheus.models.ui;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.utils.DateUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

public class HomeHistoryItemSleepDayInfo extends HomeHistoryItemInfo implements Serializable {
    private static final long serialVersionUID = 1;
    private Goal goal;
    private GoalSettings goalSettings;
    private List<TimelimeItemSleepSessionData> sleepSessions;

    /**
     * Sessions of 300 and 150 real minutes give rightInfo 450; a null list gives 0.
     */
    public HomeHistoryItemSleepDayInfo(Goal goal, List<TimelimeItemSleepSessionData> sleepSessions, GoalSettings goalSettings) {
        this.goal = goal;
        this.sleepSessions = sleepSessions;
        this.goalSettings = goalSettings;
        this.itemType = 1;
        int sessionSize = sleepSessions != null ? sleepSessions.size() : 0;
        for (int i = 0; i < sessionSize; i++) {
            this.rightInfo += sleepSessions.get(i).getRealSleepTimeInMinutes();
        }
    }

    /**
     * The parent is not Serializable, so reading an object runs its no-arg constructor and leaves
     * its fields unread. Goal, GoalSettings and session classes must be Serializable whenever they
     * are non-null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Parent fields are not serialized; restore them from this row's own data.
        this.itemType = 1;
        // Starting at zero keeps the total equal to the session sum.
        this.rightInfo = 0;
        int sessionSize = this.sleepSessions != null ? this.sleepSessions.size() : 0;
        for (int i = 0; i < sessionSize; i++) {
            this.rightInfo += this.sleepSessions.get(i).getRealSleepTimeInMinutes();
        }
    }

    public Goal getGoal() {
        return this.goal;
    }

    public GoalSettings getGoalSettings() {
        return this.goalSettings;
    }

    /**
     * Needs a non-null goal, because there is no null check.
     */
    public String getLeftInfoString() {
        return DateUtil.convertTimestampDateStringWithFormat(this.goal.getStartTime(), (long) this.goal.getTimeZoneOffsetInSeconds(), MMMM_DD_FORMAT);
    }

    public String getRightInfoString() {
        if (this.rightInfo == 0) {
            return null;
        }
        return DateUtil.convertMinutesToHoursAndMinutes(this.rightInfo);
    }

    public List<TimelimeItemSleepSessionData> getSleepSessions() {
        return this.sleepSessions;
    }
}
