package com.obladex.prometheus;

import com.obladex.prometheus.core.PrometheusApi;

import java.lang.reflect.Field;

/**
 * Robolectric's test twin of PrometheusApplication (found by its name). Robolectric keeps the app's
 * statics from test to test but drops what was still queued on the main looper, so a request queue
 * left by an earlier test would wait forever for deliveries that never come: each test starts
 * with a new one.
 */
public class TestPrometheusApplication extends PrometheusApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = PrometheusApi.class.getDeclaredField("instance");
            instance.setAccessible(true);
            PrometheusApi api = (PrometheusApi) instance.get(null);
            if (api != null) {
                api.getRequestQueue().stop();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
