/*
 * Drives a session edit screen: it keeps the stored session and a working copy, shows start and
 * end times in the session's timezone, and limits the time pickers to minute-of-day ranges bounded
 * by the neighbouring sessions. Subclasses supply the working copy and the save and delete use
 * cases, and the constructor builds the copy before computing the midnight-crossing flag from it.
 * Each picked time updates the copy, refreshes the display and enables save only when the save use
 * case reports a change. start and stop register this presenter on the UI bus, so subclass
 * @Subscribe handlers receive save and delete results.
 */
package com.obladex.prometheus.presenter;

import com.obladex.prometheus.R;
import com.obladex.prometheus.common.BusProvider;
import com.obladex.prometheus.common.utils.TimeUtils;
import com.obladex.prometheus.domain.deletesession.DeleteSessionUseCase;
import com.obladex.prometheus.domain.savesession.SaveSessionUseCase;
import com.obladex.prometheus.model.BaseSession;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.view.EditSessionView;

import java.util.Calendar;

public abstract class EditSessionPresenter<Session extends BaseSession, MVPView extends EditSessionView> implements Presenter {

    protected MVPView mEditSessionView;
    protected Session mCurrentSession; // Session in Database
    protected Session mChangedSession; // Session changed by user
    /**
     * Reused calendar in the session's timezone, used only for the day comparison in
     * isSessionFromYesterday2Today.
     */
    private Calendar mTempCalendar;
    protected int mTimezoneOffset;
    /**
     * Both neighbour times use zero for no neighbouring session, in which case the range methods
     * fall back to their own bounds.
     */
    protected long mPreviousEndTimeInSeconds;
    protected long mNextStartTimeInSeconds;
    // Session from yesterday to today
    private boolean mIsSessionFromYesterday2Today;

    private static final int FIRST_MINUTE_OF_TODAY = 1; // 00:01
    private static final int LAST_MINUTE_OF_YESTERDAY = 1439; //23:59

    public EditSessionPresenter(long previousEndTimeInSeconds, long nextStartTimeInSeconds, Session session, MVPView editSessionView) {
        mPreviousEndTimeInSeconds = previousEndTimeInSeconds;
        mNextStartTimeInSeconds = nextStartTimeInSeconds;
        mCurrentSession = session;
        mTimezoneOffset = mCurrentSession.getTimezoneOffset();
        mEditSessionView = editSessionView;
        // Must precede the flag below, which reads the working copy's times.
        initialChangedSession();
        mTempCalendar = Calendar.getInstance(DateUtil.getTimeZoneByOffset(mTimezoneOffset));
        // Computed once from the initial times, so later edits do not change which range methods
        // the pickers use.
        mIsSessionFromYesterday2Today = isSessionFromYesterday2Today();
    }

    protected abstract DeleteSessionUseCase createDeleteSessionUseCase();
    protected abstract SaveSessionUseCase createSaveSessionUseCase();
    protected abstract void initialChangedSession();

    public void initialize() {
        mEditSessionView.displayStartTime(formatTime(mChangedSession.getEditingStartTime()));
        mEditSessionView.displayEndTime(formatTime(mChangedSession.getEditingEndTime()));
        mEditSessionView.setSaveEnabled(false);
    }

    public void notifySessionChanged() {
        SaveSessionUseCase saveSessionUseCase = createSaveSessionUseCase();
        mEditSessionView.setSaveEnabled(saveSessionUseCase.checkChanged());
    }

    public void requestChangeEndTime() {
        int[] minuteRange;
        // For a session crossing midnight the end may only move within today, from 00:01 up to its
        // current end minute.
        if (mIsSessionFromYesterday2Today) {
            minuteRange = getMinuteRangeOfEndWithinToday();
        } else {
            minuteRange = getMinuteRangeOfEnd();
        }
        mEditSessionView.showTimePicker(mChangedSession.getEditingEndTime(), minuteRange[0], minuteRange[1], new EditSessionView.TimePickerCallback() {
            @Override
            public void onTimePick(long editingEndTimeInSeconds) {
                mChangedSession.setEditingEndTime((int) editingEndTimeInSeconds);
                mEditSessionView.displayEndTime(formatTime(mChangedSession.getEditingEndTime()));
                notifySessionChanged();
            }
        });
    }

    public void requestChangeStartTime() {
        int[] minuteRange;
        if (mIsSessionFromYesterday2Today) {
            // For a session crossing midnight the start may only move within yesterday, from its
            // current minute up to 23:59.
            minuteRange = getMinuteRangeOfStartWithinYesterday();
        } else {
            minuteRange = getMinuteRangeOfStart();
        }
        mEditSessionView.showTimePicker(mChangedSession.getEditingStartTime(), minuteRange[0], minuteRange[1], new EditSessionView.TimePickerCallback() {
            @Override
            public void onTimePick(long editingStartTimeInSeconds) {
                mChangedSession.setEditingStartTime((int) editingStartTimeInSeconds);
                mEditSessionView.displayStartTime(formatTime(mChangedSession.getEditingStartTime()));
                notifySessionChanged();
            }
        });
    }

    public void requestDeleteSession() {
        // The progress indicator stays until a subclass delete-event handler hides it.
        mEditSessionView.showProgress(R.string.edit_session_deleting_message);
        DeleteSessionUseCase deleteSessionUserCase = createDeleteSessionUseCase();
        deleteSessionUserCase.execute();
    }

