/*
 * Specializes the session-editing presenter for activity sessions, adding activity type and
 * intensity to the editable fields. The base constructor calls initialChangedSession, which fills
 * a separate working copy from the stored session. Each change reads type and intensity back from
 * the view before the base class decides whether saving is enabled. Save and delete results arrive
 * as bus events, which close the progress indicator and show success or a network alert.
 */
package com.obladex.prometheus.presenter;

import com.obladex.prometheus.common.BusProvider;
import com.obladex.prometheus.domain.deletesession.DeleteActivitySessionEvent;
import com.obladex.prometheus.domain.deletesession.DeleteActivitySessionUseCaseImpl;
import com.obladex.prometheus.domain.deletesession.DeleteSessionUseCase;
import com.obladex.prometheus.domain.savesession.SaveActivitySessionEvent;
import com.obladex.prometheus.domain.savesession.SaveActivitySessionUseCaseImpl;
import com.obladex.prometheus.domain.savesession.SaveSessionUseCase;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.view.EditActivitySessionView;
import com.squareup.otto.Subscribe;

public class EditActivitySessionPresenter extends EditSessionPresenter<ActivitySession, EditActivitySessionView> {

    public EditActivitySessionPresenter(long previousEndTimeInSeconds, long nextStartTimeInSeconds, ActivitySession session,
            EditActivitySessionView editSessionView) {
        super(previousEndTimeInSeconds, nextStartTimeInSeconds, session, editSessionView);
    }

    @Override
    protected DeleteSessionUseCase createDeleteSessionUseCase() {
        // Delete acts on the stored session; the working copy's edits play no part.
        return new DeleteActivitySessionUseCaseImpl(BusProvider.getUIBusInstance(), mCurrentSession);
    }

    @Override
    protected SaveSessionUseCase createSaveSessionUseCase() {
        // Pairs the stored session with the working copy; the base class calls this anew for each
        // change check and each save.
        return new SaveActivitySessionUseCaseImpl(BusProvider.getUIBusInstance(), mCurrentSession, mChangedSession);
    }

    @Override
    protected void initialChangedSession() {
        // Called from the base constructor, so mChangedSession must be set here before the base
        // class computes the midnight-crossing flag from its times.
        mChangedSession = new ActivitySession();
        mChangedSession.setLocalId(mCurrentSession.getLocalId());
        mChangedSession.setServerId(mCurrentSession.getServerId());
        mChangedSession.setTypeChanges(mCurrentSession.getTypeChanges());
        mChangedSession.setActivityType(mCurrentSession.getActivityType());
        mChangedSession.setIntensityLevel(mCurrentSession.getIntensityLevel());
        mChangedSession.setEditingStartTime(mCurrentSession.getEditingStartTime());
        mChangedSession.setEditingEndTime(mCurrentSession.getEditingEndTime());
    }

    @Override
    public void initialize() {
        super.initialize();
        // Adds the activity-specific fields after the base class has shown both times and disabled
        // saving.
        mEditSessionView.displaySessionTypes(mChangedSession.getActivityType());
        mEditSessionView.displayIntensity(mChangedSession.getIntensityLevel());
    }

    @Override
    public void notifySessionChanged() {
        // Copies the view's current selections into the working copy before super asks the save
        // use case whether anything differs.
        mChangedSession.setActivityType(mEditSessionView.getActivityType());
        mChangedSession.setIntensityLevel(mEditSessionView.getIntensity());
        super.notifySessionChanged();
    }

    @Subscribe
    public void onDeleteEvent(DeleteActivitySessionEvent event) {
        // Progress is hidden on both outcomes; failures other than the two listed types get no
        // alert.
        mEditSessionView.hideProgress();
        if (event.isSuccess()) {
            mEditSessionView.success();
        } else {
            // Error types reported to the user as network errors
            switch (event.getErrorType()) {
            case DeleteActivitySessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER:
            case DeleteActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR:
                mEditSessionView.alertNetworkError();
                break;
            default:
                break;
            }
        }
    }

    @Subscribe
    public void onSaveChangeEvent(SaveActivitySessionEvent event) {
        // Handled like deletion: only not-found-on-server and network failures produce an alert,
        // shown as a network error.
        mEditSessionView.hideProgress();
        if (event.isSuccess()) {
            mEditSessionView.success();
        } else {
            // Error types reported to the user as network errors
            switch (event.getErrorType()) {
            case SaveActivitySessionEvent.ERROR_TYPE_NOT_FOUND_ON_SERVER:
            case SaveActivitySessionEvent.ERROR_TYPE_NETWORK_ERROR:
                mEditSessionView.alertNetworkError();
                break;
            default:
                break;
            }
        }
    }
}
