/*
 * Integer constants holding a total of five and three step values.
 */
package com.obladex.prometheus.story.enums;

public class DRAW_PIC_STEPS {
	public static final int TOTAL_STEPS = 5;
	public static final int STEP_ONE = 2;
	public static final int STEP_TWO = 3;
	public static final int STEP_THREE = 1;
}
