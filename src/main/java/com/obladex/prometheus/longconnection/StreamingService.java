package com.obladex.prometheus.longconnection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obladex.prometheus.event.EndSyncSessionEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.squareup.otto.Subscribe;

/**
 * Keeps the button-command streaming session ("long connection") of the Flash going.
 * LongConnectionHelper starts it when the prerequisites hold, again after each streaming session
 * ends or fails to start; each start begins a streaming session if they still hold. The service
 * stops when the long connection is ended for good (EndSyncSessionEvent).
 */
public class StreamingService extends Service {

    /**
     * Called once the stream runs. A start keeps nothing behind, so there is nothing to clear.
     */
    public static void reset() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrometheusBus.main.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LongConnectionHelper.shouldDoLongConnection()) {
            Log.d(LongConnectionHelper.TAG, "start streaming session");
            SyncShineCommunicator.sharedCommunicator(getApplicationContext()).startStreamingSession();
        }
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onEndSyncSession(EndSyncSessionEvent event) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        PrometheusBus.main.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
