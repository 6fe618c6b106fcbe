/*
 * Turns a sleep session into display-ready values: start and end times, formatted times, formatted
 * awake, light, deep and total durations, axis legends and the list of sleep-state changes for the
 * timeline. The session constructor prefers edited start and end times over the real ones. When an
 * edited end exists, adjustSleepStatesOfEditTime trims and pads the state list to fit the edited
 * window. That helper reads mStartTime, so it must run after mStartTime is assigned, as the
 * constructor does.
 */
package com.obladex.prometheus.story.model.ui;

import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SleepUIData implements Serializable {

    private TimelineItemSleepSessionData mSessionData;
    private SleepSession mSleepSession;
    private int mStartTime;
    private int mEndTime;
    private String mStartTimeStr;
    private String mEndTimeStr;
    private String mTotalMinsStr;
    private String mAwakeMinsStr;
    private String mLightSleepMinsStr;
    private String mDeepSleepMinsStr;
    private List<String> sleepLegends;

    public SleepUIData() {

    }

    public SleepUIData(SleepSession sleepSession, int timezoneOffset) {

        // A deleted session leaves every field null or zero, so getSessionData and the string
        // getters return null for it.
        if (sleepSession.isDeleted()) {
            return;
        }

        mSleepSession = sleepSession;
        // An edited time is used only when it is positive. A value of 0 or less falls back to the
        // real time.
        mStartTime = sleepSession.getEditedStartTime()>0? sleepSession.getEditedStartTime():sleepSession.getRealStartTime();
        mEndTime = sleepSession.getEditedEndTime()>0?  sleepSession.getEditedEndTime():sleepSession.getRealEndTime();
        // Durations are seconds divided by 60 with integer division, so 150 seconds shows as 2
        // minutes.
        mAwakeMinsStr = DateUtil.convertMinutesToHoursAndMinutesWithUnit(sleepSession.getAwakeDuration() / 60);
        mLightSleepMinsStr = DateUtil.convertMinutesToHoursAndMinutesWithUnit(sleepSession.getLightSleepDuration() / 60);
        mDeepSleepMinsStr = DateUtil.convertMinutesToHoursAndMinutesWithUnit(sleepSession.getDeepSleepSecs() / 60);
        mTotalMinsStr = DateUtil.convertMinutesToHoursAndMinutesForCritical(sleepSession.getSleepDuration() / 60);
        mStartTimeStr = DateUtil.convertTimestampToHourAndMinuteFormat(mStartTime, timezoneOffset);
        mEndTimeStr = DateUtil.convertTimestampToHourAndMinuteFormat(mEndTime, timezoneOffset);
        sleepLegends = DateUtil.convertStartTimeAndEndTimeToLegends(mStartTime, mEndTime, 5, timezoneOffset);

        mSessionData = new TimelineItemSleepSessionData();
        mSessionData.setRealSleepTimeInSeconds(mSleepSession.getSleepDuration());
        // Only a nonzero edited end triggers the adjustment. An edited start with no edited end
        // keeps the original state list.
        if (mSleepSession.getEditedEndTime() != 0) {
            mSessionData.setSleepStateChanges(adjustSleepStatesOfEditTime(mSleepSession));
        } else {
            mSessionData.setSleepStateChanges(sleepSession.getSleepStateChanges());
        }
    }

    /**
     * Each entry is {time, state}, and the list is read as sorted by ascending time. Example:
     * states a, b, c at 100, 200, 300, with edited start 50, edited end 250 and real end 350, give
     * {50, 2}, {100, a}, {200, b}. No tail entry is added, since 350 is not below 250.
     */
    private List<long[]> adjustSleepStatesOfEditTime(SleepSession sleepsession) {
        List<long[]> sleepState = new ArrayList<long[]>();

        List<long[]> orgState = sleepsession.getSleepStateChanges();
        // When CollectionUtils reports the list empty, an empty list is returned with no start
        // entry.
        if (CollectionUtils.isEmpty(orgState)) {
            return sleepState;
        }

        int pos0 = 0;
        // A start equal to the first state's time goes to the else branch instead.
        if (mStartTime < orgState.get(0)[0]) {
            // when start time edited earlier than start time of first sleep state.
            long[] firstState = new long[] { mStartTime, 2L };
            sleepState.add(firstState);
        } else {
            // when start time edited later than start time of first sleep state.
            int idx = 1;
            // Finds the first state starting after the edited start. For example, with states at
            // 100, 200 and 300 and an edited start of 250, it adds {250, state at 200} and
            // continues from 300. If no state qualifies, it adds {start, last state} and keeps none.
            while (idx < orgState.size()) {
                if (mStartTime < orgState.get(idx)[0]) {
                    long[] firstState = new long[] { mStartTime, orgState.get(idx - 1)[1] };
                    sleepState.add(firstState);
                    pos0 = idx;
                    break;
                }
                idx++;
            }
            // Setting pos0 to the size makes the keep loop below add nothing.
            if (idx == orgState.size()) {
                sleepState.add(new long[] { mStartTime, orgState.get(idx - 1)[1] });
                pos0 = idx;
            }
        }

        // keep the states that start before the edited end time.
        int pos1 = pos0;
        // States at or after the edited end are dropped. States before the edited start are
        // skipped only by starting from pos0.
        while (pos1 < orgState.size()) {
            if (orgState.get(pos1)[0] < sleepsession.getEditedEndTime()) {
                sleepState.add(orgState.get(pos1));
            }
            pos1++;
        }

        // when end time edited is later than end time of org state.
        if (sleepsession.getRealEndTime() < sleepsession.getEditedEndTime()) {
            // The added entry uses the real end time, not the edited one, with state value 2.
            long[] lastState = new long[] { sleepsession.getRealEndTime(), 2L };
            sleepState.add(lastState);
        }

        return sleepState;
    }

    public String getAwakeMinsStr() {
        return mAwakeMinsStr;
    }

    public String getDeepSleepMinsStr() {
        return mDeepSleepMinsStr;
    }

    public int getEndTime() {
        return mEndTime;
    }

    public String getEndTimeStr() {
        return mEndTimeStr;
    }

    public String getLightSleepMinsStr() {
        return mLightSleepMinsStr;
    }

    public TimelineItemSleepSessionData getSessionData() {
        return mSessionData;
    }

    public List<String> getSleepLegends() {
        return sleepLegends;
    }

    public SleepSession getSleepSession() {
        return mSleepSession;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public String getStartTimeStr() {
        return mStartTimeStr;
    }

    public String getTotalMinsStr() {
        return mTotalMinsStr;
    }

    public void setSleepLegends(List<String> sleepLegends) {
        this.sleepLegends = sleepLegends;
    }

}
