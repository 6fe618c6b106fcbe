// Stand-in for the Parse SDK's PushService (push-notification service).
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the channels subscribed to; no push ever arrives by itself.
 */
public final class PushService {

    private static Class<? extends Activity> defaultPushCallback;

    /** The activity a tapped push of each subscribed channel opens. */
    private static final Map<String, Class<? extends Activity>> subscriptions = new HashMap<String, Class<? extends Activity>>();

    private PushService() {
    }

    public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        subscriptions.put(channel, cls);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        subscriptions.remove(channel);
    }
}
