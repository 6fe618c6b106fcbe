/*
 * Handles the app's alarm broadcasts, choosing the job from extras rather than from the intent
 * action. An extra whose key and value are both the background-sync string starts TaskService. The
 * midnight string instead resets the current day's values, schedules the next midnight alarm and
 * posts an AddNewDayEvent to subscribers.
 */
package com.obladex.prometheus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.event.AddNewDayEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.utils.PrometheusUtils;

public class AlarmReceiver extends BroadcastReceiver {

    public static String ACTION_MIDNIGHT_ALARM = "com.obladex.prometheus.midnightalarm";
    public static String ACTION_BACKGROUND_SYNC = "com.obladex.prometheus.backgroundsync";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Each alarm is expected to carry its own action string as an extra under that same string
        // as the key.
        String backgroundSyncAction = bundle.getString(ACTION_BACKGROUND_SYNC);
        String midnightAction = bundle.getString(ACTION_MIDNIGHT_ALARM);

        // Background sync is checked first, so if both extras are set, only the sync runs.
        if (ACTION_BACKGROUND_SYNC.equals(backgroundSyncAction)) {
            Log.d("QuietSync", "Receive background sync event");
            Intent startServiceItent = new Intent(context, TaskService.class);
            context.startService(startServiceItent);

        } else if (ACTION_MIDNIGHT_ALARM.equals(midnightAction)) {
            Log.d("QuietSync", "Receive midnight event");
            // The day values are reset before the next alarm is scheduled and before subscribers
            // learn that a new day has started.
            PrometheusUtils.resetTheCurrentDayValues();
            // reschedule alarm
            BackgroundJobsHelper.scheduleMidnightClockAlarm(context);
            // notify subscribers that a new day has started
            PrometheusBus.main.post(new AddNewDayEvent());

        }
    }
}
