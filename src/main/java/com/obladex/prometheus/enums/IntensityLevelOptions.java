package com.obladex.prometheus.enums;

public class IntensityLevelOptions {

    /**
     * Intensity levels rise from 1 to 4; a higher number means a higher level.
     */
    public static final int DORMANT = 1;
    public static final int MILD = 2;
    public static final int MODERATE = 3;
    public static final int ACTIVE = 4;

	// private IntensityLevelOptions impossible create instance of this
	private IntensityLevelOptions() {}
}
