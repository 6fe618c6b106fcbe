/*
 * IntentService that AlarmReceiver starts for the background-sync alarm. On its worker thread it
 * starts a background sync session only when BackgroundJobsHelper.shouldDoBackgroundSync() allows
 * it.
 */
package com.obladex.prometheus.receivers;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;

public class TaskService extends IntentService
{
    public TaskService()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super ("TaskService");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (BackgroundJobsHelper.shouldDoBackgroundSync()) {
            Log.d("QuietSync", "[OKAY] Start background syncing");
            SyncShineCommunicator.sharedCommunicator(this).startBackgroundSession();
        }
    }
}
