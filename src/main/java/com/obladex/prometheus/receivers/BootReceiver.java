package com.obladex.prometheus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;

/**
 * Alarms do not survive a reboot. BackgroundJobsHelper.startReceiveBootEvent enables this
 * receiver once background syncing is scheduled, and after each boot it schedules it again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("QuietSync", "Receive boot event");
            BackgroundJobsHelper.startSchedulingBackgroundSyncing(context);
        }
    }
}