    public void requestSaveSession() {
        SaveSessionUseCase saveSessionUseCase = createSaveSessionUseCase();
        // Checks run in order, so an unchanged session is reported before an invalid duration, and
        // the use case executes only when both pass.
        if (!saveSessionUseCase.checkChanged()) {
            mEditSessionView.alertNothingChanged();
        } else if (!saveSessionUseCase.checkDuration()) {
            mEditSessionView.alertDurationInvalid();
        } else {
            mEditSessionView.showProgress(R.string.edit_session_saving_message);
            saveSessionUseCase.execute();
        }
    }

    private String formatTime(long timeInSeconds) {
        return TimeUtils.convertNormalTime(timeInSeconds, mTimezoneOffset);
    }

    private int[] getMinuteRangeOfStart() {
        // Now don't support cross midnight, need TO subtract 1 minutes from end time
        int[] minuteRange = new int[2];
        int minuteStartBound = 0;
        // One minute before the edited end keeps the start strictly earlier: an end at 08:30 gives
        // 510 - 1 = 509.
        int minuteEndBound = getMinutesOfDay(mChangedSession.getEditingEndTime(),
                mTimezoneOffset) - 1;

        if (EditSessionPresenter.this.mNextStartTimeInSeconds == 0) {
            minuteRange[1] = minuteEndBound;
        } else {
            // Capped by the next session's start minute when one exists.
            minuteRange[1] = Math.min(minuteEndBound, getMinutesOfDay(EditSessionPresenter.this.mNextStartTimeInSeconds,
                    mTimezoneOffset));
        }

        if (EditSessionPresenter.this.mPreviousEndTimeInSeconds == 0) {
            minuteRange[0] = minuteStartBound;
        } else {
            // The lower bound becomes the previous session's end minute.
            minuteRange[0] = getMinutesOfDay(EditSessionPresenter.this.mPreviousEndTimeInSeconds,
                    mTimezoneOffset);
        }
        return minuteRange;
    }

    private int[] getMinuteRangeOfEnd() {
        // Now don't support cross midnight, need TO add 1 minutes from start time
        int[] minuteRange = new int[2];
        // One minute after the edited start: a start at 07:15 gives 435 + 1 = 436.
        int minuteStartBound = 1 + getMinutesOfDay(mChangedSession.getEditingStartTime(), mTimezoneOffset);
        // Without a next session, the end cannot pass the current time of day.
        int minuteEndBound = getMinutesOfDay(DateUtil.getCurrentTimeInSeconds(), mTimezoneOffset);

        if (mNextStartTimeInSeconds == 0) {
            minuteRange[1] = minuteEndBound;
        } else {
            minuteRange[1] = getMinutesOfDay(EditSessionPresenter.this.mNextStartTimeInSeconds,
                    mTimezoneOffset);
        }

        if (mPreviousEndTimeInSeconds == 0) {
            minuteRange[0] = minuteStartBound;
        } else {
            // Takes the later of start plus one and the previous session's end minute.
            minuteRange[0] = Math.max(minuteStartBound, getMinutesOfDay(mPreviousEndTimeInSeconds,
                    mTimezoneOffset));
        }

        return minuteRange;
    }

    private int[] getMinuteRangeOfStartWithinYesterday() {
        // The current start minute is the lower bound, so the start can only move later.
        int startMinutes = getMinutesOfDay(mChangedSession.getEditingStartTime(), mTimezoneOffset);
        int[] minuteStartRange = new int[2];
        minuteStartRange[0] = startMinutes;
        minuteStartRange[1] = LAST_MINUTE_OF_YESTERDAY;

        return minuteStartRange;
    }

    private int[] getMinuteRangeOfEndWithinToday() {
        int[] minuteEndRange = new int[2];
        minuteEndRange[0] = FIRST_MINUTE_OF_TODAY;
        int endMinutes = getMinutesOfDay(mChangedSession.getEditingEndTime(), mTimezoneOffset);
        // The upper bound is the current end minute, so the end can only move earlier.
        minuteEndRange[1] = endMinutes;

        return minuteEndRange;
    }

    private int getMinutesOfDay(long timeInSeconds, int timezoneOffset) {
        Calendar calendar = Calendar.getInstance(DateUtil.getTimeZoneByOffset(timezoneOffset));
        // Seconds are scaled to milliseconds; the result is hours times 60 plus minutes in the
        // given timezone, so 13:05 gives 785.
        calendar.setTimeInMillis(timeInSeconds * 1000);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private boolean isSessionFromYesterday2Today() {
        mTempCalendar.setTimeInMillis(mChangedSession.getEditingStartTime() * 1000L);
        int startTimeDate = mTempCalendar.get(Calendar.DAY_OF_MONTH);
        mTempCalendar.setTimeInMillis(mChangedSession.getEditingEndTime() * 1000L);
        int endTimeDate = mTempCalendar.get(Calendar.DAY_OF_MONTH);
        // Only the day of month is compared: a start at 23:00 on the 3rd and an end at 06:00 on
        // the 4th give true.
        return startTimeDate != endTimeDate;
    }

    @Override
    public void start() {
        BusProvider.getUIBusInstance().register(this);
    }

    @Override
    public void stop() {
        BusProvider.getUIBusInstance().unregister(this);
    }
}
