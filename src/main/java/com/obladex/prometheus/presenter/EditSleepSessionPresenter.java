/*
 * Specializes the session-editing presenter for sleep sessions, where only start and end times are
 * editable, so it keeps the base initialize and notifySessionChanged. The base constructor calls
 * initialChangedSession to build the working copy, and the create methods pair it with the stored
 * session for the sleep save and delete use cases. Results come back as sleep-specific bus events,
 * delivered while the presenter is registered between start and stop.
 */
package com.obladex.prometheus.presenter;

import com.obladex.prometheus.common.BusProvider;
import com.obladex.prometheus.domain.deletesession.DeleteSessionUseCase;
import com.obladex.prometheus.domain.deletesession.DeleteSleepSessionEvent;
import com.obladex.prometheus.domain.deletesession.DeleteSleepSessionUseCaseImpl;
import com.obladex.prometheus.domain.savesession.SaveSessionUseCase;
import com.obladex.prometheus.domain.savesession.SaveSleepSessionEvent;
import com.obladex.prometheus.domain.savesession.SaveSleepSessionUseCaseImpl;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.view.EditSessionView;
import com.squareup.otto.Subscribe;

public class EditSleepSessionPresenter extends EditSessionPresenter<SleepSession, EditSessionView> {

    public EditSleepSessionPresenter(long previousEndTimeInSeconds, long nextStartTimeInSeconds, SleepSession session,
            EditSessionView editSessionView) {
        super(previousEndTimeInSeconds, nextStartTimeInSeconds, session, editSessionView);
    }

    @Override
    protected DeleteSessionUseCase createDeleteSessionUseCase() {
        // Delete acts on the stored session; the working copy's edits play no part.
        return new DeleteSleepSessionUseCaseImpl(BusProvider.getUIBusInstance(), mCurrentSession);
    }

    @Override
    protected SaveSessionUseCase createSaveSessionUseCase() {
        // A new use case is built for every change check and every save, each time pairing the
        // stored session with the working copy.
        return new SaveSleepSessionUseCaseImpl(BusProvider.getUIBusInstance(), mCurrentSession, mChangedSession);
    }

    @Override
    protected void initialChangedSession() {
        // Copies the ids and the two editing times; since it runs from the base constructor,
        // mChangedSession must be set before the day comparison there reads it.
        mChangedSession = new SleepSession();
        mChangedSession.setLocalId(mCurrentSession.getLocalId());
        mChangedSession.setServerId(mCurrentSession.getServerId());
        mChangedSession.setEditingStartTime(mCurrentSession.getEditingStartTime());
        mChangedSession.setEditingEndTime(mCurrentSession.getEditingEndTime());
    }

    @Subscribe
    public void onDeleteEvent(DeleteSleepSessionEvent event) {
        // Progress is hidden whatever the outcome, since requestDeleteSession showed it.
        mEditSessionView.hideProgress();
        if (event.isSuccess()) {
            mEditSessionView.success();
        } else {
            // Error types reported to the user as network errors
            switch (event.getErrorType()) {
            case DeleteSleepSessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER:
            case DeleteSleepSessionEvent.ERROR_TYPE_NETWORK_ERROR:
                mEditSessionView.alertNetworkError();
                break;
            default:
                break;
            }
        }
    }

    @Subscribe
    public void onSaveChangeEvent(SaveSleepSessionEvent event) {
        // Not-found-on-server and network failures both show the network alert; any other error
        // type is silent.
        mEditSessionView.hideProgress();
        if (event.isSuccess()) {
            mEditSessionView.success();
        } else {
            // Error types reported to the user as network errors
            switch (event.getErrorType()) {
            case SaveSleepSessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER:
            case SaveSleepSessionEvent.ERROR_TYPE_NETWORK_ERROR:
                mEditSessionView.alertNetworkError();
                break;
            default:
                break;
            }
        }
    }

}
