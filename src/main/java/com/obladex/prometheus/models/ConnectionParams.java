/*
 * Carries three float connection settings, interval, latency and timeout, filled by Gson from JSON
 * keys of the same names or by defaultParams. The constructor is private, so these are the only
 * ways outside code gets an instance.
 */
package com.obladex.prometheus.models;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressLint("DefaultLocale")
public class ConnectionParams {
    
    @Expose
    @SerializedName("interval")
    private float interval;
    
    @Expose
    @SerializedName("latency")
    private float latency;
    
    @Expose
    @SerializedName("timeout")
    private float timeout;
    
    private ConnectionParams(){}

    /**
     * Each call builds a fresh object, so changing one result through its setters leaves later
     * defaults unchanged.
     */
    public static ConnectionParams defaultParams() {
        ConnectionParams defaultConnectionParams = new ConnectionParams();
        defaultConnectionParams.timeout = 720.0f;
        defaultConnectionParams.latency = 0.0f;
        defaultConnectionParams.interval = 7.5f;
        return defaultConnectionParams;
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
        // Formatted with %f in the default locale, for example interval 7.500000.
        return String.format("interval %f, latency %f, timeout %f", this.interval, this.latency, this.timeout);
    }

}
