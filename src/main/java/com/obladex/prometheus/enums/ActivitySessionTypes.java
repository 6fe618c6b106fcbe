/*
 * Integer type codes for activity sessions, with the fixed codes at 1000, 1001 and 1003.
 */
package com.obladex.prometheus.enums;

public class ActivitySessionTypes {

    public static final int MYFITNESSPAL = 1000;
    public static final int RUNKEEPER = 1001;
    public static final int MAPMYFITNESS = 1003;
    public static int SHINE;

	private ActivitySessionTypes() {}
}
