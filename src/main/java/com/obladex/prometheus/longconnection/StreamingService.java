package com.obladex.prometheus.longconnection;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obladex.prometheus.event.EndSyncSessionEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.squareup.otto.Subscribe;

/**
 * Keeps the button-command streaming session ("long connection") of the Flash going.
 * LongConnectionHelper starts it when the prerequisites hold, again after each streaming session
 * ends or fails to start. The first attempt starts at once; each further attempt before the
 * stream runs waits RETRY_DELAY_MS longer, up to MAX_RETRY_DELAY_MS, so a tracker out of reach is
 * not scanned for without pause. reset() clears the count once the stream runs. The service stops
 * when the long connection is ended for good (EndSyncSessionEvent).
 */
public class StreamingService extends Service {

    private static final long RETRY_DELAY_MS = 5000L;
    private static final long MAX_RETRY_DELAY_MS = 60000L;

    private static int attemptsSinceRunning = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable startStreaming = new Runnable() {
        @Override
        public void run() {
            if (LongConnectionHelper.shouldDoLongConnection()) {
                Log.d(LongConnectionHelper.TAG, "start streaming session");
                SyncShineCommunicator.sharedCommunicator(getApplicationContext()).startStreamingSession();
            }
        }
    };

    public static void reset() {
        attemptsSinceRunning = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrometheusBus.main.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long delay = Math.min(RETRY_DELAY_MS * attemptsSinceRunning, MAX_RETRY_DELAY_MS);
        attemptsSinceRunning++;
        handler.removeCallbacks(startStreaming);
        handler.postDelayed(startStreaming, delay);
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onEndSyncSession(EndSyncSessionEvent event) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(startStreaming);
        PrometheusBus.main.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
