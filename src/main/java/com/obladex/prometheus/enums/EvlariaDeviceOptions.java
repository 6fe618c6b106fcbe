package com.obladex.prometheus.enums;

/**
 * Integer codes 1 to 4 for the four named device kinds, with -1 for an unknown device.
 */
public class EvlariaDeviceOptions {
    public final static int UN_KNOWN = -1;
    public final static int EVLARIA_SHINE = 1;
    public final static int PEBBLE = 2;
    public final static int EVLARIA_FLASH = 3;
    public final static int EVLARIA_ALPS = 4;
	// private EvlariaDeviceOptions impossible create instance of this
	private EvlariaDeviceOptions() {}
}
