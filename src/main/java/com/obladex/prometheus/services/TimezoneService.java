/*
 * Builds timezone-change texts and story cards, and reads timezone history from the QueryManagerX
 * store. The title and message builders turn before and after offsets into display strings.
 * convertTimezoneToStory combines these with the current profile's avatar and the local time after
 * the change into a StoryItem. getTimezoneChanges maps change timestamps to TimeZone objects from
 * stored settings; the remaining methods read or save sessions and settings directly.
 */
package com.obladex.prometheus.services;

import android.util.SparseArray;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.common.utils.TimeUtils;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.model.ui.TimezoneChangeUIData;
import com.obladex.prometheus.utils.DateUtil;

import java.util.List;
import java.util.TimeZone;

public class TimezoneService {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TimezoneService service;

    private final QueryManagerX queryManager;

    private TimezoneService() {
        queryManager = QueryManagerX.getInstance();
    }

    public static TimezoneService getInstance() {
        if (service == null) {
            synchronized (TimeLineItemService.class) {
                if (service == null) {
                    service = new TimezoneService();
                }
            }
        }
        return service;
    }

    public String buildTimezoneCardTitle(int before, int after) {
        StringBuilder builder = new StringBuilder();
        builder.append(DateUtil.getTimezoneStringFromTimezoneOffset(before));
        builder.append(" --> ");
        builder.append(DateUtil.getTimezoneStringFromTimezoneOffset(after));
        return builder.toString();
    }

    public String buildTimezoneMessage(int before, int after) {
        // Uses the size of the change. For example, before 3600 and after 10800 passes 7200 to
        // getHoursString with the forward text, while equal offsets fall to the backward text.
        String hourString = DateUtil.getHoursString(Math.abs(after - before));
        if (after > before) {
            return String.format(PrometheusApplication.getContext().getString(R.string.timezone_change_forward), hourString);
        } else {
            return String.format(PrometheusApplication.getContext().getString(R.string.timezone_change_backward), hourString);
        }
    }

    public StoryItem convertTimezoneToStory(TimelineSession session) {
        StoryItem storyItem = new StoryItem();
        storyItem.setTimeStamp(session.getTimestamp());
        storyItem.setItemType(5);
        TimezoneChangeUIData data = new TimezoneChangeUIData();
        data.setAvatarUrl(ProfileService.getInstance().getCurrentProfile().getAvatar());
        data.setMessage(TimezoneService.getInstance().buildTimezoneMessage(session.getBeforeTimezoneOffset(), session.getAfterTimezoneOffset()));
        data.setTitle(TimezoneService.getInstance().buildTimezoneCardTitle(session.getBeforeTimezoneOffset(), session.getAfterTimezoneOffset()));
        // The displayed time is given in the offset that applies after the change.
        data.setTime(TimeUtils.convertNormalTime(session.getTimestamp(), session.getAfterTimezoneOffset()));
        storyItem.setData(data);
        return storyItem;
    }

    public List<TimelineSession> findTimezoneChanges(String dayId) {
        TimelineDay day = queryManager.findTimelineDay(dayId);
        List<TimelineSession> timezoneChanges = null;
        // Returns null when no day matches the id.
        if (day != null) {
            timezoneChanges = queryManager.findTimelineSessionsWithType(day.getId(), 100);
        }
        return timezoneChanges;
    }

    public SparseArray<TimeZone> getTimezoneChanges(long timestamp) {
        // Keys are timestamps cast to int. The first entry is the setting in force before the
        // timestamp, under its own timestamp. Without one, key 0 gets the first later setting's
        // zone, or the device default if there are none. Each later change is then added under its
        // timestamp, and a repeated key overwrites the earlier entry.
        Settings beforeSettings = queryManager.querySettingsBefore(timestamp);
        List<Settings> afterSettingsList = queryManager.querySettingsChangesAfter(timestamp);
        SparseArray<TimeZone> sparseArray = new SparseArray<>();
        if (beforeSettings == null) {
            if (afterSettingsList != null && afterSettingsList.size() > 0) {
                Settings settings = afterSettingsList.get(0);
                TimeZone timeZone = DateUtil.getTimeZoneByOffset(settings.getTimezoneOffset());
                sparseArray.put(0, timeZone);
            } else {
                sparseArray.put(0, TimeZone.getDefault());
            }
        } else {
            TimeZone timeZone = DateUtil.getTimeZoneByOffset(beforeSettings.getTimezoneOffset());
            sparseArray.put((int)beforeSettings.getTimestamp(), timeZone);
        }
        if (afterSettingsList != null) {
            for (Settings settings : afterSettingsList) {
                TimeZone changedTimeZone = DateUtil.getTimeZoneByOffset(settings.getTimezoneOffset());
                sparseArray.put((int) settings.getTimestamp(), changedTimeZone);
            }
        }
        return sparseArray;
    }

    public void saveTimezoneOnLocal(TimelineSession session) {
        queryManager.save(session);
    }

    public int getCurrentTimezoneOffset() {
        return DateUtil.getCurrentTimezoneOffset();
    }

    public int getLatestTimezoneOffset() {
        // Reads the offset from the last stored settings, whereas getCurrentTimezoneOffset reports
        // the device's present offset.
        return queryManager.getLastSettings().getTimezoneOffset();
    }
}
