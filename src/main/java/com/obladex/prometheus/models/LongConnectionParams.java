/*
 * Holds three float tuning values for a long connection. Because the constructor is private,
 * instances come only from defaultParams, and the setters then adjust them.
 */
package com.obladex.prometheus.models;

public class LongConnectionParams {

    private float interval;

    private float latency;

    private float timeout;

    private LongConnectionParams() {

    }

    /**
     * Sets timeout 6000, latency 4 and interval 200; the unit of each is not fixed by this class.
     */
    public static LongConnectionParams defaultParams() {
        LongConnectionParams params = new LongConnectionParams();
        params.setTimeout(6000);
        params.setLatency(4);
        params.setInterval(200);
        return params;
    }

    public float getInterval() {
        return interval;
    }

    public float getLatency() {
        return latency;
    }

    public float getTimeout() {
        return timeout;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public void setLatency(float latency) {
        this.latency = latency;
    }

    public void setTimeout(float timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        // Uses %f, which prints six decimals in the default locale, for example "interval
        // 200.000000".
        return String.format("interval %f, latency %f, timeout %f", interval, latency, timeout);
    }
}
