// Stand-in for the Parse SDK's PushService (push-notification service).
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the channels subscribed to; no push ever arrives by itself: deliver hands one over.
 */
public final class PushService {

    /** The activity a tapped push of each subscribed channel opens. */
    private static final Map<String, Class<? extends Activity>> subscriptions = new HashMap<String, Class<? extends Activity>>();

    private PushService() {
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        subscriptions.put(channel, cls);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        subscriptions.remove(channel);
    }

    /**
     * Delivers a push sent to a channel as the library does for a push that names an "action": a
     * broadcast of that action carrying the channel and the push's JSON. A channel not subscribed
     * to gets nothing.
     */
    public static void deliver(Context context, String channel, String data) throws JSONException {
        synchronized (PushService.class) {
            if (!subscriptions.containsKey(channel)) {
                return;
            }
        }
        Intent intent = new Intent(new JSONObject(data).getString("action"));
        intent.putExtra("com.parse.Channel", channel);
        intent.putExtra("com.parse.Data", data);
        context.sendBroadcast(intent);
    }
}
