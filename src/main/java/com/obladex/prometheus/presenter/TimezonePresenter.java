package com.obladex.prometheus.presenter;

import com.obladex.prometheus.common.BusProvider;
import com.obladex.prometheus.domain.timezone.DetectTimezoneChangeUseCase;
import com.obladex.prometheus.domain.timezone.DetectTimezoneChangeUseCaseImpl;
import com.obladex.prometheus.domain.timezone.TimezoneChangedEvent;
import com.obladex.prometheus.view.TimezoneDetectedView;
import com.squareup.otto.Subscribe;

/**
 * Runs the timezone change detection and hands a detected change to the view as a story card.
 */
public class TimezonePresenter implements Presenter {

    private TimezoneDetectedView mTimezoneDetectedView;

    public TimezonePresenter(TimezoneDetectedView timezoneDetectedView) {
        mTimezoneDetectedView = timezoneDetectedView;
    }

    /**
     * The detection runs in the background; a change comes back as TimezoneChangedEvent on the UI
     * bus, so start() must have been called for it to reach the view.
     */
    public void detectTimezone() {
        DetectTimezoneChangeUseCase detectTimezoneChangeUseCase = new DetectTimezoneChangeUseCaseImpl(BusProvider.getUIBusInstance());
        detectTimezoneChangeUseCase.execute();
    }

    @Subscribe
    public void onTimezoneChanged(TimezoneChangedEvent event) {
        mTimezoneDetectedView.addTimezoneChangeCard(event.getStoryItem());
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
