/*
 * Specializes the shared session editor for sleep sessions: it adds no controls of its own, only
 * sleep icons, titles and summary, plus a presenter that edits a SleepSession through the base
 * EditSessionView. A successful save returns RESULT_OK to the caller of the host activity and
 * finishes it.
 */
package com.obladex.prometheus.view.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.obladex.prometheus.R;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.presenter.EditSessionPresenter;
import com.obladex.prometheus.presenter.EditSleepSessionPresenter;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.view.EditSessionView;

public class EditSleepSessionFragment extends EditSessionFragment<SleepSession, EditSessionView>{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged after super.onCreate, so the event is recorded only once the arguments have
        // supplied a session.
        UserEventManager.sharedInstance().logEvent("m_evlaria_edit_sleep");
    }

    @Override
    protected EditSessionPresenter<SleepSession, EditSessionView> createEditSessionPresenter() {
        // Called from the base onCreate after the arguments are read, so the boundary times and
        // session passed here are already set.
        return new EditSleepSessionPresenter(mEndTimeOfPreviousItemInSeconds,
                mStartTimeOfNextItemInSeconds, mCurrentSession, this);
    }

    @Override
    protected Drawable getStartIcon() {
        return getResources().getDrawable(R.drawable.edit_session_sleep_start);
    }

    @Override
    protected Drawable getEndIcon() {
        return getResources().getDrawable(R.drawable.edit_session_sleep_end);
    }

    @Override
    protected String getStartTitle() {
        return getString(R.string.edit_sleep_session_start_title);
    }

    @Override
    protected String getEndTitle() {
        return getString(R.string.edit_sleep_session_end_title);
    }

    @Override
    protected String getSummary() {
        return getString(R.string.edit_sleep_session_summary);
    }

    @Override
    public void success() {
        // Marks the edit as successful for whoever started the host activity, then closes it.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
