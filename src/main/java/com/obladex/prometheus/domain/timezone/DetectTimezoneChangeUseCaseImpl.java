/*
 * Detects a change between two timezone offsets kept by TimezoneService and records it. run,
 * called through the executor, compares the offsets. Only when they differ does it update today's
 * timeline day, save a TimelineSession change record, write new settings, send both to the server,
 * refresh home data and post a TimezoneChangedEvent on the UI bus. The server callback adds the
 * returned id to the record and saves it again.
 */
package com.obladex.prometheus.domain.timezone;

import android.util.Log;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.domain.JobExecutor;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.services.TimezoneService;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.request.TimezoneChangeRequest;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.story.service.TimelineDayService;
import com.obladex.prometheus.utils.DateUtil;
import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.Map;

public class DetectTimezoneChangeUseCaseImpl implements DetectTimezoneChangeUseCase {

    private final JobExecutor mThreadExecutor;
    private final Bus mUiBus;
    private TimezoneService timezoneService;
    private TimelineDayService timelineDayService;
    private SettingsService settingsService;

    public DetectTimezoneChangeUseCaseImpl(Bus bus){
        this.mUiBus = bus;
        this.mThreadExecutor = JobExecutor.getDefault();
        timezoneService = TimezoneService.getInstance();
        timelineDayService = TimelineDayService.getInstance();
        settingsService = SettingsService.getInstance();
    }

    @Override
    public void execute() {
        // Hands this use case to the shared executor, which is what calls run.
        mThreadExecutor.execute(this);
    }

    @Override
    public boolean isTimezoneChanged(int currentOffset, int latestOffset) {
        // The check is symmetric: 420 and 480 give true in either order.
        if(currentOffset != latestOffset){
            return true;
        }
        return false;
    }

    @Override
    public TimelineSession createTimezoneChange(int currentOffset, int latestOffset) {
        String today = DateUtil.getCurrentDayString();
        TimelineDay timelineDay = timelineDayService.queryTimelineDay(today, true);
        timelineDay.setTimezoneOffset(latestOffset);
        timelineDayService.saveOrUpdate(timelineDay);

        TimelineSession timezoneChange = new TimelineSession();
        timezoneChange.setTimelineDay(timelineDay);
        timezoneChange.setTimestamp(DateUtil.getCurrentTimeInSeconds());
        timezoneChange.setType(100);
        timezoneChange.setBeforeTimezoneOffset(currentOffset);
        timezoneChange.setAfterTimezoneOffset(latestOffset);
        // The record is saved locally before any network call, so it exists even if the server
        // request fails; the server callback saves it again with its id.
        timezoneService.saveTimezoneOnLocal(timezoneChange);
        return timezoneChange;
    }

    @Override
    public void pushTimezoneChangesToServer(TimelineSession timezoneChange) {

        // Both requests start back to back: the settings update carries only the timestamp and new
        // offset, and the change record goes with its own listener.
        Map params = new HashMap();
        params.put("timestamp", timezoneChange.getTimestamp());
        params.put("timezone_offset", timezoneChange.getAfterTimezoneOffset());
        APIClientX.CommonAPI.updateSettings(params, settingsRequestListener);
        APIClientX.StoryAPI.insertTimezoneChange(timezoneChange, timezoneChangeListener);

    }

    @Override
    public void createSettingsChange(int timezoneOffset) {
        // Builds the entry from the last saved settings, then sets the new offset and current time
        // before saving.
        Settings lastsettings = new Settings(settingsService.getLastSettings());
        lastsettings.setTimezoneOffset(timezoneOffset);
        lastsettings.setTimestamp(DateUtil.getCurrentTimeInSeconds());
        settingsService.saveOrUpdate(lastsettings);
    }

    RequestListener<SettingsRequest> settingsRequestListener = new RequestListener<SettingsRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onResponse(SettingsRequest response) {
        }
    };

    RequestListener<TimezoneChangeRequest> timezoneChangeListener = new RequestListener<TimezoneChangeRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(TimezoneChangeRequest response) {
            // Copies the id the server returned onto the session in the response and saves it
            // locally again; on error no server id is stored.
            response.session.setServerId(response.id);
            timezoneService.saveTimezoneOnLocal(response.session);
        }
    };

    @Override
    public void run() {
        int currentOffset = timezoneService.getCurrentTimezoneOffset();
        int latestOffset = timezoneService.getLatestTimezoneOffset();

        if(isTimezoneChanged(latestOffset, currentOffset)){
            Log.d("DetectTimezoneChangeUseCaseImpl",
                    String.format("detect timezone change, current:%d, latest: %d"
                            , currentOffset, latestOffset));


            // Arguments go in as (latest, current), so the service's latest offset becomes the
            // before value and the current offset the after value. For example, latest 420 and
            // current 480 give before 420 and after 480, and 480 is written to today's timeline
            // day and to settings.
            TimelineSession timezoneChange = createTimezoneChange(latestOffset, currentOffset);
            createSettingsChange(currentOffset);
            pushTimezoneChangesToServer(timezoneChange);

            // Local saves come first, so refreshFromLocal reloads data that already includes the
            // change, and the event carrying the story item is posted last.
            StoryItem si = timezoneService.convertTimezoneToStory(timezoneChange);
            HomeDataLoader.getDefault().refreshFromLocal();
            mUiBus.post(new TimezoneChangedEvent(si));
        }
    }
}
