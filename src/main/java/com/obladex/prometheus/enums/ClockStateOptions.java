package com.obladex.prometheus.enums;

public class ClockStateOptions {

    /**
     * The clock states of the device, from 0 to 2.
     */
    public final static int SHINE_CLOCK_STATE_OFF = 0;
    public final static int SHINE_CLOCK_STATE_ON = 1;
    public final static int SHINE_CLOCK_SHOW_FIRST = 2;

	// private ClockStateOptions impossible create instance of this
	private ClockStateOptions() {}
}
