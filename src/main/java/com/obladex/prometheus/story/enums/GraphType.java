/*
 * Integer codes for the BAR, CIRCLE and HAMBERGUR graph styles.
 */
package com.obladex.prometheus.story.enums;

public class GraphType {
	public static final int BAR = 0;
	public static final int CIRCLE = 1;
	public static final int HAMBERGUR = 2;
	
	private GraphType() {}
}
