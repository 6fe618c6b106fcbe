/*
 * Byte codes for three sleep states, numbered from 1, so 0 stands for no state here.
 */
package com.obladex.prometheus.enums;

public class SleepStateOptions {

    public static final byte SLEEP_STATE_WAKE = 0x1;
    public static final byte SLEEP_STATE_SLEEP = 0x2;
    public static final byte SLEEP_STATE_DEEP_SLEEP = 0x3;

    private SleepStateOptions() {

    }
}
