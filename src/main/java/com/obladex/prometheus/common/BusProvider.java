package com.obladex.prometheus.common;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The UI bus, apart from PrometheusBus.main. Use cases post on it from their worker threads; the
 * events are handed to the main thread, where the subscribers update their views.
 */
public class BusProvider {

    private static final Bus UI_BUS = new MainThreadBus();

    public static Bus getUIBusInstance() {
        return UI_BUS;
    }

    private static class MainThreadBus extends Bus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
