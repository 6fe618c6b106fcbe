/*
 * Holds three connection settings, fixed once the constructor has run; only the interval is
 * adjusted.
 */
package com.obladex.ble.shine;

/** Shine connection parameter settings.
 */
public class ShineConnectionParameters {
    private double mConnectionInterval;
    private int mConnectionLatency;
    private int mSupervisionTimeout;

    /**
     * For example, an interval of 5.0 is stored as 7.5, while 30.0 is kept as 30.0.
     */
    public ShineConnectionParameters(double connectionInterval, int connectionLatency,
            int supervisionTimeout) {
        // The connection interval is never below 7.5 ms.
        mConnectionInterval = Math.max(connectionInterval, 7.5);

        // Latency and timeout get no range check and are stored exactly as passed.
        mConnectionLatency = connectionLatency;
        mSupervisionTimeout = supervisionTimeout;
    }

    public double getConnectionInterval() {
        return mConnectionInterval;
    }

    public int getConnectionLatency() {
        return mConnectionLatency;
    }

    public int getSupervisionTimeout() {
        return mSupervisionTimeout;
    }
}
