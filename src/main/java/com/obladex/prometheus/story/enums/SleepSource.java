/*
 * Integer codes for sleep sources: zero for EVLARIA, then third-party integrations grouped in
 * blocks starting at 100, 1000 and 2000.
 */
package com.obladex.prometheus.story.enums;

public class SleepSource {
	public static final int EVLARIA = 0;
	// third_party_integrations
	public static final int BEDDIT = 100;
	public static final int MYFITNESSPAL = 1000;
	public static final int RUNKEEPER = 1001;
	public static final int IFTTT = 1002;
	public static final int MAPMYFITNESS = 1003;
	public static final int META_WATCH = 2000;

	private SleepSource() {}
}
