/*
 * Integer codes for day, week and month summary views; not instantiable.
 */
package com.obladex.prometheus.story.enums;

public class SummaryViewType {
	public static final int DAY = 0;
	public static final int WEEK = 1;
	public static final int MONTH = 2;
	
	private SummaryViewType() {}
}
