package com.obladex.prometheus.shakefeedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayDeque;

/**
 * Tells the listener when the phone is shaken: within the last half second of accelerometer
 * samples, spanning at least a quarter second, three out of four samples exceed the threshold.
 * After a shake the samples are dropped, so one shake is heard once.
 */
public class ShakeDetector implements SensorEventListener {

    public interface Listener {
        void hearShake();
    }

    /**
     * In m/s^2, well above gravity (about 9.81), so holding the phone still never counts.
     */
    private static final float ACCELERATION_THRESHOLD = 13f;
    private static final long WINDOW_NS = 500000000L;
    private static final long MIN_SPAN_NS = 250000000L;
    private static final int MIN_SAMPLES = 4;

    private final Listener listener;
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>();
    private int acceleratingCount;
    private SensorManager sensorManager;

    public ShakeDetector(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the device has no accelerometer.
     */
    public boolean start(SensorManager sensorManager) {
        if (sensorManager == null) {
            return false;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        this.sensorManager = sensorManager;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        boolean accelerating = x * x + y * y + z * z > ACCELERATION_THRESHOLD * ACCELERATION_THRESHOLD;
        long now = event.timestamp;

        samples.addLast(new long[] { now, accelerating ? 1 : 0 });
        if (accelerating) {
            acceleratingCount++;
        }
        while (!samples.isEmpty() && now - samples.peekFirst()[0] > WINDOW_NS) {
            acceleratingCount -= samples.pollFirst()[1];
        }

        if (samples.size() >= MIN_SAMPLES
                && now - samples.peekFirst()[0] >= MIN_SPAN_NS
                && acceleratingCount * 4 >= samples.size() * 3) {
            clear();
            listener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void clear() {
        samples.clear();
        acceleratingCount = 0;
    }
}
