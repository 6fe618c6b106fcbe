/*
 * Carries two public, mutable streaming settings that start at -1 until a caller assigns them.
 */
package com.obladex.ble.shine;

/** Shine streaming configuration settings.
 */
public class ShineStreamingConfiguration {
    public int mNumberOfMappedEventPackets;
    public long mConnectionHeartbeatInterval;

    public ShineStreamingConfiguration() {
        mNumberOfMappedEventPackets = -1;
        mConnectionHeartbeatInterval = -1;
    }

    @Override
    public ShineStreamingConfiguration clone() {
        ShineStreamingConfiguration clone = new ShineStreamingConfiguration();
        clone.mNumberOfMappedEventPackets = mNumberOfMappedEventPackets;
        clone.mConnectionHeartbeatInterval = mConnectionHeartbeatInterval;

        return clone;
    }
}
